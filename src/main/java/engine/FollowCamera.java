package engine;

import engine.math.Vec3;

/**
 * A camera that trails a mesh at an offset and looks at it.
 */
public class FollowCamera extends Camera {
    private final Vec3 offset;
    /** The share of the way to its goal the eye moves each update. */
    private final float speed;
    private final Mesh target;

    public FollowCamera(Vec3 offset, float speed, Mesh target) {
        this.offset = offset;
        this.speed = speed;
        this.target = target;
        // Starts at its goal.
        position.copyFrom(target.getPosition());
        position.add(offset);
        center.copyFrom(target.getPosition());
    }

    @Override
    public void update() {
        Vec3 t = target.getPosition();
        position.x += (t.x + offset.x - position.x) * speed;
        position.y += (t.y + offset.y - position.y) * speed;
        position.z += (t.z + offset.z - position.z) * speed;
        center.copyFrom(t);
    }
}
