package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.File;

public class FileUtility {

    public static boolean isFileExist(String fullFilename) {
        return new File(fullFilename).isFile();
    }

    public static boolean isDirectoryExist(String fullPath) {
        return new File(fullPath).isDirectory();
    }

    // The app's own folder on the external storage (a permission only before Android 4.4).
    public static String getExternalStoragePath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }
}
