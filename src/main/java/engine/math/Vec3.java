package engine.math;

/**
 * A mutable 3D vector.
 */
public class Vec3 {
    public float x, y, z;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vec3(Vec3 v) {
        copyFrom(v);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Scales to unit length; a zero vector stays as it is. */
    public void normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length > 0) {
            scale(1f / length);
        }
    }

    public void scale(float f) {
        set(x * f, y * f, z * f);
    }

    public void add(Vec3 v) {
        set(x + v.x, y + v.y, z + v.z);
    }

    public void copyFrom(Vec3 v) {
        set(v.x, v.y, v.z);
    }
}
