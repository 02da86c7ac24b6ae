/*
 * Checks that the player flies along z, turns at both ends, slows while aiming and stays inside
 * the box, and that buildings stand in two rows and grow with level. Each update(seconds, aiming)
 * call advances the player by the given time. Building height is read from Mesh's private scale
 * field through reflection.
 */
package app.world;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.Mesh;
import engine.math.Vec3;
import engine.texture.Texture;

@RunWith(RobolectricTestRunner.class)
public class WorldTest {
    @Test
    public void playerFliesTurnsAtEndsAndSlowsWhileAiming() {
        Player p = new Player(new Vec3(0, -93, 88));
        // One second without aiming moves the ship 20 toward -z, from 88 to 68.
        p.update(1, false);
        assertEquals(68, p.model.getZ(), 1e-4f);
        assertEquals(-1, p.heading.z, 1e-4f);
        // While aiming the ship covers only 10 in the same second, half the normal speed.
        p.update(1, true);
        assertEquals(58, p.model.getZ(), 1e-4f);
        for (int i = 0; i < 7; i++) {
            p.update(1, false);
        }
        // 58 - 7 × 20 = -82, still heading toward -z.
        assertEquals(-82, p.model.getZ(), 1e-4f);
        assertEquals(-1, p.direction, 0);
        p.update(1, false);
        // The step would reach -102; instead the ship stops at -88, the end of its run, and turns
        // to +z.
        assertEquals(-88, p.model.getZ(), 1e-4f);
        assertEquals(1, p.direction, 0);
        assertEquals(1, p.heading.z, 1e-4f);
        p.update(1, false);
        assertEquals(-68, p.model.getZ(), 1e-4f);
    }

    @Test
    public void playerStaysInsideTheBoxWhenSteeredHard() {
        Player p = new Player(new Vec3(0, -93, 0));
        p.velocity.set(10, 10, 0);
        // From x 0, y -93, the hard steer clamps the ship to x 99 and y -51, the top of the box.
        p.update(1, false);
        assertEquals(99, p.model.getX(), 0);
        assertEquals(-51, p.model.getY(), 0);
        p.velocity.set(-10, -10, 0);
        p.update(1, false);
        // The opposite steer clamps it to the other corner, x -99 and y -99.
        assertEquals(-99, p.model.getX(), 0);
        assertEquals(-99, p.model.getY(), 0);
    }

    @Test
    public void buildingsStandInRowsAndGrowWithLevel() throws Exception {
        Set<String> places = new HashSet<>();
        Vec3[] at = new Vec3[14];
        Building b = null;
        for (int c = 0; c < 14; c++) {
            // A new building each time, set up from its index c.
            b = new Building(new Vec3(0, -99.5f, 0));
            b.setup(c, new Texture());
            at[c] = b.body.getPosition();
            assertTrue(Math.abs(at[c].x) <= 99 && Math.abs(at[c].z) <= 99);
            places.add(at[c].x + "," + at[c].z);
        }
        // All 14 positions are distinct and lie inside |x|, |z| ≤ 99.
        assertEquals(14, places.size());
        for (int c = 0; c < 13; c++) {
            // Buildings 0–6 and 7–13 form two rows of seven: within a row x is shared and z steps
            // by 25; the jump from 6 to 7 changes rows.
            if (c != 6) {
                assertEquals(at[c].x, at[c + 1].x, 0);
                assertEquals(25, Math.abs(at[c + 1].z - at[c].z), 1e-4f);
            }
        }
        Field scale = Mesh.class.getDeclaredField("scale");
        scale.setAccessible(true);
        b.setLevel(2);
        float high = ((Vec3) scale.get(b.body)).y;
        b.setLevel(0);
        // Only the last building is measured: at level 2 it is more than four times as tall as at
        // level 0.
        assertTrue(high > ((Vec3) scale.get(b.body)).y * 4);
    }
}
