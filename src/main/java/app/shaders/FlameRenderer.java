/*
 * A ParticleShader whose alphaBlend flag picks alpha or additive blending.
 */
package app.shaders;

public class FlameRenderer extends ParticleShader {
    public FlameRenderer(boolean alphaBlend) {
        super(alphaBlend);
    }
}
