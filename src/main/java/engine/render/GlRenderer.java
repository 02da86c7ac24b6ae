package engine.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import engine.Camera;
import engine.Mesh;
import engine.texture.TextureManager;

/**
 * Draws the added meshes through the camera at a capped frame rate. Subclasses build the scene.
 */
public abstract class GlRenderer implements GLSurfaceView.Renderer {
    protected Context activity;
    public TextureManager textures = new TextureManager();
    public Camera camera = new Camera();
    private final List<Mesh> objects = new ArrayList<>();
    /** Milliseconds per frame; 0 draws at once. */
    private long frameTime;
    private long lastFrame;

    public GlRenderer(Context context) {
        activity = context;
    }

    public void setFrameRate(int fps) {
        frameTime = 1000 / fps;
    }

    public void addObject(Mesh m) {
        objects.add(m);
    }

    public void removeObject(Mesh m) {
        objects.remove(m);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        textures.reloadAll();
        // loadScene adds the scene again for the new context.
        objects.clear();
        loadScene();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        camera.setAspect((float) width / height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        long wait = lastFrame + frameTime - SystemClock.uptimeMillis();
        if (wait > 0) {
            SystemClock.sleep(wait);
        }
        lastFrame = SystemClock.uptimeMillis();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        camera.update();
        for (int i = 0; i < objects.size(); i++) {
            objects.get(i).render(camera);
        }
    }

    /** Builds the scene: loads textures, adds meshes and sets the camera. */
    protected abstract void loadScene();
}
