/* Stand-in for the store's expansion-file downloader library, which no registry serves. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** The store delivers the file into the app's primary OBB dir. */
    public static String generateSaveFileName(Context context, String fileName) {
        return context.getObbDir() + File.separator + fileName;
    }
}
