/*
 * A ParticleShader whose alphaBlend flag picks alpha or additive blending.
 */
package app.shaders;

public class SparkShader extends ParticleShader {
    public SparkShader(boolean alphaBlend) {
        super(alphaBlend);
    }
}
