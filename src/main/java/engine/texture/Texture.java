package engine.texture;

/**
 * A GL texture loaded by {@link TextureManager}.
 */
public class Texture {
    /** The GL texture name. */
    public int id;
}
