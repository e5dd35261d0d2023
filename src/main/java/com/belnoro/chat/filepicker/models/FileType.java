package com.belnoro.chat.filepicker.models;

import java.util.Locale;

/** A kind of document the picker offers: a title, its file extensions and its icon. */
public class FileType {
    public final String title;
    public final String[] extensions;
    public final int drawable;

    public FileType(String title, String[] extensions, int drawable) {
        this.title = title;
        this.extensions = extensions;
        this.drawable = drawable;
    }

    /** Extensions are given with or without the dot ("pdf", ".mp3"). */
    public boolean matches(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            String bare = ext.startsWith(".") ? ext.substring(1) : ext;
            if (lower.endsWith("." + bare.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
