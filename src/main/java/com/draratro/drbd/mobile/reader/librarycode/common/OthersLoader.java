/*
 * Copies each asset file handed to it by RecursiveLoader into device data storage, supplying the
 * log tag, the asset root "others" and the per-file copy.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OthersLoader extends RecursiveLoader {

    public OthersLoader(Context context) {
        super(context);
    }

    @Override
    public final String getLogTag() {
        return "OthersLoader";
    }

    @Override
    public final String getAssetRootDir() {
        return "others";
    }

    @Override
    public final boolean handleAssetFile(String path) {
        // The same relative path opens the asset and is appended to deviceDataDir2(), so the
        // output mirrors the asset layout; no parent directory is created here, so a missing one
        // makes FileOutputStream throw and the method return false.
        String outputPath = deviceDataDir2() + "/" + path;
        logVerbose("copy file  : " + path);

        boolean result = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(path);
            outputStream = new FileOutputStream(outputPath);
            byte[] buf = new byte[8192];
            int read = 0;
            // read returns -1 only at end of stream, so each pass writes just the bytes read, e.g.
            // a 10000-byte asset is written as 8192 then 1808 bytes.
            while ((read = inputStream.read(buf)) > -1) {
                outputStream.write(buf, 0, read);
            }
            result = true;
        } catch (IOException e) {
            logError("executeCopy() failed. " + "Exception: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return result;
    }
}
