/*
 * Builds the file system paths the reader uses and checks free storage space. Most paths are built
 * on the SD card directory, which `getSdCardPath` looks up once and caches in a static field, with
 * the Reader folder and its cache, downloads and preload subfolders added in turn. Separate
 * methods give the Reader folder inside the app's own external files directory and under the
 * primary external storage root. The two space checks read free blocks with `StatFs` and compare
 * the bytes against fixed thresholds.
 */
package com.draratro.drbd.reader.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.draratro.drbd.android.hardware.sdcard.SDCard;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * (JA) Readerの保持する各種ファイルパスの取得ユーティリティクラス.
 *
 */
public class ReaderFileSystem {
	/** SDカードのパス（初回取得時に保持）.
	 * @see #getSdCardPath(Context)
	 * */
	public static String sdCardPath;

	/** Readerのデータを保持するフォルダパス */
	private static final String READER_ROOT_FOLDER = "/Reader";

	/**
	 * SDカードのファイルパスを取得します.
	 * 外部ストレージ領域が利用できる状態にあることを確認してから利用するようにしてください.
	 * @param context コンテキスト.
	 * @return SDカードのファイルパス
	 */
	public static String getSdCardPath(Context context) {
		try {
			// Looks the path up only while the cache is null. If the lookup throws, the field
			// stays null, this call returns null, and the next call tries again.
			if (sdCardPath == null) {
				sdCardPath = SDCard.getSDCardDir(context);
			}
		} catch (FileNotFoundException e) {
			LogAdapter.error("ReaderFileSystem", "Caught Exception: " + e.toString(), e);
		}
		return sdCardPath;
	}

	public static boolean hasFileInScopedReaderFolderPath(String fileName, Context context) {
		// Looks in the app-specific external folder, not in the SD card Reader folder that
		// `getReaderFolderPath` returns.
		String filePath = ReaderFileSystem.getScopedReaderFolderPath(context) + "/" + fileName;
		return new File(filePath).exists();
	}

	/**
	 * SDカードのキャッシュフォルダパスを取得します.
	 * 外部ストレージ領域が利用できる状態にあることを確認してから利用するようにしてください.
	 * @param context コンテキスト.
	 * @return SDカードのキャッシュフォルダパス
	 */
	public static String getSdCardCachePath(Context context) {
		try {
			// Not cached. A failed lookup gives an empty string, whereas `getSdCardPath` gives
			// null.
			return SDCard.getSDCardCacheDir(context);
		} catch (java.io.FileNotFoundException e) {
			LogAdapter.error("ReaderFileSystem", "Caught Exception: " + e.toString(), e);
			return "";
		}
	}

	/**
	 * Readerのデータを保持するフォルダパスを取得します.
	 * 外部ストレージ領域が利用できる状態にあることを確認してから利用するようにしてください.
	 * @param context コンテキスト.
	 * @return Readerのデータを保持するフォルダパス
	 */
	public static String getReaderFolderPath(Context context) {
		return getSdCardPath(context) + READER_ROOT_FOLDER;
	}

	/**
	 * ビューアが保持するキャッシュフォルダパスを取得します.
	 * 外部ストレージ領域が利用できる状態にあることを確認してから利用するようにしてください.
	 * @param context コンテキスト.
	 * @return ビューアが保持するキャッシュフォルダパス
	 */
	public static String getReaderCachePath(Context context) {
		return getReaderFolderPath(context) + "/cache"; // SD Card
	}

	/**
	 * ダウンロードフォルダパスを取得します.
	 * 外部ストレージ領域が利用できる状態にあることを確認してから利用するようにしてください.
	 * @param context コンテキスト.
	 * @return ダウンロードフォルダパス
	 */
	public static String getReaderDownloadPath(Context context) {
		return getReaderFolderPath(context) + "/downloads"; // SD Card
	}

	public static String getReaderPreloadPath(Context context) {
			return getReaderFolderPath(context) + "/preload";
	}

	/**
	 * アプリ固有の外部ストレージ領域にあるReaderフォルダパスを取得します.
	 * 外部ストレージ領域が利用できる状態にあることを確認してから利用するようにしてください.
	 * @param context コンテキスト.
	 * @return アプリ固有の外部ストレージ領域にあるReaderフォルダパス
	 */
	public static String getScopedReaderFolderPath(Context context) {
		// Index 0 of `getExternalFilesDirs` is the primary external storage. The Reader subfolder
		// is added to the path but not created here.
		return context.getExternalFilesDirs(null)[0].getAbsolutePath() +
				READER_ROOT_FOLDER;
	}

	/**
	 * 旧External Storageのディレクトリパスを取得します.
	 * 外部ストレージ領域が利用できる状態にあることを確認してから利用するようにしてください.
	 * @param context コンテキスト.
	 * @return External Storageのディレクトリパス
	 */
	public static String getLegacyReaderFolderPath(Context context) {

		return Environment.getExternalStorageDirectory().getAbsolutePath() +
				READER_ROOT_FOLDER;
	}

	/**
	 * 外部ストレージに十分な空き容量があるかチェックします.
	 *
	 * <pre>
	 * 外部ストレージ領域が利用できる状態にあることを確認してから利用するようにしてください.
	 * 空き容量が2Mbyteを超える場合は、trueを返却する.
	 * </pre>
	 * @param context コンテキスト.
	 * @return 空き容量があるか(true:空きあり, false:空き不足または取得失敗）
	 */
	public static boolean isExternalSpaceAvailable(Context context) {
		// The threshold is 2 × 1024 × 1024 = 2,097,152 bytes. The test is strict, so 512 free
		// blocks of 4096 bytes, exactly that amount, gives false.
		final int externalSpace = 2; //M単位
		final File path = Environment.getExternalStorageDirectory();
		long blockSize;
		long freeSpace;
		try {
			final StatFs stat = new StatFs(path.getPath());
			blockSize = (long)stat.getBlockSize();
			freeSpace = (long)stat.getAvailableBlocks();

			//空きブロック数×ブロックサイズでバイト単位の空き容量を算出する。
			freeSpace = freeSpace * blockSize;
			// Block count times block size is worked out in `long`, so large volumes do not
			// overflow before the byte figure is logged and compared.
			LogAdapter.verbose("ReaderFileSystem", "getHasExternalSpace(): " + Formatter.formatFileSize(context, freeSpace));

		} catch (IllegalArgumentException e) {
			LogAdapter.error("ReaderFileSystem", "[Exception]isExternalSpaceAvailable:" + e);
			return false;
		}
		return  ((freeSpace) > (externalSpace * 1024 * 1024));
	}

	/**
	 * 内部ストレージに十分な空き容量があるかチェックします.
	 *
	 * <pre>
	 * 空き容量が5Mbyteを超える場合は、trueを返却する.
	 * </pre>
	 * @param context コンテキスト.
	 * @return 空き容量があるか(true:空きあり, false:空き不足または取得失敗）
	 */
	public static boolean isInternalSpaceAvailable(Context context) {
		// The threshold is 5 × 1024 × 1024 = 5,242,880 bytes, measured on the data partition
		// instead of external storage.
		final int internalSpace = 5; //M単位
		final File path = Environment.getDataDirectory();
		long blockSize;
		long freeSpace;
		try {
			final StatFs stat = new StatFs(path.getPath());
			blockSize = (long)stat.getBlockSize();
			freeSpace = (long)stat.getAvailableBlocks();

			//空きブロック数×ブロックサイズでバイト単位の空き容量を算出する。
			freeSpace = freeSpace * blockSize;
			LogAdapter.verbose("ReaderFileSystem", "isInternalSpaceAvailable(): " + Formatter.formatFileSize(context, freeSpace));
	        // The size of the books.db database is only logged here; it plays no part in the
	        // result.
	        String strDbPath = context.getDatabasePath("books.db").toString();
	        File dbFile = new File(strDbPath);
	        LogAdapter.verbose("ReaderFileSystem", "isInternalSpaceAvailable() db size is : " + Formatter.formatFileSize(context, dbFile.length()));

		} catch (IllegalArgumentException e) {
			LogAdapter.error("ReaderFileSystem", "[Exception]isInternalSpaceAvailable:" + e);
			return false;
		}
		// A `StatFs` failure has already returned false above, so reaching this line means the
		// free-space figure was read.
		return  ((freeSpace) > (internalSpace * 1024 * 1024));
	}
}
