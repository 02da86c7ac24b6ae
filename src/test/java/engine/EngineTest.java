/*
 * Checks GlRenderer's draw list and FollowCamera's easing. Counted replaces real drawing with a
 * counter, so each frame's draw calls can be counted with no GL work. The renderer builds its
 * scene in loadScene when the surface is created, draws meshes within their range every frame,
 * stops drawing removed ones, and rebuilds the scene rather than adding to it when a new surface
 * is created.
 */
package engine;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.math.Vec3;
import engine.render.GlRenderer;
import engine.shaders.Shader;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static class Counted extends Mesh {
        int draws;

        Counted(float z, float range) {
            // A minimal buffer and a plain Shader, so the mesh can take part in rendering while
            // draw only counts.
            setBuffers(new float[9], 0, null, 0, null, 0, null, 0, null, 0);
            setRenderer(new Shader());
            setPosition(0, 0, z);
            setRange(range);
        }

        @Override
        protected void draw(Camera camera) {
            draws++;
        }
    }

    @Test
    public void rendererDrawsAddedMeshesInRangeUntilRemoved() {
        // In this scene, a range of 100 covers the mesh at z -50 but not the one at -150; the
        // infinite range is always drawn.
        Counted near = new Counted(-50, 100), other = new Counted(-5, Float.POSITIVE_INFINITY), far = new Counted(-150, 100);
        GlRenderer r = new GlRenderer(null) {
            @Override
            protected void loadScene() {
                addObject(near);
                addObject(other);
                addObject(far);
            }
        };
        // onSurfaceCreated calls loadScene, which fills the renderer's list.
        r.onSurfaceCreated(null, null);
        r.onDrawFrame(null);
        r.onDrawFrame(null);
        assertEquals(2, near.draws);
        assertEquals(2, other.draws);
        assertEquals(0, far.draws);
        // After removal, other's count stays at 2 while near keeps counting.
        r.removeObject(other);
        r.onDrawFrame(null);
        assertEquals(3, near.draws);
        assertEquals(2, other.draws);
        // a new context builds the scene again instead of adding it twice
        r.onSurfaceCreated(null, null);
        r.onDrawFrame(null);
        // Four, not five: the rebuilt scene holds near once.
        assertEquals(4, near.draws);
    }

    @Test
    public void followCameraMovesPartOfTheWayToTarget() {
        Mesh ship = new Mesh();
        ship.setPosition(10, 0, 0);
        FollowCamera camera = new FollowCamera(new Vec3(0, 5, 10), 0.5f, ship);
        ship.setPosition(20, 4, -8);
        // The camera starts at ship plus offset, (10, 5, 10). The new target is (20, 9, 2), and a
        // factor of 0.5 moves halfway, to (15, 7, 6).
        camera.update();
        Vec3 eye = camera.getPosition();
        assertEquals(15, eye.x, 1e-4f);
        assertEquals(7, eye.y, 1e-4f);
        assertEquals(6, eye.z, 1e-4f);
    }
}
