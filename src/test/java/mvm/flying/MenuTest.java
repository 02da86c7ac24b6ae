/*
 * Drives the menu and game activities under Robolectric and checks three things: what the menu
 * reads from and writes to the app's files directory, which intents its buttons send, and how a
 * finished game reports its end. newProcess runs before each test and is also called in the middle
 * of one. It resets the static record and flag stores so that only the files on disk carry state
 * into a reopened menu. The last test steps the renderer by hand on the paused main looper and
 * measures when each end message appears on SystemClock.
 */
package mvm.flying;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.storage.FlagStore;
import app.storage.RecordStore;

/** The menu, as Android starts it, and the games it starts. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The app's files directory, where the records file .mvmdata and the settings file .mvmset are
     * written and read back.
     */
    File files;

    /**
     * Three empty record slots and a cleared flag match a fresh process, so any value seen later
     * must have been loaded from the files.
     */
    @Before
    public void newProcess() {
        // what a new process starts with
        RecordStore.names = new String[3];
        RecordStore.shortNames = new String[3];
        RecordStore.scores = new long[3];
        FlagStore.flag = false;
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are ready to
     * click.
     */
    ActivityController<MeVsMusicActivity> openMenu() {
        return Robolectric.buildActivity(MeVsMusicActivity.class).setup();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsSavedRecordsAndSetting() throws Exception {
        // Each record is a name line followed by a score line. The expected text below shows the
        // long name shortened, and each record shown as rank, name, two spaces and score, with one
        // record per line.
        Files.writeString(new File(files, ".mvmdata").toPath(),
                "A very long track name that is cut\n900\nB\n500\nC\n100\n");
        // A settings file holding true must leave the tilt box checked.
        Files.writeString(new File(files, ".mvmset").toPath(), "true");
        MeVsMusicActivity menu = openMenu().get();
        assertEquals("1. A very long track name  900\n2. B  500\n3. C  100", text(menu, R.id.records));
        assertTrue(((CheckBox) menu.findViewById(R.id.tilt)).isChecked());
    }

    @Test
    public void tiltSettingIsSavedAndReachesTheGame() throws Exception {
        MeVsMusicActivity menu = openMenu().get();
        CheckBox tilt = menu.findViewById(R.id.tilt);
        assertFalse(tilt.isChecked());
        // The click must write the setting to disk at once, before any game is started.
        tilt.performClick();
        assertEquals("true", Files.readString(new File(files, ".mvmset").toPath()));
        menu.findViewById(R.id.sunset).performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getBooleanExtra(FlyingActivity.EXTRA_TILT_STEERING, false));

        // Statics are reset but the files stay, so the reopened menu can only show the box checked
        // by reading .mvmset.
        newProcess();
        assertTrue(((CheckBox) openMenu().get().findViewById(R.id.tilt)).isChecked());
    }

    @Test
    public void trackButtonsStartTheirTracks() {
        MeVsMusicActivity menu = openMenu().get();
        menu.findViewById(R.id.sunset).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is taken in
        // turn.
        Intent sunset = shadowOf(menu).getNextStartedActivity();
        menu.findViewById(R.id.feels_good).performClick();
        Intent feelsGood = shadowOf(menu).getNextStartedActivity();
        assertEquals(FlyingActivity.class.getName(), sunset.getComponent().getClassName());
        assertEquals("Sunset", sunset.getStringExtra(FlyingActivity.EXTRA_NAME));
        assertEquals(MeVsMusicActivity.SUNSET_TRACK, sunset.getStringExtra(FlyingActivity.EXTRA_FILE));
        // The default of true means this passes only if the extra is present and set to false.
        assertFalse(sunset.getBooleanExtra(FlyingActivity.EXTRA_TILT_STEERING, true));
        assertEquals("Feels Good", feelsGood.getStringExtra(FlyingActivity.EXTRA_NAME));
        assertEquals(MeVsMusicActivity.FEELS_GOOD_TRACK, feelsGood.getStringExtra(FlyingActivity.EXTRA_FILE));
    }

    @Test
    public void musicFileIsPlayedOrRefused() {
        MeVsMusicActivity menu = openMenu().get();
        menu.findViewById(R.id.play_file).performClick();
        // An empty path starts nothing and only shows the empty_path toast.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.empty_path), ShadowToast.getTextOfLatestToast());

        ((EditText) menu.findViewById(R.id.path)).setText(" /music/none such.mp3 ");
        menu.findViewById(R.id.play_file).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals("none such.mp3", intent.getStringExtra(FlyingActivity.EXTRA_NAME));
        assertEquals("/music/none such.mp3", intent.getStringExtra(FlyingActivity.EXTRA_FILE));

        // BASS cannot open it: the game screen closes at once
        FlyingActivity game = Robolectric.buildActivity(FlyingActivity.class, intent).setup().get();
        // No GL thread runs here, so the surface callback is called directly with null arguments.
        game.renderer.onSurfaceCreated(null, null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void finishedTrackEndsTheGameAndSavesTheRecord() throws Exception {
        ActivityController<MeVsMusicActivity> menuScreen = openMenu();
        MeVsMusicActivity menu = menuScreen.get();
        menu.findViewById(R.id.feels_good).performClick();
        // Pausing and stopping the menu mirrors Android when the game covers it, so the menu can
        // be restarted later.
        menuScreen.pause().stop();
        FlyingActivity game = Robolectric.buildActivity(FlyingActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        FlyingRenderer renderer = game.renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        TextView messages = game.findViewById(R.id.end_messages);
        List<Long> shownAt = new ArrayList<>();
        long end = 0;
        // At most 3600 frames, one minute at 60 per second. Each frame advances the fake clock by
        // 17 ms and runs what the main looper has due.
        for (int frame = 0; frame < 60 * 60 && !game.isFinishing(); frame++) {
            renderer.onDrawFrame(null);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(17));
            // The record counts as saved on the first frame where slot 1 no longer holds the
            // placeholder ---, and end keeps that moment.
            if (end == 0 && !RecordStore.names[0].equals("---"))
                end = SystemClock.uptimeMillis();
            // Each time the message count grows, the new line's delay after the save is kept.
            if (messages.length() > 0 && messages.getText().toString().split("\n").length > shownAt.size())
                shownAt.add(SystemClock.uptimeMillis() - end);
        }
        assertTrue(game.isFinishing());
        String[] lines = messages.getText().toString().split("\n");
        assertEquals(6, lines.length);
        assertEquals("Track: Feels Good", lines[1]);
        assertEquals("Score: " + RecordStore.scores[0], lines[2]);
        assertEquals("New record: rank 1", lines[4]);
        // The first message is due 500 ms after the save and each later one 2 s apart. The 100 ms
        // tolerance allows for the 17 ms frame steps.
        long[] due = {500, 2000, 4000, 6000, 8000, 10000};
        for (int i = 0; i < 6; i++)
            assertEquals(due[i], shownAt.get(i), 100);
        // The game screen must close 20 s after the save.
        assertEquals(20000, SystemClock.uptimeMillis() - end, 100);
        assertTrue(Files.readString(new File(files, ".mvmdata").toPath()).startsWith("Feels Good\n"));

        // Resuming the menu must show the new record in first place.
        menuScreen.restart().start().resume();
        assertTrue(text(menu, R.id.records).startsWith("1. Feels Good  "));
    }
}
