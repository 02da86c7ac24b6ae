/*
 * Uploads each bitmap as a linear-filtered, edge-clamped texture and keeps the bitmap keyed by its
 * Texture, so reloadAll, which GlRenderer calls when a surface is created, can upload all of them
 * again.
 */
package engine.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads bitmaps as textures and keeps them for a new GL context.
 */
public class TextureManager {
    /**
     * Keyed by the Texture object itself: a reload writes the new GL name into the same object, so
     * meshes holding it need no update.
     */
    private final Map<Texture, Bitmap> bitmaps = new LinkedHashMap<>();

    public Texture load(Bitmap b) {
        Texture t = new Texture();
        upload(t, b);
        bitmaps.put(t, b);
        return t;
    }

    /** Uploads every loaded bitmap again, e.g. after the GL context was lost. */
    public void reloadAll() {
        for (Map.Entry<Texture, Bitmap> e : bitmaps.entrySet()) {
            upload(e.getKey(), e.getValue());
        }
    }

    private static void upload(Texture t, Bitmap b) {
        int[] id = new int[1];
        // A fresh name each time; the id from an earlier context is overwritten.
        GLES20.glGenTextures(1, id, 0);
        t.id = id[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.id);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
