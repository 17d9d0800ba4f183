/*
 * Drives a native extractor for a .mnh archive through a long handle. open() creates the native
 * object and opens the file, the listing and stream calls read from it, and close() closes the
 * file and deletes the object. The handle is 0 before open, after a failed creation and after
 * close. open, close, the cache-filter methods and getStream check it, while getLastErrorNo,
 * getLicenseInfo and getItemEntries pass it straight to native code.
 */
package com.draratro.jp.DrmManager;

import java.util.HashMap;

public class MnhExtractor {

	static {
        System.loadLibrary("DrmManager");
	}

	/**
	 * Native extractor address. It is 0 when the object was never created or has been released.
	 */
	private long mNativeInstance = 0;

	/**
	 * Set as soon as the native object exists, before the open result is known, so it holds the
	 * path even when opening fails.
	 */
	private String mPath;

	/**
	 * ネイティブ側オブジェクトの初期化を行い、mnhファイルを開きます。
	 *
	 * @param in_path mnhファイルパス.
	 * @return ネイティブインスタンスの生成に失敗した場合は10、それ以外はオープン結果が返却されます。
	 */
	public int open(String in_path) {
		// Called before native creation, so it runs even when creation fails.
		DrmManager.preOpenFile(in_path);
		mNativeInstance = nativeMnhExtractorNewInstance();
		if (mNativeInstance == 0) {
			// 10 marks failed creation. close() returns the same code for an extractor that was
			// never set up.
			return 10;
		}
		else {
			mPath = in_path;
		}
		// A created object is kept even when opening fails, so close() is still needed to delete
		// it.
		return nativeOpenMnhExtractor(mNativeInstance, in_path);
	}

	/**
	 * mnhファイルを閉じ、ネイティブ側のインスタンスを解放します。
	 *
	 * @return 未初期化の場合は10、それ以外はクローズ結果が返却されます。
	 */
	public int close() {
		if (mNativeInstance == 0) {
			return 10;
		}
		// The file is closed before the object is deleted, and the close result is returned even
		// though deletion always follows.
		int result = nativeCloseMnhExtractor(mNativeInstance);
		nativeMnhExtractorDeleteInstance(mNativeInstance);
		mNativeInstance = 0;
		return result;
	}

	/**
	 * キャッシュ対象とするファイルを指定します。
	 *
	 * @param pattern キャッシュ対象とするファイルの正規表現
	 */
	public void addCacheFilter(String pattern) {
		if (mNativeInstance != 0) {
			nativeAddCacheFilter(mNativeInstance, pattern);
		}
	}

	/**
	 * Cache対象から外す。
	 *
	 * @param pattern Cache対象から外すファイルの正規表現
	 */
	public void removeCacheFilter(String pattern) {
		if (mNativeInstance != 0) {
			nativeRemoveCacheFilter(mNativeInstance, pattern);
		}
	}

	/**
	 * mnh内で最後のエラーを取得。
	 *
	 * @return エラーコード
	 */
	public int getLastErrorNo() {
		return nativeGetLastErrorNo(mNativeInstance);
	}

	/*
	 * mnhデータからLicenseInfoを取得.
	 */
	public LicenseInfo[] getLicenseInfo() {
		return nativeGetLicenseInfo(mNativeInstance);
	}

	/*
	 * mnhデータからオブジェクトリストを取得.
	 * getStream等に渡すファイル名の検索用に使う。
	 */
	public HashMap<String, Integer> getItemEntries() {
		return nativeGetItemEntries(mNativeInstance);
	}

	/*
	 * オブジェクトのDecryptedInputStreamを生成して取得.
	 * 未初期化の場合はnullを返す。
	 */
	public DecryptedInputStream getStream(String in_pszTargetPath) {
		if (mNativeInstance == 0) {
			return null;
		}

		// 先頭が"../"のパスは"../"を取り除いて渡す
		if ((in_pszTargetPath.startsWith("../"))) {
			// replace removes every "../" in the path, not only the leading one: "../../img/a.png"
			// becomes "img/a.png".
			in_pszTargetPath = in_pszTargetPath.replace("../", "");
		}

		return nativeGetStream(mNativeInstance, in_pszTargetPath);
	}

	/*
	 * openで指定したmnhファイルパスを取得.
	 */
	public String getPath() {
		return mPath;
	}

	// ************ jni ************
	public native static long nativeMnhExtractorNewInstance();
	public native static int nativeMnhExtractorDeleteInstance(long in_iPtr);
	public native static int nativeOpenMnhExtractor(long in_iPtr, String in_path);
	public native static void nativeAddCacheFilter(long in_iPtr, String in_regex);
	public native static void nativeRemoveCacheFilter(long in_iPtr, String in_regex);
	public native static int nativeCloseMnhExtractor(long in_iPtr);
	public native static HashMap<String, Integer> nativeGetItemEntries(long in_iPtr);
	public native static int nativeGetLastErrorNo(long in_iPtr);
	public native static DecryptedInputStream nativeGetStream(long in_iPtr, String in_pszTargetPath);
	public native static LicenseInfo[] nativeGetLicenseInfo(long in_iPtr);
}
