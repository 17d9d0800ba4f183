package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;

import app.resources.DebugLogger;

import com.draratro.drbd.java.crypto.AES;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Loads font data from assets dir to data dir
 */
public class FontLoader {
	/**
	 * Root of installed fonts under the app data dir; removeDeletedFonts lists everything below
	 * it, including the enc subdirectory.
	 */
	public final String fontsDir; //font root dir

	public final String installDir; //font install dir
	public final String encDir; //enc font install dir
    private static final String ENC_EXTENTION = ".enc";
    public final Context appContext;

	public FontLoader(Context context) {
		appContext = context;
		
		StringBuilder fontsRootDir = new StringBuilder();
		fontsRootDir.append(appContext.getApplicationInfo().dataDir);
		fontsRootDir.append("/fonts");

		fontsDir = fontsRootDir.toString();
		// Fonts are installed directly into the root, so installDir and fontsDir are the same
		// path.
		installDir = fontsDir;
		
		StringBuilder encFontsDir = new StringBuilder();
		encFontsDir.append(installDir);
		encFontsDir.append("/enc");
		encDir = encFontsDir.toString();
	}

	
	/**
	 * ORs the extra bits into the current mode, so bits already set are kept and none are cleared.
	 */
	private int addFileMode(String path, int add) {
		int oldMode;
		int newMode;
		
		// get current mode
		oldMode = ReaderServiceBridge.nativeGetFileMode(path);
		newMode = oldMode | add;
		
		// set new mode and return
		return ReaderServiceBridge.nativeSetFileMode(path, newMode);
	}
	
	
	/**
	 * Copies into "<dest>.tmp" first and renames only after a full copy, so a failed copy never
	 * leaves a partial file at destPath.
	 */
	private boolean copyAssetFile(String srcName, String destPath) {
		File tempFile = new File(destPath + ".tmp");

		if(!prepareFile(tempFile)) {
			LogAdapter.error("FontLoader",
					"prepareFile failed: " + tempFile.getPath());
			return false;
		}

		// Mode is set on the empty temp file before writing; the rename keeps it.
		setFileMode(tempFile, isAssetFileEncrypted(srcName));
		
        if (executeCopy(srcName, tempFile)) {
            if (!renameFile(tempFile, destPath)) {
                // copy success, but failed to rename to dest path
                LogAdapter.error("FontLoader", "renameFile() failed." + " from: "
                        + tempFile.toString() + " to: " + destPath);
                return false;
            }
        } else {
            return false;
        }

		// A failed prepareFile, executeCopy or renameFile reports false.
		return true;
	}
	
	
	/**
	 * Function to move all files in assets/fonts dir to data dir
	 * If the install dir could not be created or the asset files could not be listed, returns false.
	 * @return if success true has returned, else false has returned.
	 */
	private boolean copyFontAssets() {
        LogAdapter.verbose("FontLoader", "copyFontAssets ");
        
        // mkdir creates one level only, so the app data dir must already exist.
        if (!createDirectoryIfNotExists(installDir)) {
            // could not create dir
            return false;
        }
        
		// set file mode r-xr-xr-x (0555)
		addFileMode(installDir, 0555);

		// enc dir is removed by removeDeletedFonts, so create it again before copying
		if (createDirectoryIfNotExists(encDir)) {
			addFileMode(encDir, 0555);
		}
		
		String[] fileNames = getAssetFiles();
		if (fileNames == null) {
			LogAdapter.error("FontLoader", "failed to get files in asset");
			return false;
		}

		// sort asset fils to copy
		ArrayList<String> listMD5 = new ArrayList<String>();
		ArrayList<String> listNormal = new ArrayList<String>();
		// Splits the asset names so all data files are copied before any .md5 file.
		distinguishMD5(fileNames, listMD5, listNormal);
		
		// copy; the MD5 of a font whose copy failed is not installed, so the font is copied again
		// on the next load
		ArrayList<String> failedMD5s = new ArrayList<String>();
		for(String srcFile : listNormal) {
			if (!copyOneAsset(srcFile)) {
				LogAdapter.error("FontLoader", "Copy asset failed:" + srcFile);
				failedMD5s.add(srcFile + ".md5");
			}
		}

		// copy
		for(String srcFile : listMD5) {
			if (failedMD5s.contains(srcFile)) {
				continue;
			}
			if (!copyMD5File(srcFile)) {
				LogAdapter.error("FontLoader", "Copy MD5 failed:" + srcFile);
			}
		}

		return true;
	}

	/**
	 * copy specified MD5 file
	 *
	 * @param srcFile source asset file name
	 * @return true on success
	 */
	private boolean copyMD5File(String srcFile) {
		String destPath = getInstallDstPath(srcFile);

		if (copyAssetFile(srcFile, destPath) == false) {
			LogAdapter.verbose("FontLoader", "copyMD5File() failed. src: " +
					srcFile + " dest: " + destPath);
			return false;
		} else {
			// print debug log
			LogAdapter.verbose("FontLoader", "copyied " + srcFile + " to " + destPath);
			return true;
		}
	}




	/**
	 * copy specified asset file if needed
	 * 
	 * @param srcFile source asset file name
	 * @return true on success
	 */
	private boolean copyOneAsset(String srcFile) {
		String destPath = getInstallDstPath(srcFile);

		if (isNeedToUpdate(destPath, srcFile) == false) {
			// print debug log
			DebugLogger.verbose("file no need to update. skip : ", srcFile, "FontLoader");
			return true;
		}

		if (copyAssetFile(srcFile, destPath) == false) {
			LogAdapter.verbose("FontLoader", "copyAssetFile() failed. src: " +
					srcFile + " dest: " + destPath);
			return false;
		} else {
			// print debug log
			LogAdapter.verbose("FontLoader", "copyied " + srcFile + " to " + destPath);
			return true;
		}
	}
	
	
	private boolean createDirectoryIfNotExists(String dirPath) {
		boolean bResult = true;
        
	    // make sure there is no installdir dir
        File installDirFile = new File(dirPath);
        if (!installDirFile.exists()) {
    		// create directory
            bResult = installDirFile.mkdir();
            if (! bResult) {
            	LogAdapter.error("FontLoader", "mkdir() failed : " + dirPath);
            }
        }
        
        return bResult;
	}
	
	
    /**
     * Deletes recursively; failures on inner files are ignored, and the result is only whether
     * path itself was deleted.
     */
    private boolean deleteDirectory(File path) {
        if(path.exists() ) {
          File[] files = path.listFiles();
          if (files != null) {
              for(int i=0; i<files.length; i++) {
                 if(files[i].isDirectory()) {
                     deleteDirectory(files[i]);
                 }
                 else {
                     files[i].delete();
                 }
              }
          }
        }
        
        return (path.delete());
	}
	

	private void distinguishMD5(ArrayList<String> allList, ArrayList<String> listMD5, ArrayList<String> listNormal) {
		String[] tmp = allList.toArray(new String[allList.size()]);
		distinguishMD5(tmp, listMD5, listNormal);
	}
	
	
	/**
	 * Executes copy process
	 * 
	 * @param sourceFileName
	 *            Source asset file name
	 * @param targetFile
	 *            target file instance
	 * @return true if the copy succeeded
	 */
	private boolean executeCopy(String sourceFileName, File targetFile) {
		// Streams in 8 KB chunks, so large fonts are never held in memory whole.
		byte[] buf = new byte[8192];
		int read = 0;
		boolean isOk = false;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;

		try {
			inputStream = appContext.getAssets().open(
					"fonts/" + sourceFileName);

			if (isAssetFileEncrypted(sourceFileName)) {
                // Only ".enc" assets that are not .md5 files are decrypted; the plain text is
                // written to disk.
                inputStream = AES.getDecryptedStream(WebApiConstants.Keys.FONT_ASSET_KEY, inputStream);
			}

			outputStream = new FileOutputStream(targetFile);
			while ((read = inputStream.read(buf)) > -1) {
                outputStream.write(buf, 0, read);
            }

            isOk = true;
        } catch (IOException e) {
            LogAdapter.error("FontLoader", "executeCopy() failed. " + "Exception: " + e.toString());
        } catch (Exception e) {
            LogAdapter.error("FontLoader", "executeCopy() failed. " + "Exception: " + e.toString());
        } finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return isOk;
	}
	
	
	/**
	 * removes specified files path
	 * @return false if a file could not be deleted
	 */
	private boolean executeRemove(ArrayList<String> removeList) {
		boolean bRes = true;
		
		for(String path : removeList) {
			File file = new File(path);
			if (! file.delete()) {
				bRes = false;
				LogAdapter.error("FontLoader","delete file failed : " + path);
				break;
			}

			// print debug log
			DebugLogger.verbose("delete file : ", path, "FontLoader");
		}
		
		return bRes;
	}
	
	
	/**
	 * Modifies and returns loadedList: what remains are installed files that no current asset maps
	 * to, along with the .md5 beside each.
	 */
	private ArrayList<String> extractFilesShouldBeRemoved(ArrayList<String> loadedList, ArrayList<String> deployedList) {
		for(String file : deployedList) {
			// convert to absolute path
			String absPath = getInstallDstPath(file);
			
			// remove from list
			loadedList.remove(absPath);
			loadedList.remove(absPath + ".md5");
		}
		
		return loadedList;
	}
	
	
	/**
	 * Function to get String array of files list in asset dir. assets/fonts
	 * Returns null when IOException is occurred.
	 * @return If error has occured, null is set.
	 */
	private String[] getAssetFiles() {
		String[] fileNames = null;
	    
        try {
        	fileNames = appContext.getAssets().list("fonts");
        } catch (IOException e) {
            LogAdapter.error("FontLoader", "Exception " + e.toString());
        }

        return fileNames;
	}
	

	/**
	 * Gets extention of specified file name from string 
	 * 
	 * @param fileName File name
	 * @return Extention
	 */
	private String getFileExtention(String fileName) {
		int index = fileName.lastIndexOf('.');
		return fileName.substring(index);
	}
	
	
	/**
	 * Decides and returns install path for specified file
	 * 
	 * @param srcFileName Source asset file name
	 * @return Absolute Destination path
	 */
	private String getInstallDstPath(String srcFileName) {
	    // Example: "a.ttf.enc" goes to encDir/a.ttf, "a.ttf.enc.md5" to encDir/a.ttf.md5, and
	    // "b.ttf" to installDir/b.ttf.
	    String destinationPath;
	    
	    int index = srcFileName.lastIndexOf(ENC_EXTENTION);

	    if (index == -1) {
	    	// ".enc" not found
	    	destinationPath = installDir + "/" + srcFileName;
	    } else if (isMD5File(srcFileName)) {
	    	// MD5
	    	destinationPath = encDir + "/" + srcFileName.substring(0, index) + ".md5";
	    } else {
	    	// binary file
	    	destinationPath = encDir + "/" + srcFileName.substring(0, index);
	    }
	    
	    return destinationPath;
	}

	
	/**
	 * Indicates if the specified asset file is encrypted
	 * 
	 * @param fileName File name
	 * @return True or false
	 */
	private boolean isAssetFileEncrypted(String fileName) {
	    if (isMD5File(fileName) == false) {
	    	int index = fileName.lastIndexOf(ENC_EXTENTION);
	    	return (index != -1);
	    }
	    
	    return false;
	}
	
	
	private boolean isMD5File(String fileName) {
		String ext = getFileExtention(fileName);
		return (ext.equals(".md5"));
	}
	
	
	/**
	 * If either file cannot be read its value is "", so a read failure shows up as a mismatch and
	 * the file is copied again.
	 */
	private boolean isMD5Match(String existFile, String assetFile) {
        // compare MD5
        String existMD5 = readMD5_fromExist(existFile);
        String newMD5 = readMD5_fromAsset(assetFile);
        boolean bMatch = existMD5.equals(newMD5);

        if (! bMatch) {
        	LogAdapter.verbose("FontLoader", "MD5 not match");
        	LogAdapter.verbose("FontLoader", "exist MD5: " + existMD5);
            DebugLogger.verbose("new MD5:   ", newMD5, "FontLoader");
        }
        
        return bMatch;
	}

	
	/**
	 * Checks if there is an update for specified asset file
	 * 
	 * @param existFile Installed file path
	 * @param assetFile Source asset file name
	 * @return True or false
	 */
	private boolean isNeedToUpdate(String existFile, String assetFile) {
        // check exist file
        if (new File(existFile).exists() == false) {
        	// file not exist. need to copy
        	DebugLogger.verbose("file not exsists : ", existFile, "FontLoader");
        	return true;
        }
        
        // check exist md5
        existFile = existFile + ".md5";
        if (new File(existFile).exists() == false) {
        	// md5 file not exist. need to copy
        	DebugLogger.verbose("md5 not exsists : ", existFile, "FontLoader");
        	return true;
        }
        
        // check md5
        assetFile = assetFile + ".md5";
        if (! isMD5Match(existFile, assetFile)) {
        	LogAdapter.verbose("FontLoader", "md5 not match");
        	return true;
        }
   
		// error not detected. does not need to update
		return false;
	}

	
	/**
	 * Gets list of files in specified path
	 * 
	 * @param path
	 *            Path to list
	 * @return File list
	 */
    private ArrayList<String> listFiles(String path) {
        ArrayList<String> result = new ArrayList<String>();
        File targetDir = new File(path);
        
        File[] files = targetDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    ArrayList<String> list = listFiles(file.getPath());
                    if (list != null) {
                    	result.addAll(list);
                    }
                } else {
                    result.add(file.getPath());
                }
            }
        }
        
        return result;
    }
	
	
	/**
	 * A failed delete is only logged; createNewFile then returns false on the existing file and
	 * the method fails.
	 */
	private boolean prepareFile(File file) {
	    
	    // try to delete if there is existing file
	    if (file.exists() && !file.delete()) {
	    	LogAdapter.verbose("FontLoader", "File could not be deleted: " + file.toString());
	    }

	    // try to create new one
	    try {
            if (! file.createNewFile()) {
                LogAdapter.error("FontLoader", "could not create new file: " + file.toString());
                return false;
            }
        } catch (IOException e) {
            LogAdapter.error("FontLoader", "createNewFile() failed. Exception: " + e.toString());
            return false;
        }
        
	    return true;
	}
	
	
	/**
	 * Joins all lines with no separator, so line breaks in the checksum file are not part of the
	 * compared value.
	 */
	private String readMD5(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
        } catch (IOException e) {
        	LogAdapter.error("FontLoader", "readMD5() Exception: " + e.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    
        return sb.toString();
	}
	
	
	private String readMD5_fromAsset(String fileName) {
        InputStream is = null;
        String result = "";

        try {
            is = appContext.getAssets().open("fonts/" + fileName);
            // read md5
            result = readMD5(is);
        } catch (IOException e) {
        	LogAdapter.error("FontLoader", "readMD5() Exception: " + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    
        return result;
	}
	
	
	private String readMD5_fromExist(String filePath) {
        FileInputStream is = null;
        String result = "";

        try {
            is = new FileInputStream(filePath);
            result = readMD5(is);
        } catch (IOException e) {
        	LogAdapter.error("FontLoader", "readMD5() Exception: " + e.toString());
        } finally {
            if (is != null) {
                try {
				    is.close();
				} catch (IOException e) {
				}
            }
        }
    
        return result;
	}
	
	
	/**
	 * remove fonts which is not in assets anymore
	 *
	 */
	private boolean removeDeletedFonts() {
		ArrayList<String> loadedList;
		
		// get list of installed files
		loadedList = listFiles(fontsDir);
		if (loadedList.isEmpty()) {
			// nothing installed yet
			LogAdapter.verbose("FontLoader", "nothing installed yet");
			return true;
		}
		
		// get list of files in assets
		String[] fileNames = getAssetFiles();
		if (fileNames == null) {
			LogAdapter.error("FontLoader", "failed to get files in asset");
			return false;
		}
		
		// sort asset fils to copy
		ArrayList<String> listMD5 = new ArrayList<String>();
		ArrayList<String> listNormal = new ArrayList<String>();
		distinguishMD5(fileNames, listMD5, listNormal);
		
    	// remove files
    	if (! executeRemove(extractFilesShouldBeRemoved(loadedList, listNormal))) {
    		LogAdapter.error("FontLoader", "executeRemove() failed");
			return false;
    	}
    
    	// remove enc dir instance
		File filEncDir = new File(encDir);
    	deleteDirectory(filEncDir);
		
		// complete
		return true;
	}


    /**
     * Deletes any file in the fonts root whose name contains one of these names, whether it
     * matches exactly or not. Runs only after a successful install.
     */
    private void removeEncFontAssets(Context context) {
        //Removes the listed font files from the fonts dir.
        String fontsDir = context.getApplicationInfo().dataDir + "/fonts/";
        File dir = new File(fontsDir);
        if (dir.exists()) {
            String[] deleteTargets = new String[] {"dnp2c.ttf", "dnp2d.ttf", "shuei-uni-for-sony-m.ttf"};
            String[] fontFiles = dir.list();
            // dir.list() may return null on an I/O error, which would throw here.
            for (String fileName : fontFiles) {
                //Checks if the file matches a font to delete.
                for (int targetIndex = 0; targetIndex < deleteTargets.length; targetIndex++) {
                    if (fileName.indexOf(deleteTargets[targetIndex]) > -1) {
                        //Delete the matching file.
                        if (new File(fontsDir + fileName).delete()) {
                            LogAdapter.verbose("FontLoader", "Deleted file : " + fontsDir + fileName);
                        } else {
                            LogAdapter.verbose("FontLoader", "Failed deleting file : " + fontsDir + fileName);
                        }
                    }
                }
            }
        }
    }
	
	
	/**
	 * renameTo returns false rather than throwing on most failures; the catch also covers runtime
	 * errors.
	 */
	private boolean renameFile(File tempFile, String destPath) {
        try {
            return tempFile.renameTo(new File(destPath));
        } catch (Exception e) {
            return false;
        }
	}
	

	/**
	 * Encrypted assets get no "other" read bit (0440); all other assets are readable by all
	 * (0444).
	 */
	private void setFileMode(File file, boolean isEncrypted) {
		int adding;
		
		// set flag
		if (isEncrypted) {
            // change file mode to set group permission (r--r-----)
            adding = 0440;
		} else {
			// r--r--r--
			adding = 0444;
		}

		// change file mode
		addFileMode(file.getPath(), adding);
	}
	
	
	/**
	 * Loads font data from asset dir to data dir.
	 * @return if execution has succeeded, TRUE is set. Otherwise, FALSE is set.
	 */
	public boolean loadFont() {
		// remove deleted files
		LogAdapter.verbose("FontLoader", "Remove deleted Font");
		// A failed cleanup is logged but does not stop the install.
		if (!removeDeletedFonts()) {
			// cannot remove enc data
			LogAdapter.error("FontLoader", "removeDeletedFonts() failed");
		}
		
		// install imported assets
		LogAdapter.verbose("FontLoader", "loading Font data()");
		boolean isOk = copyFontAssets();
        if (isOk) {
            removeEncFontAssets(appContext);
        }

		return isOk;
	}
	
	
	/**
	 * Distinguishes font files
	 * 
	 * @param original Original files list
	 * @param listMD5 Storing list for MD5 files
	 * @param listDefault Storing list for default types
	 */
	private void distinguishMD5(String[] original, ArrayList<String> listMD5, ArrayList<String> listDefault) {
		// sort asset fils to copy
		if (original != null) {
			for(String file: original) {
				if (isMD5File(file)) {
					listMD5.add(file);
					continue;
				}
				
				listDefault.add(file);
			}
		}
	}
}
