package engine;

import android.opengl.Matrix;

import engine.math.Vec3;

/**
 * A perspective camera: an eye looking at a point, y up.
 */
public class Camera {
    protected final Vec3 position = new Vec3();
    /** The point looked at. */
    protected final Vec3 center = new Vec3(0, 0, -1);
    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private float far = 1000f;
    private float aspect = 1f;

    public Camera() {
    }

    /** Sets the far plane. */
    public void setViewDistance(float far) {
        this.far = far;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    /** The eye. */
    public Vec3 getPosition() {
        return position;
    }

    /** Moves the camera once a frame; this one stays where it is. */
    public void update() {
    }

    public float[] getViewMatrix() {
        Matrix.setLookAtM(view, 0, position.x, position.y, position.z, center.x, center.y, center.z, 0, 1, 0);
        return view;
    }

    public float[] getProjectionMatrix() {
        Matrix.perspectiveM(projection, 0, 45f, aspect, 0.5f, far);
        return projection;
    }
}
