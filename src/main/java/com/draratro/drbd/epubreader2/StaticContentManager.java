/*
 * Serves the reader's web resources from the "rjs" asset directory. Paths under "/i18n/_locales"
 * are rewritten first. The override stylesheet path returns user stylesheet bytes once
 * setupUserStyleSheet has stored them. The two bundled scripts loaded at construction are served
 * from memory, and any other path is opened from the assets. The static stylesheet data is shared
 * by all instances.
 */
package com.draratro.drbd.epubreader2;

import support.ScriptResource;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import logging.Logger2;

import archive.ContentArchive;
import archive.ScriptArchive;

public class StaticContentManager implements IStaticContentManager {

  private static final String ASSETS_DIR = "rjs";
  private static final String kContentOverrideStyleSheet = "/css/content_override_Android.css";

  /**
   * Null until setupUserStyleSheet succeeds. Once set, it stays until a later successful call
   * replaces it.
   */
  private static byte[] mUserStyleSheetData;

  private ContentArchive mArchive;

  private StaticContentManager(IReaderApplication app) {
    Application application = (Application)app;
    ScriptArchive archive = new ScriptArchive();
    "abcdefghabcdefgh".getBytes();

    archive.context = application;

    try {
      // load the bundled reader scripts once
      if (archive.epubReaderScript == null) {
        // An IOException from either load is rethrown as a RuntimeException, so construction fails
        // if a script cannot be read.
        archive.epubReaderScript = ScriptResource.load(application, "rjs/lib/EpubReader.js");
      }
      if (archive.readiumScript == null) {
        archive.readiumScript = ScriptResource.load(application, "rjs/lib/Readium.js");
      }

    }
    catch(IOException ioe) {
      throw new RuntimeException(ioe.toString());

    }

    mArchive = archive;

  }

  /**
   * Each call builds a new instance and loads both scripts again.
   */
  public static StaticContentManager getInstance(IReaderApplication app) {
    return new StaticContentManager(app);

  }

  public static void setupUserStyleSheet(Context ctx, String extPath) {
    //Read the content_override.css and user defined css
    ByteArrayOutputStream bos;

    // A null extPath, or an IOException, leaves any earlier stylesheet data in place.
    if (extPath != null) try {
      bos = new ByteArrayOutputStream();

      InputStream in = ctx.getAssets().open(ASSETS_DIR + kContentOverrideStyleSheet);
      int res = in.read();

      for ( ; res != -1; res = in.read()) bos.write(res);

      in.close();

      in = ctx.getAssets().open(extPath);

      // Appends the extPath asset after the override sheet, so its rules come after the bundled
      // ones.
      for (res = in.read(); res != -1; res = in.read()) bos.write(res);

      in.close();
      bos.close();

      mUserStyleSheetData = bos.toByteArray();

    }
    catch (IOException e) {
    }

  } //setupUserStyleSheet()

  @Override
  public WebResourceResponse getWebResourceResponse(String pathName) throws IOException {
    InputStream in;
    WebResourceResponse wrr = null;

    Logger2.log(pathName);

    // For example "/i18n/_locales/en/x.json" becomes "/i18n/locales/en/x.json": substring(14) drops
    // the 14 characters of "/i18n/_locales".
    if (pathName.startsWith("/i18n/_locales")) {
      pathName = "/i18n/locales" + pathName.substring(14);

    }

    // The in-memory sheet is used only for an exact match on the override stylesheet path.
    if (mUserStyleSheetData != null && kContentOverrideStyleSheet.equals(pathName)) {
      in = new ByteArrayInputStream(mUserStyleSheetData);

    }
    else {
      // ASSETS_DIR has no trailing slash, so pathName needs its leading one; for example,
      // "/lib/Readium.js" becomes "rjs/lib/Readium.js".
      String aPathName = ASSETS_DIR + pathName;

      ContentArchive ea = mArchive;

      if (aPathName.equals(((ScriptArchive)ea).epubReaderScript.path)) {
        byte[] data = ((ScriptArchive)ea).epubReaderScript.data;

        in = new ByteArrayInputStream(data);
        in = new BufferedInputStream(in);
        
      }
      else if (aPathName.equals(((ScriptArchive)ea).readiumScript.path)) {
        byte[] data = ((ScriptArchive)ea).readiumScript.data;

        in = new ByteArrayInputStream(data);
        in = new BufferedInputStream(in);
        
      }
      else {
    	// AssetManager.open throws IOException for a missing asset, and this method passes it on
    	// to the caller.
    	AssetManager aam = ((ScriptArchive)ea).context.getAssets();
    	in = aam.open(aPathName);
    	
      }

    }

    // The MIME type comes from the rewritten path, without the "rjs" prefix.
    String mime = MimeTypeTable.getMimeType(pathName);

    Logger2.log(pathName, mime);

    // Every response declares the "utf-8" encoding, whatever its MIME type.
    wrr = new WebResourceResponse(mime, "utf-8", in);

    return wrr;

  } //getWebResourceResponse()

}
