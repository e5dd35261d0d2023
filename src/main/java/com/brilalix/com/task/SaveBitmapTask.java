/*
 * Loads an image file named by name and extension from storage in the background and compresses it
 * through AppUtils. On the main thread it then hides the fragment's loading indicator. Finally it
 * shares the result through AppUtils.shareByChannel, with album passed as the channel argument.
 */
package com.brilalix.com.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.FileUtil;

public class SaveBitmapTask extends AsyncTask<Void, Void, Bitmap> {
    private Fragment fragment;
    private String name;
    private String extension;
    private String album;

    public SaveBitmapTask(Fragment fragment, String name, String extension, String album) {
        this.fragment = fragment;
        this.name = name;
        this.extension = extension;
        this.album = album;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = FileUtil.loadBitmapFromStorage(fragment.getContext(), this.name, this.extension);
        return AppUtils.getInstance().compressBitmap(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // The fragment may have been detached while the task ran; without this check getContext
        // could be null when sharing.
        if (!fragment.isAdded() || fragment.getContext() == null) {
            return;
        }
        if (fragment instanceof MbkFragment) {
            ((MbkFragment) fragment).hideWebLoading();
        } else if (fragment instanceof MbaFragment) {
            ((MbaFragment) fragment).hidePageLoading();
        }

        // The file name is rebuilt as name, a dot and extension, so "photo" and "png" give
        // "photo.png".
        AppUtils.getInstance().shareByChannel(fragment.getContext(), album, this.name + "." + this.extension, bitmap);
    }
}
