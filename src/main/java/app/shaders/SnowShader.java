/*
 * Adds nothing to ParticleShader; alphaBlend chooses alpha blending or additive glow.
 */
package app.shaders;

public class SnowShader extends ParticleShader {
    public SnowShader(boolean alphaBlend) {
        super(alphaBlend);
    }
}
