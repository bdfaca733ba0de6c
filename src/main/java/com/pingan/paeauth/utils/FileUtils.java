/*
 * Small file helpers: one tells whether a path exists, the other copies an app asset into a file.
 */
package com.pingan.paeauth.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean fileIsExists(String path) {
        // True for a directory as well as a file.
        return new File(path).exists();
    }

    /**
     * Copies the asset to savePath/saveName; a missing asset is logged and nothing is copied.
     */
    public static void copy(Context context, String assetName, String savePath, String saveName) {
        File out = new File(savePath, saveName);
        // Both streams close when the block ends, whether it fails or not.
        try (InputStream in = context.getAssets().open(assetName); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.w("FileUtils", "cannot copy asset " + assetName + ": " + e);
            // Drops the target file after any failure, so no partial copy remains.
            out.delete();
        }
    }
}
