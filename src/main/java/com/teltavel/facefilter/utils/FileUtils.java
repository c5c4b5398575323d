package com.teltavel.facefilter.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /**
     * The folder where the saved projects lie; made when missing.
     */
    public static File getProjectsDir(Context context) {
        File dir = new File(context.getFilesDir(), "Projects");
        dir.mkdirs();
        return dir;
    }

    /**
     * The paths of the files in dir, by name, at most limit of them (-1: no limit); null when the
     * folder cannot be listed.
     */
    public static List<String> listFiles(File dir, int limit) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            if (limit != -1 && paths.size() >= limit) {
                break;
            }
            paths.add(file.getPath());
        }
        return paths;
    }
}
