/*
 * Passes alphaBlend to ParticleShader: true blends by source alpha, false adds.
 */
package app.shaders;

public class DustRenderer extends ParticleShader {
    public DustRenderer(boolean alphaBlend) {
        super(alphaBlend);
    }
}
