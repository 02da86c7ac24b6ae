/*
 * Passes alphaBlend to ParticleShader: true blends by source alpha, false adds.
 */
package app.shaders;

public class SparkRenderer2 extends ParticleShader {
    public SparkRenderer2(boolean alphaBlend) {
        super(alphaBlend);
    }
}
