package app.shaders;

/**
 * Draws the shots, glowing.
 */
public class FieldRenderer extends ParticleShader {
    public FieldRenderer() {
        super(false);
    }
}
