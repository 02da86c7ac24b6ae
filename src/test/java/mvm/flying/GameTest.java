/*
 * Drives FlyingActivity under Robolectric the way the GL thread would: the renderer's surface and
 * frame callbacks are called directly, and the main looper advances 17 ms after each frame so
 * posted UI work runs. Static state, namely the target spawn timer and the records, is reset
 * before each test. Most tests play a generated silent WAV so that no music-driven launches
 * interfere. The tests cover loading, the countdown, touch and tilt steering, firing, music
 * reaction, lives and score, record ranking and leaving with back.
 */
package mvm.flying;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.particles.FireEmitter;
import app.particles.ParticleField;
import app.particles.SnowEmitter;
import app.particles.SparkEmitter;
import app.particles.SparkSystem;
import app.storage.RecordStore;
import app.storage.StorageDir;
import app.world.Building;
import app.world.Player;

/** The game screen driven as the GL thread drives it, on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * 430 frames: seven seconds at 60 frames per second plus ten spare.
     */
    static final int COUNTDOWN_FRAMES = 7 * 60 + 10;

    ActivityController<FlyingActivity> screen;
    FlyingActivity game;
    File silence;
    FlyingRenderer renderer;

    @Before
    public void resetRecords() {
        // the game's own target spawns stay out of the way
        FlyingRenderer.spawnTimer = 1000;
        // The same "---" placeholders the menu gives to empty slots.
        RecordStore.names = new String[] {"---", "---", "---"};
        RecordStore.scores = new long[3];
    }

    /** Opens the game screen on a track and creates the GL surface. */
    void start(String name, String file, boolean tiltSteering) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlyingActivity.class)
                .putExtra(FlyingActivity.EXTRA_NAME, name).putExtra(FlyingActivity.EXTRA_FILE, file)
                .putExtra(FlyingActivity.EXTRA_TILT_STEERING, tiltSteering);
        screen = Robolectric.buildActivity(FlyingActivity.class, intent).setup();
        game = screen.get();
        renderer = game.renderer;
        // The surface is created and sized by hand, because no GL thread runs here.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
    }

    /** A game on a silent track: nothing launches, so only the test's own objects act. */
    void startSilent() throws Exception {
        silence = new File(RuntimeEnvironment.getApplication().getCacheDir(), "silence.wav");
        // 20 s of 16-bit mono at 44100 Hz: 882,000 frames of two zero bytes each.
        int frames = 44100 * 20;
        // The file is written once and reused by later games in the same cache directory.
        if (!silence.exists())
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]),
                    new AudioFormat(44100, 16, 1, true, false), frames), AudioFileFormat.Type.WAVE, silence);
        start("Silence", silence.getPath(), false);
    }

    void frames(int count) {
        // Stops early once the activity is finishing, for example when the game ends.
        for (int i = 0; i < count && !game.isFinishing(); i++) {
            renderer.onDrawFrame(null);
            // About one 60 Hz frame, so UI tasks the renderer posts can run between frames.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    Player player() throws Exception {
        return field(renderer, "player");
    }

    /**
     * x and y are fractions of the view's size, so 0.9, 0.1 touches near the top right.
     */
    void touch(int action, float x, float y) {
        View view = game.glView;
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() * x, view.getHeight() * y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void loadingThenCountdownThenStart() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlyingActivity.class)
                .putExtra(FlyingActivity.EXTRA_NAME, "Sunset").putExtra(FlyingActivity.EXTRA_FILE, MeVsMusicActivity.SUNSET_TRACK);
        game = Robolectric.buildActivity(FlyingActivity.class, intent).setup().get();
        renderer = game.renderer;
        View loading = game.findViewById(R.id.loading);
        // the GL thread posts the loading message and its removal to the UI thread
        Thread gl = new Thread(() -> renderer.onSurfaceCreated(null, null));
        gl.start();
        gl.join();
        shadowOf(getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(getMainLooper()).runOneTask();
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(renderer.ready);
        // six distinct target spawn points, each 5 along z from a column
        java.util.Set<String> points = new java.util.HashSet<>();
        for (engine.math.Vec3 p : FlyingRenderer.spawnPositions) {
            // Every spawn point has its own x, z pair and lies 5 from some column along z, with
            // the same x.
            assertTrue(points.add(p.x + "," + p.z));
            assertTrue(java.util.Arrays.stream(FlyingRenderer.columnPositions).anyMatch(c -> c.x == p.x && Math.abs(Math.abs(c.z - p.z) - 5) < 1e-3));
        }

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < COUNTDOWN_FRAMES; i++) {
            frames(1);
            String status = text(R.id.status).trim();
            // Only changes are recorded, so a number held over many frames appears once.
            if (!status.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(status)))
                shown.add(status);
        }
        assertEquals(List.of("6", "5", "4", "3", "2", "1", game.getString(R.string.go)), shown);
    }

    @Test
    public void touchAndTiltSteer() throws Exception {
        startSilent();
        frames(COUNTDOWN_FRAMES);
        Player player = player();
        float x = player.model.getX();
        touch(MotionEvent.ACTION_DOWN, 0.9f, 0.1f);
        frames(20);
        // Touching near the top right moves the ship toward +x and up from its starting height of
        // -93.
        assertTrue(player.model.getX() > x + 5);
        assertTrue(player.model.getY() > -93 + 2);
        touch(MotionEvent.ACTION_UP, 0.9f, 0.1f);
        float speed = player.velocity.x;
        frames(20);
        // After release the sideways speed decays to under half within 20 frames.
        assertTrue(player.velocity.x < speed / 2);

        start("Silence", silence.getPath(), true);
        ShadowSensorManager shadowSensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // Pausing and resuming after the sensor is added lets the activity register as its
        // listener.
        screen.pause().resume();
        assertTrue(shadowSensors.hasListener(game));
        frames(COUNTDOWN_FRAMES);
        // The first, all-zero reading is the reference that later readings are measured against.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[3]).build());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {10, 0, 0}).build());
        // 2 * (10 - 0) * 0.02 against the first reading
        assertEquals(0.4f, player().velocity.x, 1e-4);
        screen.pause();
        // Pausing unregisters the listener.
        assertFalse(shadowSensors.hasListener(game));
    }

    @Test
    public void fireAndAutomaticFire() throws Exception {
        startSilent();
        frames(COUNTDOWN_FRAMES);
        ParticleField shots = field(renderer, "shots");
        game.findViewById(R.id.fire).performClick();
        // One click fires exactly one shot.
        assertEquals(1, alive(shots.alive));
        frames(200);
        // After 200 frames, about 3.4 s, the shot has left the field.
        assertEquals(0, alive(shots.alive));
        game.findViewById(R.id.fire).performLongClick();
        frames(30);
        // A long click turns on automatic fire, giving several shots in half a second.
        assertTrue(alive(shots.alive) >= 4);
    }

    static int alive(boolean[] alive) {
        int n = 0;
        for (boolean a : alive)
            n += a ? 1 : 0;
        return n;
    }

    @Test
    public void musicRaisesBuildingsAndLaunches() throws Exception {
        start("Sunset", MeVsMusicActivity.SUNSET_TRACK, false);
        frames(COUNTDOWN_FRAMES);
        Building[] buildings = field(renderer, "buildings");
        SparkSystem rockets = field(renderer, "rockets");
        app.particles.FlameSystem spheres = field(renderer, "spheres");
        app.particles.SparkSystem2 cubes = field(renderer, "cubes");
        float lowest = Float.MAX_VALUE, highest = 0;
        int launched = 0, peaks = 0;
        // 180 frames, about three seconds of the real track.
        for (int i = 0; i < 180; i++) {
            frames(1);
            float height = ((engine.math.Vec3) field(buildings[3].body, "scale")).y;
            lowest = Math.min(lowest, height);
            highest = Math.max(highest, height);
            // A peak is a frame where band 15 reaches level 2.
            peaks += renderer.bandLevels[15] == 2 ? 1 : 0;
            // Keeps the most objects alive at once across the three launched pools.
            launched = Math.max(launched, alive(rockets.alive) + alive(spheres.alive) + alive(cubes.alive));
        }
        assertTrue(peaks > 0);
        assertTrue(highest > lowest + 5);
        assertTrue(launched > 0);
    }

    @Test
    public void hitsCostLivesAndTargetsScore() throws Exception {
        startSilent();
        frames(COUNTDOWN_FRAMES);
        Player player = player();
        SparkSystem rockets = field(renderer, "rockets");
        // a rocket reaches the ship: a life, +100, and 6 s of flashing immunity
        hitShip(rockets, player);
        // The game starts with three lives, so one hit leaves two.
        assertEquals(2, renderer.lives);
        assertEquals("Lives: 2", text(R.id.lives));
        assertEquals("100", text(R.id.status).trim());
        frames(13);
        assertEquals(1, (int) field(player.model.getPart(0), "colorIndex"));
        // The second hit comes during immunity: no life is lost, but the score still rises to 200.
        hitShip(rockets, player);
        assertEquals(2, renderer.lives);
        assertEquals(200, renderer.score);
        frames(6 * 60);
        assertFalse(renderer.immune);
        // Six seconds later immunity has ended and the ship's colour is back to index 4.
        assertEquals(4, (int) field(player.model.getPart(0), "colorIndex"));

        // targets the ship flies through: score, a life up to five, aiming
        ((FireEmitter) field(renderer, "bonusTargets5000")).spawn(player.model.getX(), player.model.getY(), player.model.getZ());
        frames(1);
        // 200 + 5000.
        assertEquals(5200, renderer.score);
        SnowEmitter lifeTargets = field(renderer, "shipTargets");
        // Starting at four, two life targets bring the lives to five and no further.
        renderer.lives = 4;
        for (int i = 0; i < 2; i++) {
            lifeTargets.spawn(player.model.getX(), player.model.getY(), player.model.getZ());
            frames(1);
        }
        assertEquals(5, renderer.lives);
        ((SparkEmitter) field(renderer, "ringTargets")).spawn(player.model.getX(), player.model.getY(), player.model.getZ());
        frames(1);
        assertTrue(renderer.aiming);

        // a shot destroys a launched rocket
        int slot = launch(rockets, 0, -60, player.model.getZ() - 40);
        ParticleField shots = field(renderer, "shots");
        shots.emit(0, 0, 0, rockets.positions[slot].x, rockets.positions[slot].y, rockets.positions[slot].z, false);
        frames(1);
        // State 3 marks the hit, and destroying the rocket adds 100.
        assertEquals(3, rockets.state[slot]);
        assertEquals(5300, renderer.score);
    }

    /** Launches a rocket from (x, y, z) towards -z, already flying (state 2); returns its slot. */
    static int launch(SparkSystem rockets, float x, float y, float z) {
        int slot = 0;
        // Assumes launch takes the first free slot, as spawn does.
        while (rockets.alive[slot])
            slot++;
        rockets.launch(x, y, z, x, y, z - 10);
        // Forcing state 2 skips the growing phase.
        rockets.state[slot] = 2;
        return slot;
    }

    private void hitShip(SparkSystem rockets, Player player) {
        // A rocket one unit ahead of the ship on -z reaches it within a single frame.
        launch(rockets, player.model.getX(), player.model.getY(), player.model.getZ() - 1);
        frames(1);
    }

    @Test
    public void recordsTakeTheirRank() throws Exception {
        // Starting from A 300, B 200, C 100: 250 takes second (300, 250, 200); 400 takes first
        // (400, 300, 250); 260 displaces 250 (400, 300, 260); 10 ranks nowhere.
        long[][] expected = {{300, 250, 200}, {400, 300, 250}, {400, 300, 260}, {400, 300, 260}};
        long[] scores = {250, 400, 260, 10};
        RecordStore.names = new String[] {"A", "B", "C"};
        RecordStore.scores = new long[] {300, 200, 100};
        for (int g = 0; g < scores.length; g++) {
            startSilent();
            renderer.score = scores[g];
            // No lives left ends the game within two frames and ranks its score.
            renderer.lives = 0;
            frames(2);
            assertArrayEquals(expected[g], RecordStore.scores);
        }
        assertArrayEquals(new String[] {"Silence", "A", "Silence"}, RecordStore.names);
        RecordStore.names = new String[3];
        // Reloading from the files directory shows the ranked records were also saved.
        RecordStore.load(new StorageDir(game.getFilesDir()));
        assertEquals("A", RecordStore.names[1]);
        assertEquals(260, RecordStore.scores[2]);
    }

    @Test
    public void backStopsTheGame() throws Exception {
        startSilent();
        frames(30);
        game.onBackPressed();
        // Back does not finish the activity at once; the next frame does.
        assertFalse(game.isFinishing());
        frames(1);
        assertTrue(game.isFinishing());
    }
}
