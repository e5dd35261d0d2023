package com.belnoro.chat.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.belnoro.chat.R;
import com.belnoro.chat.filepicker.models.FileType;
import com.belnoro.chat.ui.activity.FilepickerActivity;

import java.util.ArrayList;

/**
 * Extras belong to this builder. Every other setter writes the shared FilePickerConfig singleton,
 * so those settings outlive the builder and carry into later launches.
 */
public class FilePickerBuilder {

    private final Bundle extras = new Bundle();

    public static FilePickerBuilder create() {
        return new FilePickerBuilder();
    }

    /**
     * Set the max count of items to be picked. <br/>
     * Set to -1 for unlimited items.<br/>设置要提取的项目的最大计数。<br/>对于无限数量的项目，设置为-1。
     *
     * @param max max count
     */
    public FilePickerBuilder setMaxCount(int max) {
        // The config reset here clears selections and file types. Call this before addFileType, or
        // the added types are lost.
        FilePickerConfig.getInstance().setMaxCount(max);
        return this;
    }

    /**
     * Set the list of selected photos, only used when the single photo picker is launched. <br/>只有在启动单个图像选取器时，才会使用所选照片的列表。
     *
     * @param photos the list of file paths of the photos
     */
    public FilePickerBuilder setSelectedPhotos(ArrayList<String> photos) {
        extras.putStringArrayList("SELECTED_PHOTOS", photos);
        return this;
    }

    /**
     * Set whether the photos can selected more then once.<br/>设置照片是否可以多次选择
     *
     * @param multiSelect flag
     */
    public FilePickerBuilder setMultiSelect(boolean multiSelect) {
        FilePickerConfig.getInstance().setMultiSelect(multiSelect);
        return this;
    }

    /**
     * Start the photo picker
     *
     * @param activity    activity launched this photo picker
     * @param requestCode request code
     */
    public void pickPhotos(Activity activity, int requestCode) {
        // pickPhotos and pickFiles differ only in the picker type value stored here.
        extras.putInt("EXTRA_PICKER_TYPE", 17);
        startPicker(activity, requestCode);
    }

    private void startPicker(Activity activity, int requestCode) {
        //Check whether write permission granted in android version larger than 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above without write permission, only a toast is shown and no activity
            // starts, so the caller never gets a result for requestCode.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                //提示需要写入权限
                Toast.makeText(activity, activity.getResources().getString(R.string.permission_filepicker_rationale), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The authority is the package name plus ".provider"; for example, com.demo.app gives
        // com.demo.app.provider.
        FilePickerConfig.getInstance().setAuthority(activity.getApplicationContext().getPackageName() + ".provider");

        Intent intent = new Intent(activity, FilepickerActivity.class);
        // Extras are copied into the intent at launch, so later builder calls do not reach a
        // picker already started.
        intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Set the theme of the activity
     *
     * @param theme theme
     */
    public FilePickerBuilder setTheme(int theme) {
        FilePickerConfig.getInstance().setTheme(theme);
        return this;
    }

    /**
     * Set whether camera button can be seen in the photo picker. The default state is false.<br/>设置照片选取器中是否可以看到“照相”按钮。默认状态是false。
     *
     * @param allow flag
     */
    public FilePickerBuilder setAllowCamera(boolean allow) {
        FilePickerConfig.getInstance().setAllowCamera(allow);
        return this;
    }

    /**
     * Add a file type to list
     *
     * @param type extension
     * @param exts extension list
     * @param icon icon resource
     */
    public FilePickerBuilder addFileType(String type, String[] exts, @DrawableRes int icon) {
        FilePickerConfig.getInstance().addFileType(new FileType(type, exts, icon));
        return this;
    }

    /**
     * Start the file picker
     *
     * @param activity    activity launched this photo picker
     * @param requestCode request code
     */
    public void pickFiles(Activity activity, int requestCode) {
        extras.putInt("EXTRA_PICKER_TYPE", 18);
        startPicker(activity, requestCode);
    }

    /** Whether the photo picker lists videos too. */
    public FilePickerBuilder enableVideoPicker(boolean enable) {
        extras.putBoolean("EXTRA_ENABLE_VIDEO", enable);
        return this;
    }

    /** Whether the photo picker lists GIF images. */
    public FilePickerBuilder showGifs(boolean show) {
        extras.putBoolean("EXTRA_SHOW_GIF", show);
        return this;
    }

    /**
     * Set whether hidden files can be seen in the file picker. The default state is true.
     * <br/>设置是否可以在文件选取器中看到隐藏文件。默认状态是true。
     *
     * @param show flag
     */
    public FilePickerBuilder setShowHidden(boolean show) {
        FilePickerConfig.getInstance().setShowHidden(show);
        return this;
    }
}
