package com.talsaro.sugrcube;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the existing, non-empty music files the cube can play, judged by their extension.
 */
public class SongFileFilter implements FileFilter {

    private static final String[] EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".flac", ".ogg", ".wma", ".ape"};

    @Override
    public boolean accept(File file) {
        if (file == null || !file.isFile() || file.length() <= 0) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
