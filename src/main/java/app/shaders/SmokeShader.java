/*
 * Passes alphaBlend to ParticleShader: true blends by source alpha, false adds.
 */
package app.shaders;

public class SmokeShader extends ParticleShader {
    public SmokeShader(boolean alphaBlend) {
        super(alphaBlend);
    }
}
