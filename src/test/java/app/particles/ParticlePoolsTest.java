/*
 * Checks the particle pools. Public fields are read by name and methods are called through
 * reflection, so one loop covers several classes with matching signatures. The checks are: spawn
 * takes the first free slot and stores x negated; launched objects move through numbered states
 * over time, fade after a hit, free their slot and park at (300, 300, 300); they bounce inside a
 * box; and ParticleField shots move, die outside the field and free their slot. Time is advanced
 * only through the update calls in run.
 */
package app.particles;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.math.Vec3;

@RunWith(RobolectricTestRunner.class)
public class ParticlePoolsTest {
    /**
     * getField finds public fields only, including inherited ones, so each pool must expose alive,
     * positions and state publicly.
     */
    private static Object get(Object o, String field) throws Exception {
        return o.getClass().getField(field).get(o);
    }

    private static void assertAt(Vec3 v, float x, float y, float z) {
        assertEquals(x, v.x, 1e-4f);
        assertEquals(y, v.y, 1e-4f);
        assertEquals(z, v.z, 1e-4f);
    }

    @Test
    public void spawnTakesFirstFreeSlotNegatesXAndRefusesWhenFull() throws Exception {
        // Every pool is built with two slots, so the third spawn shows the full case.
        for (Class<?> c : new Class<?>[] {SparkEmitter.class, SnowEmitter.class, FireEmitter.class, SmokeEmitter.class,
                SparkParticles.class, DustParticles.class}) {
            Object p = c.getConstructor(int.class).newInstance(2);
            Method spawn = c.getMethod("spawn", float.class, float.class, float.class);
            boolean[] alive = (boolean[]) get(p, "alive");
            Vec3[] pos = (Vec3[]) get(p, "positions");
            // The first spawn returns true, takes slot 0 and stores (1, 2, 3) as (-1, 2, 3), with
            // x negated.
            assertEquals(c.getName(), true, spawn.invoke(p, 1f, 2f, 3f));
            assertTrue(alive[0]);
            assertFalse(alive[1]);
            assertAt(pos[0], -1, 2, 3);
            assertEquals(true, spawn.invoke(p, 4f, 5f, 6f));
            // With both slots alive, spawn returns false and leaves both stored positions
            // untouched.
            assertEquals(c.getName(), false, spawn.invoke(p, 7f, 8f, 9f));
            assertAt(pos[0], -1, 2, 3);
            assertAt(pos[1], -4, 5, 6);
            // Clearing the flag by hand frees slot 0. The next spawn takes it, even though slot 1
            // was the last one used.
            alive[0] = false;
            assertEquals(true, spawn.invoke(p, 7f, 8f, 9f));
            assertAt(pos[0], -7, 8, 9);
        }
    }

    /**
     * The three pool types that share launch(six floats) and update(float).
     */
    private static final Class<?>[] LAUNCHED = {SparkSystem.class, FlameSystem.class, SparkSystem2.class};

    private static Method launch(Class<?> c) throws Exception {
        return c.getMethod("launch", float.class, float.class, float.class, float.class, float.class, float.class);
    }

    /** Steps of 0.01 s; the animation advances every 0.05 s. */
    private static void run(Object s, float seconds) throws Exception {
        Method update = s.getClass().getMethod("update", float.class);
        // Math.round makes a request of 0.2 s give exactly 20 steps, even if seconds * 100 lands
        // just below the whole number.
        for (int i = 0; i < Math.round(seconds * 100); i++) {
            update.invoke(s, 0.01f);
        }
    }

    @Test
    public void launchedObjectGrowsThenFadesAfterHitAndFreesSlot() throws Exception {
        for (Class<?> c : LAUNCHED) {
            Object s = c.getConstructor(int.class).newInstance(2);
            int[] state = (int[]) get(s, "state");
            boolean[] alive = (boolean[]) get(s, "alive");
            Vec3[] pos = (Vec3[]) get(s, "positions");
            assertEquals(true, launch(c).invoke(s, 0f, -75f, 0f, 0f, -75f, 0f));
            assertAt(pos[0], 0, -75, 0);
            // After 0.2 s the object has left state 0 for 1. After a further 0.5 s it is in 2, and
            // it stays there for another second.
            run(s, 0.2f);
            assertEquals(c.getName(), 1, state[0]);
            run(s, 0.5f);
            assertEquals(c.getName(), 2, state[0]);
            run(s, 1f);
            assertEquals(c.getName(), 2, state[0]);
            // Writing 3 by hand stands for a hit, without needing anything to collide.
            state[0] = 3; // a hit
            run(s, 0.5f);
            // Half a second after the hit it is still fading, so still alive. By 1.5 s after the
            // hit it is gone, back in state 0, parked at (300, 300, 300), and slot 1 was never
            // used.
            assertTrue(c.getName(), alive[0]);
            run(s, 1f);
            assertFalse(c.getName(), alive[0]);
            assertEquals(0, state[0]);
            assertAt(pos[0], 300, 300, 300);
            assertFalse(alive[1]);
        }
    }

    @Test
    public void launchedObjectsUploadTheirAuxData() {
        for (java.nio.FloatBuffer tangents : new java.nio.FloatBuffer[] {new SparkSystem(3).auxData, new FlameSystem(3).auxData})
            assertEquals(1f, tangents.get(2), 0);
    }

    @Test
    public void launchedObjectBouncesInsideTheBox() throws Exception {
        for (Class<?> c : LAUNCHED) {
            Object s = c.getConstructor(int.class).newInstance(2);
            Vec3[] pos = (Vec3[]) get(s, "positions");
            // heads for +x +y +z, the second for -x -y -z (x is mirrored)
            launch(c).invoke(s, -90f, -55f, 90f, -100f, -45f, 100f);
            // Positions get mirrored in x: the first start and target (-90 → -100) become 90 →
            // 100, heading +x; the second becomes -90 → -100, heading -x.
            launch(c).invoke(s, 90f, -95f, -90f, 100f, -105f, -100f);
            // max[0] tracks the farthest +x reached by the first object, and max[1] the farthest
            // -x reached by the second.
            float[] max = new float[2];
            // 500 steps of 0.01 s make 5 s of flight.
            for (int i = 0; i < 500; i++) {
                run(s, 0.01f);
                for (Vec3 p : pos) {
                    // The box is |x| ≤ 99, |z| ≤ 99 and -99 ≤ y ≤ -51, checked after every step.
                    assertTrue(c.getName(), Math.abs(p.x) <= 99 && Math.abs(p.z) <= 99 && p.y <= -51 && p.y >= -99);
                }
                max[0] = Math.max(max[0], pos[0].x);
                max[1] = Math.max(max[1], -pos[1].x);
            }
            // both reached their walls and came back
            assertEquals(99, max[0], 0);
            assertEquals(99, max[1], 0);
            // By the end, each object has moved back off all three walls it was heading for.
            assertTrue(pos[0].x < 98 && pos[0].y < -52 && pos[0].z < 98);
            assertTrue(pos[1].x > -98 && pos[1].y > -98 && pos[1].z > -98);
        }
    }

    @Test
    public void shotMovesDiesOutsideFieldAndFreesSlot() {
        // Two slots. The first three emit arguments are a direction, and the last flag picks the
        // speed: 100 units/s when false, 250 when true.
        ParticleField f = new ParticleField(2);
        f.emit(1, 0, 0, 0, -70, 0, false);
        f.emit(0, 0, -1.5f, 0, -70, 0, true);
        // Both slots are already alive, so this emit is dropped without replacing either shot.
        f.emit(0, 1, 0, 5, 5, 5, false); // full: dropped
        f.update(0.1f);
        // A direction of (1, 0, 0) at 100 units/s for 0.1 s moves the shot 10 along x, not
        // negated, and -1.5 at 250 units/s gives z = -37.5.
        assertAt(f.positions[0], 10, -70, 0);
        assertAt(f.positions[1], 0, -70, -37.5f);
        f.update(0.1f);
        // At z = -75 the shot is still inside the field.
        assertTrue(f.alive[1]);
        f.update(0.1f); // z -112.5
        assertFalse(f.alive[1]);
        // A dead shot is parked at (300, 300, 300), like the launched objects.
        assertAt(f.positions[1], 300, 300, 300);
        assertTrue(f.alive[0]);
        // the freed light slot is taken again, now at the normal speed
        f.emit(0, 1, 0, 0, -70, 0, false);
        f.update(0.1f);
        // In 0.1 s, direction (0, 1, 0) at 100 units/s raises y from -70 to -60.
        assertAt(f.positions[1], 0, -60, 0);
        // resetParticle frees a slot directly, without the shot having to leave the field.
        f.resetParticle(0);
        assertFalse(f.alive[0]);
        f.emit(0, 0, 1, 1, -70, 1, false);
        assertTrue(f.alive[0]);
        // emit stores the position as given, with no x negation, unlike spawn on the emitters.
        assertAt(f.positions[0], 1, -70, 1);
    }
}
