/*
 * A ParticleShader whose alphaBlend flag picks alpha or additive blending.
 */
package app.shaders;

public class SparkRenderer extends ParticleShader {
    public SparkRenderer(boolean alphaBlend) {
        super(alphaBlend);
    }
}
