/*
 * The menu screen. On creation it loads the saved records and the tilt-steering flag from the
 * app's files directory, then names any record slots still empty. On each resume it shows the
 * three records. Every way of starting a game ends in play, which opens FlyingActivity with a
 * display name, a track file and the current tilt flag. The tilt checkbox saves the flag as soon
 * as it changes, so the next game and the next launch both see the new value.
 */
package mvm.flying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import app.storage.FlagStore;
import app.storage.RecordStore;
import app.storage.StorageDir;
import java.io.File;

/**
 * The menu: the three records, the tilt-steering setting and the ways to start a game.
 */
public class MeVsMusicActivity extends Activity {
    /**
     * These names go into the file extra unchanged, and GameTest starts games with them as well.
     */
    public static final String SUNSET_TRACK = "sunset.wav", FEELS_GOOD_TRACK = "feelsgood.wav";

    /**
     * Set once in onCreate and kept so the tilt listener can save through the same directory.
     */
    private StorageDir storage;
    private TextView records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // This must run before both loads, because they read through this directory.
        storage = new StorageDir(getFilesDir());
        // Loading comes before the placeholder loop, so "---" only fills slots that the saved file
        // left null.
        RecordStore.load(storage);
        FlagStore.load(storage);
        // RecordStore.save writes nothing while a name is null: name the empty records
        for (int i = 0; i < 3; i++)
            if (RecordStore.names[i] == null)
                RecordStore.names[i] = RecordStore.shortNames[i] = "---";
        records = findViewById(R.id.records);
        CheckBox tilt = findViewById(R.id.tilt);
        // The box is checked before the listener is attached, so showing the loaded value does not
        // trigger a save.
        tilt.setChecked(FlagStore.flag);
        tilt.setOnCheckedChangeListener((button, checked) -> {
            // play reads this static flag when a game starts, so a change applies to the next
            // game.
            FlagStore.flag = checked;
            FlagStore.save(storage);
        });
        findViewById(R.id.sunset).setOnClickListener(v -> play(getString(R.string.sunset), SUNSET_TRACK));
        findViewById(R.id.feels_good).setOnClickListener(v -> play(getString(R.string.feels_good), FEELS_GOOD_TRACK));
        EditText path = findViewById(R.id.path);
        findViewById(R.id.play_file).setOnClickListener(v -> {
            // Trimming means a path of spaces alone counts as empty and only shows the toast.
            String file = path.getText().toString().trim();
            if (file.isEmpty())
                Toast.makeText(this, R.string.empty_path, Toast.LENGTH_SHORT).show();
            else
                play(new File(file).getName(), file);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a finished game has updated and saved the records
        StringBuilder text = new StringBuilder();
        // Joins three lines with newlines and no trailing newline; a slot with no saved record
        // shows the "---" placeholder.
        for (int i = 0; i < 3; i++)
            text.append(i > 0 ? "\n" : "").append(getString(R.string.record_line, i + 1, RecordStore.shortNames[i], RecordStore.scores[i]));
        records.setText(text);
    }

    private void play(String name, String file) {
        startActivity(new Intent(this, FlyingActivity.class).putExtra(FlyingActivity.EXTRA_NAME, name)
                .putExtra(FlyingActivity.EXTRA_FILE, file).putExtra(FlyingActivity.EXTRA_TILT_STEERING, FlagStore.flag));
    }
}
