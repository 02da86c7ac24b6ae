/*
 * Builds the game screen from intent extras, feeds touch, fire-button and, with tilt steering,
 * accelerometer input to FlyingRenderer, and pauses the GL view and sensor with the activity. The
 * end sequence methods each append one line to the end messages; their text reads lastLives,
 * resultTrack, resultScore and RecordStore, so those must be set before the matching call.
 */
package mvm.flying;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.storage.RecordStore;
import app.storage.StorageDir;

/**
 * The game screen: FlyingRenderer in a GL view under the status, lives, loading and end-message
 * overlays. The renderer calls the public methods on the GL thread; they change the views on the UI
 * thread.
 */
public class FlyingActivity extends Activity implements SensorEventListener {
    public static final String EXTRA_NAME = "trackName", EXTRA_FILE = "trackFile", EXTRA_TILT_STEERING = "tiltSteering";

    public StorageDir recordStorage;
    public String resultTrack;
    public long resultScore;
    GLSurfaceView glView;
    FlyingRenderer renderer;
    private boolean tiltSteering;
    private int lastLives;
    private SensorManager sensors;
    private TextView status, lives, loading, endMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flying);
        // Defaults to false when the extra is absent, which keeps the accelerometer unregistered.
        tiltSteering = getIntent().getBooleanExtra(EXTRA_TILT_STEERING, false);
        recordStorage = new StorageDir(getFilesDir());
        status = findViewById(R.id.status);
        lives = findViewById(R.id.lives);
        loading = findViewById(R.id.loading);
        endMessages = findViewById(R.id.end_messages);
        renderer = new FlyingRenderer(this, getIntent().getStringExtra(EXTRA_NAME), getIntent().getStringExtra(EXTRA_FILE), tiltSteering);
        glView = findViewById(R.id.gl_view);
        // Set before setRenderer, as GLSurfaceView requires; the shaders are GLSL ES 2.0.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        // the renderer's input methods only set fields, so they are called here directly
        glView.setOnTouchListener((v, ev) -> {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                // Maps the touch to -1..1 from the view centre with y up: in a 1080 by 1920 view,
                // a touch at (810, 480) gives w 540 and h 960, so (0.5, 0.5).
                float w = v.getWidth() / 2f, h = v.getHeight() / 2f;
                renderer.setTouchPoint((ev.getX() - w) / w, -(ev.getY() - h) / h);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Lifting or a cancelled gesture ends steering; other actions such as a second
                // finger are ignored but still consumed.
                renderer.setTouching(false);
            }
            return true;
        });
        View fire = findViewById(R.id.fire);
        fire.setOnClickListener(v -> renderer.fireAtTargets());
        // Returning true consumes the long press, so the click handler does not also fire once.
        fire.setOnLongClickListener(v -> {
            // automatic fire for 5 s
            renderer.setAutoFireTime(5f);
            return true;
        });
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
        // Registered only with tilt steering, at game rate; onPause unregisters in either case.
        if (tiltSteering)
            sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
        sensors.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Passes the raw accelerometer x, y and z values unchanged.
        renderer.dragShip(event.values[0], event.values[1], event.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onBackPressed() {
        // the next frame stops playback, then onPlaybackStopped closes the screen
        renderer.finishGame();
    }

    public void onSceneLoading() {
        runOnUiThread(() -> loading.setVisibility(View.VISIBLE));
    }

    public void onSceneLoaded() {
        runOnUiThread(() -> loading.setVisibility(View.GONE));
    }

    /** active: the countdown, shown big; otherwise the score. */
    public void setStatusText(String text, boolean active) {
        runOnUiThread(() -> {
            // Sizes are in scaled pixels: 64 for the countdown, 24 for the score.
            status.setTextSize(active ? 64 : 24);
            status.setText(text);
        });
    }

    public void showLives(int count) {
        // Kept here for endSequenceHalfSecond and endSequenceSixSeconds, which run later.
        lastLives = count;
        runOnUiThread(() -> lives.setText(getString(R.string.lives, count)));
    }

    public void onGameStarted() {
        // Shows the go text at score size, not countdown size.
        setStatusText(getString(R.string.go), false);
    }

    public void onPlaybackStopped() {
        runOnUiThread(this::finish);
    }

    public void endSequenceHalfSecond() {
        // Zero lives left chooses the game-over line, any other count the track-finished line.
        endLine(getString(lastLives == 0 ? R.string.game_over : R.string.track_finished));
    }

    public void endSequenceTwoSeconds() {
        endLine(getString(R.string.end_track, resultTrack));
    }

    public void endSequenceFourSeconds() {
        endLine(getString(R.string.end_score, resultScore));
    }

    public void endSequenceSixSeconds() {
        endLine(getString(R.string.end_lives, lastLives));
    }

    public void endSequenceEightSeconds() {
        // the records already hold this score if it made one
        int rank = 0;
        // Counts top-three scores strictly above this one: with scores 900, 500, 300 and a result
        // of 500 the loop stops at rank 1 and reports place 2, so a tie takes the higher place.
        while (rank < 3 && RecordStore.scores[rank] > resultScore)
            rank++;
        // Rank 3 means no top-three score was reached.
        endLine(rank < 3 ? getString(R.string.end_rank, rank + 1) : getString(R.string.end_no_record));
    }

    public void endSequenceTenSeconds() {
        endLine(getString(R.string.end_best, RecordStore.shortNames[0], RecordStore.scores[0]));
    }

    private void endLine(String line) {
        // The newline goes only between lines, so the first line has none before it.
        runOnUiThread(() -> endMessages.append(endMessages.length() == 0 ? line : "\n" + line));
    }
}
