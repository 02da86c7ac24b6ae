/*
 * Adds nothing to ParticleShader; alphaBlend chooses alpha blending or additive glow.
 */
package app.shaders;

public class SparkRenderer3 extends ParticleShader {
    public SparkRenderer3(boolean alphaBlend) {
        super(alphaBlend);
    }
}
