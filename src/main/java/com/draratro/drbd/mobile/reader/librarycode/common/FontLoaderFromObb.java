/*
 * Keeps the app's private fonts folder in step with the fonts folder of a mounted OBB. loadFont
 * first deletes installed files that no longer match any non-MD5 file in the OBB. It then copies
 * each font whose installed copy or stored MD5 is missing or differs, decrypting files whose names
 * contain ".enc" into the "enc" subfolder, and afterwards copies the MD5 files. Every copy is
 * written to a ".tmp" file and renamed into place, and an MD5 is skipped when its font failed.
 * After a successful copy pass, top-level files whose names contain one of three fixed names are
 * deleted.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;

import com.draratro.drbd.java.crypto.AES;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copies the font files of a mounted OBB into the app's fonts folder, decrypting encrypted ones.
 */
public class FontLoaderFromObb {

    private static final String logTag = FontLoaderFromObb.class.getSimpleName();

    private Context context;
    private String obbMountPath;
    private String fontsFolderName;
    private String installedFontsDir;
    private String fontInstallDir;
    private String encFontDir;

    public FontLoaderFromObb(Context context, String obbMountPath) {
        this.context = context;
        this.obbMountPath = obbMountPath;

        this.fontsFolderName = "fonts";
        this.installedFontsDir = this.context.getApplicationInfo().dataDir + "/" + fontsFolderName;
        // Both fields hold the same path: installedFontsDir is the tree scanned for removal, while
        // fontInstallDir is where unencrypted fonts and their MD5 files are written.
        this.fontInstallDir = installedFontsDir;
        this.encFontDir = installedFontsDir + "/enc";

    }

    /**
     * Returns only the copy pass's result. A failed removal pass is logged and copying still runs,
     * and the fixed-name cleanup runs only when copyFontObbs returned true.
     */
    public boolean loadFont() {
        LogAdapter.verbose(logTag, "Remove deleted Font");
        if (!removeDeletedFonts()) {
            LogAdapter.error(logTag, "removeDeletedFonts() failed");
        }

        LogAdapter.verbose(logTag, "loading Font data()");

        boolean ret = copyFontObbs();
        if (ret) {
            this.removeEncFontAssets(this.context);
        }
        return ret;
    }

    /**
     * Walks the tree depth first and returns the full paths of regular files only, leaving out
     * directories. A missing or unlistable path yields an empty list rather than null.
     */
    private ArrayList<String> listFiles(String path) {
        ArrayList<String> list = new ArrayList<String>();
        File f = new File(path);
        final File[] files = f.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    final ArrayList<String> tmp = listFiles(file.getPath());
                    if (tmp != null) {
                        list.addAll(tmp);
                    }
                } else {
                    list.add(file.getPath());
                }
            }
        }
        return list;
    }

    /**
     * Mutates installedFonts in place and returns that same list. For example, OBB entry
     * "a.ttf.enc" strikes ".../fonts/enc/a.ttf" and ".../fonts/enc/a.ttf.md5" from the list.
     * Whatever is left, including stray ".tmp" files, is due for deletion.
     */
    private ArrayList<String> extractFilesShouldBeRemoved(ArrayList<String> installedFonts,
            ArrayList<String> assetFonts) {

        for (String assetFont : assetFonts) {
            installedFonts.remove(getInstallDstPath(assetFont));
            // the MD5 of a font that is still in the obb is kept as well
            installedFonts.remove(getInstallDstPath(assetFont) + ".md5");
        }
        return installedFonts;
    }

    /**
     * Stops at the first failed delete and returns false, so any later files in the list stay on
     * disk until the next run.
     */
    private boolean executeRemove(ArrayList<String> removeFiles) {
        for (String removeFile : removeFiles) {
            if (!new File(removeFile).delete()) {
                LogAdapter.error(logTag, "delete file failed : " + removeFile);
                return false;
            }
            LogAdapter.verbose(logTag, "delete file : " + removeFile);
        }
        return true;
    }

    /**
     * Returns bare file names without their directory, and only from the top level of the OBB's
     * fonts folder. Returns null if that folder cannot be listed.
     */
    private String[] getObbFiles() {
        String path = obbMountPath + File.separator + fontsFolderName;
        return new File(path).list();
    }

    /**
     * With nothing installed, returns true without touching the OBB. Only non-MD5 OBB names are
     * matched, because extractFilesShouldBeRemoved derives each MD5 path from its font name.
     */
    private boolean removeDeletedFonts() {

        boolean result = true;
        ArrayList<String> installedFiles = listFiles(installedFontsDir);
        if (installedFiles.isEmpty()) {
            LogAdapter.verbose(logTag, "nothing installed yet");
            return result;
        }

        String[] obbFiles = getObbFiles();

        if (obbFiles == null) {
            LogAdapter.error(logTag, "failed to get files in obb");
            return false;
        }

        ArrayList<String> obbMD5s = new ArrayList<String>();
        ArrayList<String> obbOthers = new ArrayList<String>();
        distinguishMD5(obbFiles, obbMD5s, obbOthers);

        ArrayList<String> removeFiles = extractFilesShouldBeRemoved(installedFiles, obbOthers);
        if (!executeRemove(removeFiles)) {
            LogAdapter.error(logTag, "executeRemove() failed");
            result = false;
        }
        return result;
    }

    /**
     * Looks only at the top level of the fonts folder, not the "enc" subfolder. Matching is by
     * substring, so "dnp2c.ttf.md5" or "dnp2c.ttf.tmp" there is deleted too, and failures are only
     * logged.
     */
    private void removeEncFontAssets(Context context) {
		String fontFolder = context.getApplicationInfo().dataDir + "/fonts/";
		File fntFolder = new File(fontFolder);
		if (fntFolder.exists()) {
			String[] fileArray = fntFolder.list();
			String[] encFontFile = { "dnp2c.ttf", "dnp2d.ttf", "shuei-uni-for-sony-m.ttf" };

			for (String file : fileArray) {
				for (String encfile : encFontFile) {
					if (file.indexOf(encfile) > -1) {
						File deleteFile = new File(fontFolder + file);
						if (deleteFile.delete()) {
							LogAdapter.verbose(logTag, "Deleted file : " + fontFolder + file);
						} else {
							LogAdapter.verbose(logTag, "Failed deleting file : " + fontFolder + file);
						}
					}
				}
			}
		}
	}

    /**
     * If the old file could not be deleted, createNewFile returns false and so does this method.
     * An IOException also yields false, so true means a fresh, empty file now exists.
     */
    private boolean prepareFile(File file) {
        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                LogAdapter.verbose(logTag, "File could not be deleted: " + file.toString());
            }
        }
        boolean result = false;
        try {
            if (!file.createNewFile()) {
                LogAdapter.error(logTag, "could not create new file: " + file.toString());
            } else {
                result = true;
            }
        } catch (IOException ioe) {
            LogAdapter.error(logTag, "createNewFile() failed. Exception: " + ioe.toString());
        }
        return result;
    }

    /**
     * The bits are OR-ed into the current mode, so they are only ever added. Encrypted sources get
     * owner and group read (0440), while plain fonts and MD5 files also get world read (0444).
     */
    private void setFileMode(File file, boolean isEncrypted) {
        int fileMode = 0;
        if (isEncrypted) {
            fileMode = 0440;
        } else {
            fileMode = 0444;
        }
        addFileMode(file.getPath(), fileMode);
    }

    private boolean renameFile(File srcFile, String destFilePath) {
        boolean result = false;
        try {
            result = srcFile.renameTo(new File(destFilePath));
        } catch (Exception ex) {
            // NOP
        }
        return result;
    }

    /**
     * Reads from <mount>/fonts/<name>. When isObbFileEncrypted is true, the stream is wrapped in
     * an AES decrypting stream under FONT_ASSET_KEY, so the written file holds plaintext. Any
     * exception turns into false, and both streams are closed in finally.
     */
    private boolean executeCopy(String obbFileName, File destFile) {
        boolean result = true;

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(obbMountPath + File.separator + fontsFolderName
                    + File.separator + obbFileName));
            if (isObbFileEncrypted(obbFileName)) {
                inputStream = AES.getDecryptedStream(WebApiConstants.Keys.FONT_ASSET_KEY, inputStream);
            }
            outputStream = new FileOutputStream(destFile);
            byte[] buf = new byte[8192];
            int bytesRead;
            // Copies in chunks of up to 8192 bytes until read returns -1, writing only bytesRead
            // bytes of each chunk.
            while ((bytesRead = inputStream.read(buf)) > -1) {
                outputStream.write(buf, 0, bytesRead);
            }
        } catch (IOException ioe) {
            result = false;
            LogAdapter.error(logTag, "executeCopy() failed. Exception: " + ioe.toString());
        } catch (Exception ex) {
            result = false;
            LogAdapter.error(logTag, "executeCopy() failed. Exception: " + ex.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    // NOP
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    // NOP
                }
            }
        }
        return result;
    }

    /**
     * The copy goes to "<dest>.tmp" and is renamed, so an interrupted copy never replaces the
     * installed file. A failed copy or rename returns false here and leaves the .tmp file
     * behind.
     */
    private boolean copyObbFile(String obbFileName, String destFilePath) {
        File tmpFile = new File(destFilePath + ".tmp");
        boolean result = true;
        if (!prepareFile(tmpFile)) {
            LogAdapter.error(logTag, "prepareFile failed: " + tmpFile.getPath());
            result = false;
        } else {
            // The mode is applied to the empty ".tmp" file before any data is written, so the file
            // that gets renamed into place already carries it.
            setFileMode(tmpFile, isObbFileEncrypted(obbFileName));
            boolean copied = executeCopy(obbFileName, tmpFile);
			if (copied) {
			    if (!renameFile(tmpFile, destFilePath)) {
                    LogAdapter.error(logTag, "renameFile() failed. from: " + tmpFile.toString() + " to: " + destFilePath);
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Joins all lines with their line breaks dropped, so "abc\n" and "abc" read the same. On an
     * IOException it returns whatever was read before the error.
     */
    private String readMD5(InputStream iStream) {
        String value = "";
        BufferedReader bReader = null;
        try {
            bReader = new BufferedReader(new InputStreamReader(iStream));
            String buf;
            while ((buf = bReader.readLine()) != null) {
                value += buf;
            }
        } catch (IOException ioe) {
            LogAdapter.error(logTag, "readMD5() Exception: " + ioe.toString());
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException ioe) {
                    // NOP
                }
            }
        }
        return value;
    }

    /**
     * A missing file raises FileNotFoundException, which is an IOException, so the result is an
     * empty string rather than an exception.
     */
    private String readMD5_fromExist(String md5FilePath) {
        String value = "";
        InputStream iStream = null;
        try {
            iStream = new FileInputStream(md5FilePath);
            value = readMD5(iStream);
        } catch (IOException ioe) {
            LogAdapter.error(logTag, "readMD5() Exception: " + ioe.toString());
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException ioe) {
                    // NOP
                }
            }
        }
        return value;
    }

    private String readMD5_fromObb(String md5FileName) {
        String value = "";
        InputStream iStream = null;
        try {
            iStream = new BufferedInputStream(new FileInputStream(obbMountPath + File.separator + fontsFolderName
                    + File.separator + md5FileName));
            value = readMD5(iStream);
        } catch (IOException ioe) {
            LogAdapter.error(logTag, "readMD5() Exception: " + ioe.toString());
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException ioe) {
                    // NOP
                }
            }
        }
        return value;
    }

    /**
     * Compares plain string contents. A read failure on either side yields an empty string, which
     * is compared like any other value.
     */
    private boolean isMD5Match(String existMD5FilePath, String obbMD5FileName) {
        String existMD5 = readMD5_fromExist(existMD5FilePath);
        String newMD5 = readMD5_fromObb(obbMD5FileName);

        boolean isSame = existMD5.equals(newMD5);
        if (!isSame) {
            LogAdapter.verbose(logTag, "MD5 not match");
            LogAdapter.verbose(logTag, "exist MD5: " + existMD5);
            LogAdapter.verbose(logTag, "new MD5:   " + newMD5);
        }
        return isSame;
    }

    /**
     * Copying is skipped only when the installed file exists, its ".md5" beside it exists, and
     * that MD5 equals the OBB's "<obbFileName>.md5". Any failed check forces a copy.
     */
    private boolean isNeedToUpdate(String dstFilePath, String obbFileName) {
        
        if (!new File(dstFilePath).exists()) {
            LogAdapter.verbose(logTag, "file not exsists : " + dstFilePath);
            return true;
        }

        String existMD5FilePath = dstFilePath + ".md5";
        if (!new File(existMD5FilePath).exists()) {
            LogAdapter.verbose(logTag, "md5 not exsists : " + existMD5FilePath);
            return true;
        }

        String assetMD5FileName = obbFileName + ".md5";
        if (!isMD5Match(existMD5FilePath, assetMD5FileName)) {
            LogAdapter.verbose(logTag, "md5 not match");
            return true;
        }

        return false;
    }

    private String getInstallDstPath(String obbFileName) {
        // ".enc" is stripped from the name; MD5 files keep their ".md5" extension
        
        int encIndex = obbFileName.lastIndexOf(".enc");
        // Examples: "a.ttf" goes to fonts/a.ttf and "a.ttf.md5" to fonts/a.ttf.md5. "a.ttf.enc"
        // goes to fonts/enc/a.ttf, and "a.ttf.enc.md5" to fonts/enc/a.ttf.md5.
        if (encIndex == -1) {
            return this.fontInstallDir + "/" + obbFileName;
        } else {
            if (isMD5File(obbFileName)) {
                return this.encFontDir + "/" + obbFileName.substring(0, encIndex) + ".md5";
            }
            else {
                return this.encFontDir + "/" + obbFileName.substring(0, encIndex);
            }
        }
    }

    /**
     * "a.ttf.enc" is encrypted, while "a.ttf.enc.md5" is not, because MD5 files are always copied
     * as plain text.
     */
    private boolean isObbFileEncrypted(String obbFileName) {
        return ( !isMD5File(obbFileName) && obbFileName.lastIndexOf(".enc") != -1 );
    }

    /**
     * A skip counts as success. Only a failed copyObbFile returns false, and in that case the
     * previously installed file is left in place.
     */
    private boolean copyOneObb(String obbFileName) {
        boolean result = true;
        String destinationFilePath = getInstallDstPath(obbFileName);

        if (!isNeedToUpdate(destinationFilePath, obbFileName)) {
            LogAdapter.verbose(logTag, "file no need to update. skip : " + obbFileName);
            result = true;
        }
        else {
            boolean copied = copyObbFile(obbFileName, destinationFilePath);
            if (!copied) {
                LogAdapter.verbose(logTag, "copyObbFile() failed. src: " + obbFileName + " dest: "
                        + destinationFilePath);
                result = false;
            }
            else {
                LogAdapter.verbose(logTag, "copyied " + obbFileName + " to " + destinationFilePath);
            }
        }
        return result;
    }

    /**
     * Unlike copyOneObb, this never compares contents: every MD5 passed in is copied, as plain
     * text with mode 0444.
     */
    private boolean copyMD5File(String obbFileName) {
        String destinationFilePath = getInstallDstPath(obbFileName);
        boolean copied = copyObbFile(obbFileName, destinationFilePath);
        boolean result;
        if (!copied) {
            LogAdapter.verbose(logTag, "copyMD5File() failed. src: " + obbFileName + " dest: "
                    + destinationFilePath);
            result = false;
        }
        else {
            LogAdapter.verbose(logTag, "copyied " + obbFileName + " to " + destinationFilePath);
            result = true;
        }
        return result;
    }

    /**
     * mkdir creates only the last path component, so the parent must already exist.
     */
    private boolean createDirectoryIfNotExists(String folderPath) {
        boolean result = true;

        File folder = new File(folderPath);

        if (!folder.exists()) {
            if (!folder.mkdir()) {
                LogAdapter.error(logTag, "mkdir() failed : " + folderPath);
                result = false;
            }
        }
        return result;
    }

    /**
     * Takes the substring from the last dot, so "a.ttf.md5" gives ".md5" and "a.ttf.enc" gives
     * ".enc".
     */
    private String getFileExtention(String filename) {
        return filename.substring(filename.lastIndexOf("."));
    }

    private boolean isMD5File(String filename) {
        return getFileExtention(filename).equals(".md5");
    }

    private void distinguishMD5(ArrayList<String> src, ArrayList<String> md5, ArrayList<String> others) {
        String[] array = new String[src.size()];
        distinguishMD5(src.toArray(array), md5, others);
    }

    /**
     * A null array adds nothing. Each name goes into exactly one of the two lists.
     */
    private void distinguishMD5(String[] src, ArrayList<String> md5, ArrayList<String> others) {
        if (src != null) {
            for (String fileName : src) {
                if (isMD5File(fileName)) {
                    md5.add(fileName);
                }
                else {
                    others.add(fileName);
                }
            }
        }
    }

    private boolean copyFontObbs() {
        boolean result = false;
        LogAdapter.verbose(logTag, "copyFontObbs ");

        // The short-circuit order matters: fontInstallDir must exist before mkdir can create
        // encFontDir inside it.
        if (!createDirectoryIfNotExists(fontInstallDir) ||
        !createDirectoryIfNotExists(encFontDir)) {
            return result;
        }
        // Adds read and execute bits for owner, group and others on the fonts folder itself.
        addFileMode(fontInstallDir, 0555);

        String[] obbFiles = getObbFiles();

        if (obbFiles == null) {
            LogAdapter.error(logTag, "failed to get files in obb");
            return result;
        }

        ArrayList<String> obbMD5s = new ArrayList<String>();
        ArrayList<String> obbOthers = new ArrayList<String>();
        distinguishMD5(obbFiles, obbMD5s, obbOthers);

        // Fonts are copied before the MD5 files, so a new MD5 is written only after its font copy
        // has succeeded.
        ArrayList<String> failedMD5s = new ArrayList<String>();
        // When a font copy fails, its MD5 name is recorded and skipped below. The installed ".md5"
        // then still describes the old font, so the next run sees a mismatch and retries the copy.
        for (String obbFileName : obbOthers) {
            if (!copyOneObb(obbFileName)) {
                LogAdapter.error(logTag, "Copy obb failed:" + obbFileName);
                failedMD5s.add(obbFileName + ".md5");
            }
        }
        for (String md5FileName : obbMD5s) {
            if (failedMD5s.contains(md5FileName)) {
                continue;
            }
            if (!copyMD5File(md5FileName)) {
                LogAdapter.error(logTag, "Copy MD5 failed:" + md5FileName);
            }
        }
        // Once the directories exist and the OBB can be listed, the result is true even if single
        // fonts or MD5 files failed; those failures are only logged.
        return true;
    }

    /**
     * Reads the current mode through the native bridge and writes back the old mode OR-ed with the
     * new bits, returning the native set call's result.
     */
    private int addFileMode(String path, int mode) {
        int oldMode = ReaderServiceBridge.nativeGetFileMode(path);
        return ReaderServiceBridge.nativeSetFileMode(path, oldMode | mode);
    }
}
