/*
 * Steps the game under Robolectric's paused clock so a person can watch its output rather than
 * assert on it. A single-thread executor stands in for the GL thread, and waiting on each
 * submitted call keeps renderer work and main-looper work from overlapping. A scripted player
 * touches and fires every two seconds. Status changes and end messages are printed with the
 * fake-clock time, and PNGs are drawn from the view tree. The fields shown and lastEnd remember
 * what was last printed so that only changes appear.
 */
package mvm.flying;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays one game from the menu back to the menu, doing the GL thread's part, and prints what
 * the screens show. Run with mvn -B test -Dtest=Play [-Dtrack=PATH]; not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    /**
     * The last status line printed.
     */
    private String shown = "";

    @Test
    public void play() throws Exception {
        ActivityController<MeVsMusicActivity> menuScreen = Robolectric.buildActivity(MeVsMusicActivity.class).setup();
        MeVsMusicActivity menu = menuScreen.get();
        System.out.println("Menu records:\n" + text(menu, R.id.records));
        screenshot(menu, "menu");
        String track = System.getProperty("track", "");
        if (track.isEmpty()) {
            menu.findViewById(R.id.sunset).performClick();
        } else {
            ((EditText) menu.findViewById(R.id.path)).setText(track);
            menu.findViewById(R.id.play_file).performClick();
        }
        Intent intent = shadowOf(menu).getNextStartedActivity();
        menuScreen.pause().stop();
        ActivityController<FlyingActivity> gameScreen = Robolectric.buildActivity(FlyingActivity.class, intent).setup();
        FlyingActivity game = gameScreen.get();
        View glView = game.glView;
        FlyingRenderer renderer = game.renderer;
        // the GL thread: its calls to the screen reach the UI thread as posted tasks
        ExecutorService glThread = Executors.newSingleThreadExecutor();
        // Waiting on the future finishes the callback first; runOneTask then runs the one task it
        // posted to the UI thread.
        glThread.submit(() -> renderer.onSurfaceCreated(null, null)).get();
        shadowOf(getMainLooper()).runOneTask();
        report(game);
        glThread.submit(() -> renderer.onSurfaceChanged(null, 1280, 720)).get();
        // Frame times are measured from here on the fake clock.
        long start = SystemClock.uptimeMillis();
        for (int frame = 1; !game.isFinishing(); frame++) {
            glThread.submit(() -> renderer.onDrawFrame(null)).get();
            // Frame n is due at start + n*1000/60 ms, and the looper idles until then. For
            // example, frame 3 is due at start + 50. Aiming at the absolute time keeps rounding
            // from adding up across frames.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + frame * 1000L / 60 - SystemClock.uptimeMillis()));
            // Every 120 frames (2 s) before frame 3000, a touch goes down and a shot is fired. The
            // touch is near the bottom left on multiples of 240 and near the top right otherwise.
            if (frame % 120 == 0 && frame < 3000) {
                // a touch that steers, lifted a second later, and a shot
                touch(glView, MotionEvent.ACTION_DOWN, frame % 240 == 0 ? 0.2f : 0.8f);
                game.findViewById(R.id.fire).performClick();
            } else if (frame % 120 == 60) {
                touch(glView, MotionEvent.ACTION_UP, 0.5f);
            }
            report(game);
            // Frame 540 is nine seconds in.
            if (frame == 60 * 9) {
                screenshot(game, "game");
            }
        }
        glThread.shutdown();
        screenshot(game, "end");
        gameScreen.pause().stop().destroy();
        menuScreen.restart().start().resume();
        System.out.println("Menu records:\n" + text(menu, R.id.records));
        screenshot(menu, "menu-after");
    }

    /**
     * where is a fraction of the width measured from the left and of the height measured from the
     * bottom. So 0.2 gives x at 20 % of the width and y at 80 % of the height.
     */
    private static void touch(View view, int action, float where) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                view.getWidth() * where, view.getHeight() * (1 - where), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Prints the status line with the clock in seconds only when it changes, and prints end
     * messages only as they grow.
     */
    private void report(FlyingActivity game) {
        String now = (game.findViewById(R.id.loading).getVisibility() == View.VISIBLE ? "loading | " : "")
                + "status " + text(game, R.id.status).trim() + " | " + text(game, R.id.lives);
        String end = text(game, R.id.end_messages);
        if (!now.equals(shown)) {
            System.out.printf("%6.2f s  %s%n", SystemClock.uptimeMillis() / 1000.0, now);
            shown = now;
        }
        // End messages grow by appended lines, so only the text after what was printed last is
        // shown.
        if (!end.isEmpty() && !end.equals(lastEnd)) {
            System.out.println(end.substring(lastEnd.length()).trim());
            lastEnd = end;
        }
    }

    private String lastEnd = "";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling first lets posted UI updates reach the views. In native graphics mode, drawing the
     * decor view into the bitmap gives real pixels.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + name + ".png");
    }
}
