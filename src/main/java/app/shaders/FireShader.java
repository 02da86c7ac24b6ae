/*
 * Adds nothing to ParticleShader; alphaBlend chooses alpha blending or additive glow.
 */
package app.shaders;

public class FireShader extends ParticleShader {
    public FireShader(boolean alphaBlend) {
        super(alphaBlend);
    }
}
