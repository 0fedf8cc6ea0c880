/*
 * Keeps recorded clips as timestamped .mp4 files in a temp folder under an app-named folder in the
 * public DCIM directory, and makes the output file for a merged video beside them. Temp clips are
 * returned as sorted absolute paths, so a merge follows recording order, and the folder is emptied
 * after a merge. appName is static state shared with the activity and must be set before any path
 * is built.
 */
package com.lorroria.one_touch_video;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class FilesManager {

    /**
     * Overwritten with the app name in MainActivity.onCreate; folder names use whatever value is
     * set when a path is built.
     */
    public static String appName = "MyApp";

    private static File getExternalFilesPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    private static File getExternalFilesPathForApp() {
        // Spaces are removed, so an app name "One Touch" gives the folder DCIM/OneTouch.
        return new File(getExternalFilesPath(), appName.replace(" ", ""));
    }

    private static File getExternalTempFilesPath() {
        // mkdir creates only this last level and its result is ignored;
        // createExternalTempVideoFile checks again and uses mkdirs when the parent is missing.
        File file = new File(getExternalFilesPathForApp(), "temp");
        if (file.exists()) {
            return file;
        }
        file.mkdir();
        return file;
    }

    private static File createExternalVideoFile() {
        File path = getExternalFilesPathForApp();
        // Returns null when the folder is missing and can't be created;
        // createExternalVideoFileAndGetPath turns that into "".
        if (!path.exists() && !path.mkdirs()) {
            return null;

        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(path.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
    }

    private static File[] getExternalTempFilesList() {
        File path = getExternalTempFilesPath();
        if (!path.exists()) {
            path.mkdir();
            // A folder just created holds no clips, so an empty array is returned without listing
            // it.
            return new File[]{};
        }
        File[] files = path.listFiles();
        // listFiles gives null on an I/O error, which is treated as no clips.
        return files == null ? new File[]{} : files;
    }


    static File createExternalTempVideoFile() {
        File path = getExternalTempFilesPath();
        if (!path.exists() && !path.mkdirs()) {
            return null;

        }
        // Milliseconds keep clips started within one second apart, and names sort by start time.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(path.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        try {
            // The empty file is made up front; a failed create is only logged and the File is
            // still returned.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    static String createExternalVideoFileAndGetPath() {
        File file = createExternalVideoFile();
        if (file != null) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // A file that can't be created yields "", the same as a missing folder.
                return "";
            }
        }

        return file == null ? "" : file.getAbsolutePath();
    }

    static List<String> getExternalTempFilesStringList() {
        File[] files = FilesManager.getExternalTempFilesList();
        List<String> list = new ArrayList<>();

        for (File f : files) {
            list.add(f.getAbsolutePath());
        }
        // The folder lists in no set order; the names give the recording order.
        Collections.sort(list);

        return list;
    }

    static void removeExternalTempFiles() {
        File path = getExternalTempFilesPath();
        if (!path.exists()) {
            path.mkdir();
            return;
        }

        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                // Delete results are ignored; a clip that stays would be listed again in the next
                // merge.
                file.delete();
            }
        }
    }

}
