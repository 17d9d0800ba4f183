/*
 * Fetches the rewards XML through the web API and parses it into the inherited serializer fields.
 * It keeps a local copy of the XML and its ETag so later runs can send a conditional request.
 * run() reads the stored ETag and sends a GET. On 304 or an empty 200 it parses the stored XML. On
 * a 200 with a body it parses the response, and only if an updated time was found saves the XML
 * through a temp file and then the ETag. Without a web API, or when the server path does not
 * succeed, the stored XML is parsed instead, and finally any listener is told. Reading and
 * replacing the XML share the static LOCK.
 */
package com.draratro.drbd.reader.java.webapi.rewards;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.nio.charset.Charsets;
import com.draratro.drbd.java.serialize.SerializeException;
import com.draratro.drbd.java.serialize.SerializeFactory;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.java.util.logging.ILogger;
import com.draratro.drbd.reader.java.webapi.SonyWebApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

public class SonyRewardsProcessor extends SonyRewardsSerializer implements SonyRewards {	
	/**
	 * Adapts one EntrySerializer to the public entry interface; both getters return null when no
	 * serializer was given instead of throwing.
	 */
	public class SonyRewardsEntryImpl implements SonyRewardsEntry {

		@SuppressWarnings("unused")
		private SonyRewardsEntryImpl() {}
		
		public SonyRewardsEntryImpl(EntrySerializer serializer) {
			this.serializer = serializer;
		}
	
		@Override
		public Date getValidityTime() {
			return (serializer != null) ? serializer.validityTime : null;
		}

		@Override
		public String getPoints() {
			return (serializer != null) ? serializer.points : null;
		}
		
		public EntrySerializer serializer;
	}

    /**
     * Directory holding the XML, temp and ETag files; each path getter appends a fixed name after
     * File.separator, so "/data" gives "/data/SonyRewards.xml".
     */
    public String dirPath;

	/**
	 * When null, run() skips the network and only parses the stored XML.
	 */
	public SonyWebApi webApi = null;
	public SonyRewardsListener listener = null; 
	/**
	 * May be null, so every log call checks it first.
	 */
	public final ILogger logger;
	
	/**
	 * Shared lock guarding the file operations on the rewards files.
	 */
	public static final Object LOCK = new Object();
	
	public SonyRewardsProcessor(String dirPath, ILogger logger) {
		this.dirPath = dirPath;
		this.logger = logger;
	}
	
	/**
	 * This constructor leaves logger null, so nothing from this instance is logged.
	 */
	public SonyRewardsProcessor(String dirPath, SonyWebApi webApi, SonyRewardsListener listener) {
		logger = null;
		this.dirPath = dirPath;
		this.webApi = webApi;
		this.listener = listener;
	}
	
	public SonyRewardsProcessor(String dirPath, SonyWebApi webApi, SonyRewardsListener listener, ILogger logger) {
		this.dirPath = dirPath;
		this.webApi = webApi;
		this.listener = listener;
		this.logger = logger;
	}
	
	/**
	 * Deletes all three files under LOCK so a concurrent read or replace of the XML never sees a
	 * partial state.
	 */
	public void clean() {
		synchronized(LOCK) {
			deleteFile(new File(getXMLFilePath()));
			deleteFile(new File(getETagFilePath()));
			deleteFile(new File(getXMLTempFilePath()));
		}
	}

	@Override
	public SonyRewardsEntry get(int index) throws IndexOutOfBoundsException {
		// The cast holds because createInstance only adds EntrySerializer objects; each call
		// returns a new wrapper, and an out-of-range index throws from the list.
		return new SonyRewardsEntryImpl((EntrySerializer)entries.get(index));
	}

	public String getETagFilePath() {
		return (dirPath + File.separator + "SonyRewards.xml.etag");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTotalPoints() {
		return totalPoints;
	}

	@Override
	public String getUnit() {
		return unit;
	}

	@Override
	public Date getUpdatedTime() {
		return updatedTime;
	}
	
	public String getXMLTempFilePath() {
		return (dirPath + File.separator + "SonyRewards.xml.tmp");
	}

	public String getXMLFilePath() {
		return (dirPath + File.separator + "SonyRewards.xml");
	}
	
	/**
	 * The directory must exist or be creatable; otherwise this throws before any network call or
	 * listener callback.
	 */
	public void run() {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			if (!dir.mkdirs() || !dir.isDirectory()) {
				throw new IllegalArgumentException("Directory path \"" + dir + "\" does not exist and could not create.");
			}
		}
		
		// Falls back to the locally stored XML unless the server data was handled.
		boolean pull_server = true;
		if (webApi != null) {
			ILogger lgr = this.logger;
			File etagFile = new File(getETagFilePath());
			
			String etag = null;
			try {
				// With no ETag file, or an empty one (readFileToString returns null), etag stays
				// null and the request is unconditional.
				if (etagFile.exists()) {
					etag = readFileToString(etagFile);
				}
			} catch (FileNotFoundException fnf) {
				if (lgr != null) { lgr.error(TAG, "Caught Exception: " + fnf.toString(), fnf); }
			}
			
			HashMap<String, String> headers = null;
			// An empty ETag sends no header, so headers is passed as null.
			if (etag != null && etag.length() != 0) {
				headers = new HashMap<String, String>();
				headers.put("If-None-Match", etag);
			}
			
			try {
				HTTPResponse response = webApi.callWebApi(SonyWebApi.SyncModuleType.SONYREWARDS, "GET", null, headers, null);
				if (response != null) {
					int statusCode = response.getStatusCode();
					int contentLength = response.getContentLength();
					
					// 304 means the server copy is unchanged; a 200 with no body is treated the
					// same way, reusing the stored file.
					if (statusCode == 304
						|| (statusCode == 200 && contentLength < 1)) {
						this.readXmlFile();
						pull_server = false;
					} else if (statusCode == 200 && contentLength > 0) {
						// The bytes are parsed before being saved, so a document with no updated
						// date is never stored.
						InputStream xmlStream = new ByteArrayInputStream(response.getContent());
						parseXml(xmlStream);
						xmlStream.close();
						// A missing updated time marks the response as bad; pull_server stays true
						// and the stored file is parsed afterwards.
						if (getUpdatedTime() != null) {
							writeXmlFile(response.getContent());
							
							// The ETag is saved only after the rename succeeded. writeXmlFile
							// already deleted the old ETag, so a failed save leaves none and the
							// next run downloads in full.
							if (xmlWritten) {
								String serverEtag = response.getHeaderField("etag");
								writeETagFile(serverEtag);
							}
							// Cleared even if saving failed, because the fields already hold the
							// server data.
							pull_server = false;
						} else  {
							if (lgr != null) { lgr.debug(TAG, "Bad response. Updated time is not reported."); }
						}
					}
				}
			} catch (Exception e) {
				// Any failure here, network or parsing, is only logged; pull_server remains true
				// so the stored XML is used. Other status codes, such as 500, fall through the
				// same way.
				if (lgr != null) { lgr.error(TAG, "Caught Exception: " + e.toString(), e); }
			} 
		}
		
		if (pull_server) {
			readXmlFile();
		}

		if (listener != null) {
			listener.onUpdateComplete(this);
		}
	}	

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public void setListener(SonyRewardsListener listener) {
		this.listener = listener;
	}

	public void setSonyWebApi(SonyWebApi webApi) {
		this.webApi = webApi;
	}

	@Override
	public int size() {
		return entries.size();
	}
	
	/**
	 * A missing file is ignored and a failed delete only logs a warning, so callers carry on
	 * either way.
	 */
	public final void deleteFile(File file) {
		if (file.exists()) {
			if (!file.delete()) {
				if (logger != null) { logger.warn(TAG, "Cannot delete file: " + file.getAbsolutePath()); }
			}
		}
	}
	
	/**
	 * The parser calls back this object's createInstance for each element. Only IOException and
	 * SerializeException are caught and logged, leaving fields as set before the failure.
	 */
	public final void parseXml(InputStream is) {
		ILogger lgr = this.logger;
		try {
			HashMap<String, String> namespaces = new HashMap<String, String>();
			namespaces.put("http://api.readerstore.draratro.com/api/ns/v1/pointsTotalRewards", null);
			
			SerializeFactory.instance().createParser(namespaces).parse(is, this);
		} catch (IOException ioe) {
			if (lgr != null) { lgr.error(TAG, "Caught Exception: " + ioe.toString(), ioe); }  
		} catch (SerializeException se) {
			if (lgr != null) { lgr.error(TAG, "Caught Exception: " + se.toString(), se); }  
		}
	}

	/**
	 * Holds LOCK so it cannot read a file that writeXmlFile is replacing; a missing file throws
	 * FileNotFoundException, which is logged, and the fields stay unchanged.
	 */
	public final void readXmlFile() {
		String path = getXMLFilePath();
		File file = new File(path);
		
		InputStream istream = null;
		
		synchronized(LOCK) {
		try {
			istream = new BufferedInputStream(new FileInputStream(file));
			parseXml(istream);
		} catch (IOException ioe) {
			if (logger != null) { logger.error(TAG, "Caught Exception: " + ioe.toString(), ioe); }
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException ioe2) {
					if (logger != null) { logger.error(TAG, "Caught Exception: " + ioe2.toString(), ioe2); }
				}
			}
		}
		}
	}

	/**
	 * Unlike the other helpers, a missing file propagates FileNotFoundException to the caller; an
	 * empty file yields null.
	 */
	public final String readFileToString(File file) throws FileNotFoundException {
		String readString = null;
		
		BufferedInputStream istream = null;
		
		try {
			istream = new BufferedInputStream(new FileInputStream(file));
			readString = readStreamToString(istream);
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException ioe2) {
					if (logger != null) { logger.error(TAG, "Caught Exception: " + ioe2.toString(), ioe2); }
				}
			}
		}
		
		return readString;
	}

	/**
	 * Reads in 1024-byte chunks. A read error is logged and the bytes gathered so far are still
	 * decoded. An empty result becomes null, so callers treat an empty file as absent.
	 */
	public final String readStreamToString(BufferedInputStream is) {
		ILogger lgr = this.logger;
		String str = null;
		int bufSize = 1024;
		byte[] readBuf = new byte[bufSize];
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();  
		try {
			int len = 0 ;
			while( (len = is.read(readBuf)) != -1 ) {
				byteStream.write(readBuf, 0, len);
			}
		} catch (IOException ioe) {
			if (lgr != null) { lgr.error(TAG, "Caught Exception: " + ioe.toString(), ioe); }  
		}

		str = new String(byteStream.toByteArray(), Charsets.DEFAULT);
		try {
			byteStream.close();
		} catch(IOException ex) {
			if (lgr != null) { lgr.error(TAG, "Caught Exception: " + ex.toString(), ex); }
		}
		
		if (str.length() < 1) {
			str = null;
		}
		return str;
	}
	
	/**
	 * The buffer goes to the temp file first; only then are the old XML and ETag removed and the
	 * temp file renamed into place. xmlWritten is reset at the start and set only when the rename
	 * succeeds.
	 */
	public final void writeXmlFile(byte[] buf) {
		String xmlFile = getXMLFilePath();		
		String tmpXmlFile = getXMLTempFilePath();
		File tmpFile = new File(tmpXmlFile);
		
		OutputStream ostream = null;
		xmlWritten = false;
		
		synchronized(LOCK) {
		try {
			ostream = new BufferedOutputStream(new FileOutputStream(tmpFile));
			
			ostream.write(buf);
			
			deleteFile(new File(getXMLFilePath()));
			// The old ETag goes with the old XML so an ETag never outlives the document it
			// describes.
			deleteFile(new File(getETagFilePath()));
			
			if (!tmpFile.renameTo(new File(xmlFile))) {
				if (logger != null) { logger.error(TAG, "Could not rename " + getXMLTempFilePath() + " to " + xmlFile); } 
			} else {
				xmlWritten = true;
			}
		} catch (FileNotFoundException fnf) {
			if (logger != null) { logger.error(TAG, "Caught Exception: " + fnf.toString(), fnf); }
		} catch (IOException ioe) {
			if (logger != null) { logger.error(TAG, "Caught Exception: " + ioe.toString(), ioe); }
		} finally {
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException ioe2) {
					if (logger != null) { logger.error(TAG, "Caught Exception: " + ioe2.toString(), ioe2); } 
				}
			}
		}
		}
	}
	
	/**
	 * Any existing ETag file is deleted first, so a null or empty value leaves no ETag file and
	 * the next request is unconditional.
	 */
	public final void writeETagFile(String etag) {
		ILogger lgr = this.logger;
		File file = new File(getETagFilePath());
		if (file.exists()) {
			file.delete();
		}
		
		if (etag == null || etag.length() == 0) {
			return;
		}
		
		OutputStream ostream = null;
		try {
			ostream = new BufferedOutputStream(new FileOutputStream(file));
			// Remove the double quotes from ETag Header.
			String etagStr = etag;
			etagStr = StringUtil.removeEnclosingChar('\"',etagStr);
			byte[] etagBuf = etagStr.getBytes(Charsets.DEFAULT);
			ostream.write(etagBuf);
		} catch (FileNotFoundException fnf) {
			if (lgr != null) { lgr.error(TAG, "Caught Exception : " + fnf.toString(), fnf); } 
		} catch (IOException ioe) {
			// We will just leave the file empty when encounters any error.
			if (lgr != null) { lgr.error(TAG, "Caught Exception : " + ioe.toString(), ioe); } 
		} finally {
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException ioe2) {
					if (lgr != null) { lgr.error(TAG, "Caught Exception: " + ioe2.toString(), ioe2); }
				}
			}
		}
	}

	/**
	 * Result of the last writeXmlFile call; run() reads it to decide whether to save the ETag.
	 */
	private boolean xmlWritten = false;

	private static final String TAG = "SonyRewardsProcessor";
}
