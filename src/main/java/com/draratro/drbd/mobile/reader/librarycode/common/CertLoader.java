/*
 * Copies the certificate file bundled in assets into a cert folder under the app's data directory,
 * replacing any copy already there.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.resources.DebugLogger;

public class CertLoader {
    private static final String LOG_TAG = "CertLoader";
    private static final String certDir = "/cert/";
    public final Context context;
    private static final String certFile = "ebooks.connect.com.crt";

    public CertLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns false after logging when the copy throws. FileNotFoundException is caught before the
     * broader IOException, so a missing asset or an unwritable file gets the path in its message.
     * The output stream is closed in finally either way, and success is logged only after that.
     */
    public boolean loadCert() {
        String dirPath = this.context.getApplicationInfo().dataDir + certDir;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String certPath = dirPath + certFile;
        File cert = new File(certPath);
        // An existing copy is deleted first, so each call rewrites the file from the asset.
        if (cert.exists()) {
            LogAdapter.verbose(LOG_TAG, certPath + " already exists.");
            cert.delete();
        }
        FileOutputStream fileOutputStream = null;
        try {
            cert.createNewFile();
            fileOutputStream = new FileOutputStream(cert);
            FileSystem.copy(this.context.getAssets().open(certFile), fileOutputStream);
        } catch (FileNotFoundException e) {
            LogAdapter.error(LOG_TAG, "File not found : " + certPath);
            return false;
        } catch (IOException e) {
            LogAdapter.error(LOG_TAG, "IO exception is happened");
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    LogAdapter.error(LOG_TAG, "IO exception occurred while closing stream");
                }
            }
        }
        DebugLogger.log("File created : ", certPath, LOG_TAG);
        return true;
    }
}
