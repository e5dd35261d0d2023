/*
 * Builds a list of file paths on a background thread, shows their names in a multiple-choice
 * ListView and, on done, returns the paths of the checked rows. Photo mode reads media store
 * queries, newest first. Document mode walks external storage and keeps files matching any
 * configured FileType. Row positions equal indexes into paths, which is how the done handler maps
 * checks back to files.
 */
package com.belnoro.chat.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belnoro.chat.R;
import com.belnoro.chat.filepicker.BaseFilePickerActivity;
import com.belnoro.chat.filepicker.FilePickerConfig;
import com.belnoro.chat.filepicker.models.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the device's photos (picker type 17, from the media store) or its documents of the
 * configured file types (type 18, found under external storage) and returns the chosen paths as
 * SELECTED_PHOTOS or SELECTED_DOCS, at most FilePickerConfig's max count.
 */
public class FilepickerActivity extends BaseFilePickerActivity {
    /**
     * scan starts at depth 0 and stops past this value, so it reads folders down to six levels
     * below the storage root.
     */
    private static final int MAX_DEPTH = 6;
    private final ArrayList<String> paths = new ArrayList<>();
    private ListView listView;
    private boolean photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUpActivity(savedInstanceState, R.layout.chat_activity_file_picker);
    }

    @Override
    protected void initViews() {
        photos = getIntent().getIntExtra("EXTRA_PICKER_TYPE", 17) == 17;
        // The media query and the storage walk can take long, so they run off the main thread and
        // the list is filled when they are done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (photos) {
                    // GIFs are kept unless EXTRA_SHOW_GIF is false. Videos are appended after all
                    // images, only when EXTRA_ENABLE_VIDEO is true, and with GIF filtering off.
                    loadMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getIntent().getBooleanExtra("EXTRA_SHOW_GIF", true));
                    if (getIntent().getBooleanExtra("EXTRA_ENABLE_VIDEO", false)) {
                        loadMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
                    }
                } else {
                    scan(Environment.getExternalStorageDirectory(), FilePickerConfig.getInstance().getFileTypes(), 0);
                }
                final List<String> names = new ArrayList<>();
                for (String path : paths) {
                    names.add(new File(path).getName());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is set on the UI thread because views may only be touched
                        // there; names keeps the order of paths.
                        listView.setAdapter(new ArrayAdapter<>(FilepickerActivity.this, android.R.layout.simple_list_item_multiple_choice, names));
                    }
                });
            }
        }, "file-picker-scan").start();
        listView = findViewById(R.id.chat_filepicker_lv);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int max = FilePickerConfig.getInstance().getMaxCount();
                // The tap has already checked the row, so a count above max means this tap went
                // one too far and is undone. A max of -1 means no limit. With max 3, a fourth tap
                // unchecks its row and shows the hint.
                if (max != -1 && listView.getCheckedItemCount() > max) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(FilepickerActivity.this, String.format(getString(R.string.chat_filepicker_max_hint), max), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.chat_filepicker_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> chosen = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // get returns false for rows that were never touched, so those rows and the
                // unchecked ones are both skipped.
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) chosen.add(paths.get(i));
                }
                Intent data = new Intent();
                // The extra's name follows the mode, so callers must read SELECTED_PHOTOS or
                // SELECTED_DOCS to match the type they asked for.
                data.putStringArrayListExtra(photos ? "SELECTED_PHOTOS" : "SELECTED_DOCS", chosen);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void loadMedia(android.net.Uri uri, boolean withGifs) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a file path are skipped. The .gif test ignores case, so "A.GIF" is
                // also dropped when withGifs is false.
                if (path == null || (!withGifs && path.toLowerCase(Locale.ROOT).endsWith(".gif"))) continue;
                paths.add(path);
            }
        }
    }

    private void scan(File dir, List<FileType> types, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        // listFiles returns null for unreadable folders and for plain files, which ends that
        // branch.
        if (files == null || depth > MAX_DEPTH) return;
        for (File file : files) {
            if (file.isHidden() && !FilePickerConfig.getInstance().isShowHidden()) continue;
            if (file.isDirectory()) {
                scan(file, types, depth + 1);
            } else {
                for (FileType type : types) {
                    // A file is added only once even when several types match, because the loop
                    // stops at the first match.
                    if (type.matches(file.getName())) {
                        paths.add(file.getAbsolutePath());
                        break;
                    }
                }
            }
        }
    }
}
