/*
 * Sends messages to logcat at six levels, each switched by its own static flag, and can also
 * append them to a dated file on the SD card. Every output method checks its level flag first,
 * builds a prefix from the thread id and the caller's file and line, then calls `Log`; if
 * `writeLogLevel` is high enough, it also goes through `writeToFile`. File output needs
 * `setWriteLogLevel` to be called first, because that stores the `Context` used to find the SD
 * card. The other helpers build dumps, memory reports and stack traces and send them all through
 * `verbose`.
 */
package com.draratro.drbd.reader.android.util;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

public class LogAdapter {
	/**
	 * Each flag gates one level and starts false, so nothing is logged until a caller sets the
	 * flags directly or sets `devMode` and calls `setDevFlag`.
	 */
	public static boolean debugEnabled = false;
	public static boolean verboseEnabled = false;
	public static boolean assertionEnabled = false;
	public static boolean infoEnabled = false;
	public static boolean errorEnabled = false;
	public static boolean warnEnabled = false;
	/** True when any level is on; callers check it before building a message. */
	public static boolean loggingEnabled = false;
	//開発用フラグ。setDevFlag()で各ログフラグに反映され、メモリ状況ログの出力可否にも使われる。
	public static boolean devMode;

	/**
	 * Returns true only for an existing, writable regular file. If the file is absent it creates
	 * it but still returns false, so the call that creates a day's file writes nothing and later
	 * calls append to it.
	 */
	private static boolean checkBeforeWriteFile(File file) throws IOException
	{
	    if (file.exists())
	    {
	        if (file.isFile() && file.canWrite())
	            return true;
	    }
	    else
	        file.createNewFile();

	    return false;
	}

	/*
	 * ファイル名、呼び出し行のトレース情報
	 */
	private static String stackTrace() {
	    // Index 4 counts from `getStackTrace` itself, so this picks the right frame only when
	    // `stackTrace` is called directly from one of the public logging methods. Called from any
	    // other depth, it would report some other frame.
	    StackTraceElement st = Thread.currentThread().getStackTrace()[4];
	    return "[" + st.getFileName() + "(" + st.getLineNumber() + ")]";
	}

	/*
	 * 呼び出し元のファイル名、メソッド名、行番号
	 */
	public static String callerInfo() {
	    // Uses the same fixed depth as `stackTrace`, so it names the method that called the `int`
	    // overload which asked for this information.
	    StackTraceElement st = Thread.currentThread().getStackTrace()[4];
	    return st.getFileName() + " : " + st.getMethodName() + " : " + st.getLineNumber() + " [searchtag]";
	}


	/*
	 * スレッドIDの取得
	 */
	private static String threadId() {
		return "[TID: " + Thread.currentThread().getId() + "]";
	}

	/*
	 * スタックトレースで表示するパッケージ名中のクラス名の切り取り
	 */
	private static String trimPackageName(String name)
	{
		// Keeps the text after the last dot, so "a.b.Outer$Inner" becomes "Outer$Inner". A name
		// with no dot gives index -1 + 1 = 0 and comes back whole.
		return name.substring(name.lastIndexOf(".") + 1);
	}

	/**
	 * assertログを出力する.
	 *
	 * @param tag String 呼び出し元を示すタグ
	 * @param message String 出力するメッセージ
	 */
	public static void assertion(String tag, String message) {
		if(assertionEnabled){
			// Assertion messages go out at info priority and are never written to the log file.
			Log.i(tag , threadId() + stackTrace() + " " + message);
		}
	}

	/**
	 * debugログを出力する.
	 *
	 * @param tag String 呼び出し元を示すタグ
	 * @param message String 出力するメッセージ
	 */
	public static void debug(String tag, String message) {
		if (debugEnabled) {
			Log.d(tag, threadId() + stackTrace() + " " + message);
        	// Debug, verbose and warn messages reach the file only at level 2 or above, while
        	// error and info messages reach it at level 1.
        	if (writeLogLevel >= 2) {
        		writeToFile(tag, message);
        	}
		}
	}

	/**
	 * errorログを出力する.
	 *
	 * @param tag String 呼び出し元を示すタグ
	 * @param message String 出力するメッセージ
	 */
	public static void error(String tag, String message) {
		if (errorEnabled) {
			Log.e(tag, threadId() + stackTrace() + " " + message);
			if (writeLogLevel >= 1) {
				writeToFile(tag, message);
			}
		}
	}

	/**
	 * The `int` value is ignored; the tag is replaced with the caller's file, method and line from
	 * `callerInfo`.
	 */
	public static void error(int tag, String message) {
		error(callerInfo(), message);
	}

	/**
	 * errorログを出力する.
	 *
	 * @param tag String 呼び出し元を示すタグ
	 * @param message String 出力するメッセージ
	 * @param tr Throwable 出力するコンテキスト情報
	 */
	public static void error(String tag, String message, Throwable tr) {
		if (errorEnabled) {
			// The throwable goes only to logcat; the file line gets the message text alone.
			Log.e(tag, threadId() + stackTrace() + " " + message, tr);
			if (writeLogLevel >= 1) {
				writeToFile(tag, message);
			}
		}
	}

	public static void error(int tag, String message, Throwable tr) {
		error(callerInfo(), message, tr);
	}

	/**
	 * infoログを出力する.
	 *
	 * @param tag String 呼び出し元を示すタグ
	 * @param message String 出力するメッセージ
	 */
	public static void info(String tag, String message) {
		if (infoEnabled) {
			Log.i(tag, threadId() + stackTrace() + " " + message);
			if (writeLogLevel >= 1) {
				writeToFile(tag, message);
			}
		}
	}

	public static void info(int tag, String message) {
		info(callerInfo(), message);
	}

	/**
	 * verboseログを出力する.
	 *
	 * @param tag String 呼び出し元を示すタグ
	 * @param message String 出力するメッセージ
	 */
	public static void verbose(String tag, String message) {
		if (verboseEnabled) {
			Log.v(tag, threadId() + stackTrace() + " " + message);
			if (writeLogLevel >= 2) {
				writeToFile(tag, message);
	        }
		}
	}

	public static void verbose(int tag, String message) {
		verbose(callerInfo(), message);
	}

	/**
	 * warningログを出力する.
	 *
	 * @param tag String 呼び出し元を示すタグ
	 * @param message String 出力するメッセージ
	 */
	public static void warn(String tag, String message) {
		if (warnEnabled) {
			Log.w(tag, threadId() + stackTrace() + " " + message);
        	if (writeLogLevel >= 2) {
        		writeToFile(tag, message);
        	}
		}
	}

	public static void warn(int tag, String message) {
		warn(callerInfo(), message);
	}


    /*	全ログフラグをdevModeの値に設定する	*/
    public static void setDevFlag() {
  		// Copies whatever `devMode` holds at the moment of the call, so later changes to `devMode`
  		// have no effect until this method runs again.
  		debugEnabled = devMode;
  		verboseEnabled = devMode;
  		assertionEnabled = devMode;
  		infoEnabled = devMode;
  		errorEnabled = devMode;
  		warnEnabled = devMode;
  		loggingEnabled = devMode;
    }

    /*	ログファイル出力	*/
	public static Context appContext = null;
	/**
	 * 0 writes no file, 1 adds error and info messages, and 2 or more also adds debug, verbose and
	 * warn messages.
	 */
	public static int writeLogLevel = 0;
	public static void setWriteLogLevel(Context context, int level) {
		appContext = context;
		writeLogLevel = level;
		String sourcePath = ReaderFileSystem.getSdCardPath(appContext) + "/ReaderDEBUG";
		File tmpDir = new File(sourcePath);
		// `mkdir` returns false both when the folder already exists and when the SD card path or
		// its parent is missing, so the warning does not tell these cases apart.
		if (tmpDir.mkdir() == false) {
			LogAdapter.warn("LogAdapter", "[" + tmpDir.getPath() + "] : Target directory can not be created -- may already be in existence.");
		}
	}

	private static void writeToFile(String tag, String message) {
		// Stays null until `setWriteLogLevel` runs, so file logging is skipped before then even if
		// `writeLogLevel` is non-zero.
		if (appContext == null) {
			return;
		}
        try {
            // `Calendar.MONTH` counts from 0, hence the +1. On March 5 the file is
            // ReaderDEBUG/event.0305.log, so each day gets its own file and the same day in a
            // later year reuses it.
            String logFilePath = ReaderFileSystem.getSdCardPath(appContext) + "/ReaderDEBUG" + "/event" + "."
            		+ String.format("%02d", (Calendar.getInstance().get(Calendar.MONTH) + 1))
            		+ String.format("%02d", Calendar.getInstance().get(Calendar.DATE)) + ".log";
            File file = new File(logFilePath);

			if (checkBeforeWriteFile(file)) {
				// The `true` argument opens the file in append mode. Each call writes one
				// CRLF-terminated line, such as "03-05, 14:07:09.042, [tag], [TID: 12] message".
				FileWriter writer = new FileWriter(file, true);
				StringBuilder buffer = new StringBuilder();
				buffer.append(String.format("%02d", (Calendar.getInstance().get(Calendar.MONTH) + 1)));
				buffer.append("-");
				buffer.append(String.format("%02d", Calendar.getInstance().get(Calendar.DATE)));
				buffer.append(", ");
				buffer.append(String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
				buffer.append(":");
				buffer.append(String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE)));
				buffer.append(":");
				buffer.append(String.format("%02d", Calendar.getInstance().get(Calendar.SECOND)));
				buffer.append(".");
				buffer.append(String.format("%03d", Calendar.getInstance().get(Calendar.MILLISECOND)));
				buffer.append(", [");
				buffer.append(tag);
				buffer.append("]");
	            buffer.append(", [TID: ");

	            buffer.append(Thread.currentThread().getId());
	            buffer.append("]");

	            buffer.append(" ");
				buffer.append(message);
				buffer.append("\r\n");

				writer.write(buffer.toString());
				writer.close();
			}
        } catch(IOException e) {
        	// Goes to logcat only, so a failure here does not come back into writeToFile.
        	if (errorEnabled) {
        		Log.e("LogAdapter", threadId() + " can't write event log");
        	}
        }
	}

	/*
	 *	印字できない文字を'.'に置き換え、1024文字ごとに分けてログ出力する
	 */
    public static void logSafely(String tag, byte[] dataBuf, int limit, int len) {
        // Only the first min(len, limit) bytes are read. Bytes outside printable ASCII, including
        // every byte at 0x80 or above because Java bytes are signed, become '.'.
        StringBuffer sb = new StringBuffer(1024);

        int i;
        for (i = 0; i < len && i < limit; i++) {
        	byte value = dataBuf[i];

            // Sends a chunk each time 1024 characters have built up. With 2500 bytes, the chunks
            // hold 1024, 1024 and then, after the loop, 452 characters.
            if (i > 0 && i % 1024 == 0) {
            	verbose(tag, sb.toString());
                sb.delete(0, 1024);
            }
            sb.append( (value >= 0x20 && value <= 0x7e) ? (char)value : '.' );
        }
        if (sb.length() > 0) {
        	verbose(tag, sb.toString());
        }
    }

    /**
     * 呼び出し元情報をタグにしてdebugログを出力する.
     */
    public static void debug(int tag, String message) {
		debug(callerInfo(), message);
    }

	/*	メモリ状況を通知するログ		*/
	public static void printMemoryStats(String debugTag){
		printMemoryStats(null, debugTag);
	}

	/*	メモリ状況を通知するログ		*/
	public static void printMemoryStats(Class<?> cls, String debugTag){
		// Outside `devMode` this returns before the two `System.gc` calls, so the forced
		// collections happen only in development.
		if(!devMode){
			return;
		}
		System.gc();
		System.gc();

	    Runtime rt = Runtime.getRuntime();

	    final Double MEGABYTE = 1024d * 1024d;
	    // Native heap figures come from `Debug` in bytes and are divided by 1024*1024 to give MB,
	    // shown with exactly two decimals.
	    Double nativeAllocatedSize = Debug.getNativeHeapAllocatedSize() / MEGABYTE;
	    Double nativeSizeAvail = Debug.getNativeHeapSize() / MEGABYTE;
	    Double nativeSizeFree = Debug.getNativeHeapFreeSize() / MEGABYTE;

	    DecimalFormat dec = new DecimalFormat();
	    dec.setMaximumFractionDigits(2);
	    dec.setMinimumFractionDigits(2);

		long maxMemory = rt.maxMemory();
		long allocatedMemory = rt.totalMemory();
		long freeMemory = rt.freeMemory();

		StringBuilder str = new StringBuilder();

		str.append("Native heap: allocated ");
		str.append(dec.format(nativeAllocatedSize));
		str.append("MB of ");
		str.append(dec.format(nativeSizeAvail));
		str.append("MB (");
		str.append(dec.format(nativeSizeFree));
		str.append("MB free) in [");

		if(cls != null){
			str.append(cls.getName().replaceAll("com.myapp.android.", ""));
		}
		str.append("]");
		verbose(debugTag, str.toString());

		//メモリ情報出力
		verbose(debugTag, "Java   heap: allocated: " + dec.format(allocatedMemory / MEGABYTE) + "MB of " + dec.format(maxMemory / MEGABYTE) +
				"MB (" +  dec.format(freeMemory / MEGABYTE) + "MB free" + ")");
		// "Total free" adds free space inside the current Java heap to the room the heap can still
		// grow by. For example, free 10 MB, max 256 MB and total 64 MB gives 10 + 192 = 202 MB,
		// printed in KB.
		verbose(debugTag, "Free memory: " + freeMemory / (long) (1024) +
				" Allocated memory: " + allocatedMemory / (long) (1024) +
				" Max memory: " + maxMemory / (long) (1024) +
				" Total free memory: " + (freeMemory + (maxMemory - allocatedMemory)) / (long) (1024));
	}

	//スタックトレースの既定の出力行数
	final private static int DEFAULT_STACKTRACE_LINES = Integer.MAX_VALUE;

	/*	ここからスタックトレース処理周辺		*/
	public static void showStackTrace(String tag){
		showStackTrace(tag, DEFAULT_STACKTRACE_LINES);
	}

	public static void showStackTrace(String tag, int maxStackLines){
		// Frame 0 is this method. When the one-argument overload is used, frame 1 is that overload
		// rather than the outside caller.
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		int maxLine = stackTrace.length;
		if(maxLine > maxStackLines){
			maxLine = maxStackLines;
		}
		// Prints frames 1 to min(maxStackLines, length - 1). With maxStackLines 3, only frames 1,
		// 2 and 3 appear; the default `Integer.MAX_VALUE` prints them all.
		for (int i = 1;i <= maxLine && i < stackTrace.length;i++){
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("[");
			//インデックス0はこのメソッド自身なので1から出力。
			strBuilder.append(i);
			strBuilder.append("] ");
			strBuilder.append(trimPackageName(stackTrace[i].getClassName()));
			strBuilder.append("::");
			strBuilder.append(stackTrace[i].getMethodName());
			strBuilder.append("()  (");
			strBuilder.append(stackTrace[i].getFileName());
			strBuilder.append(":");
			strBuilder.append(stackTrace[i].getLineNumber());
			strBuilder.append(")");
			verbose(tag, strBuilder.toString());
		}
	}

	public static void printStackTrace(String tag){
		Exception e = new Exception();
		// The whole trace goes out as one multi-line verbose message, starting with this method's
		// own frame.
		verbose(tag, "Reader StackTrace: " + Log.getStackTraceString(e));
	}

    /**
     * デバッグ用共通処理, バイト配列を印字可能文字はそのまま、それ以外は16進数で表示します
     */
    public static String readableString(byte[] data) {
    	return readableString(data, 0, data.length);
    }

    public static String readableString(byte[] data, int offset, int length) {
    	// An offset or length below zero, or an offset past the end of the array, gives an empty
    	// string rather than an exception.
    	if (0 > offset) {
    		return "";
    	} else if (0 > length) {
    		return "";
    	} else if (data.length < offset) {
    		return "";
    	}
    	int endOffset = offset + length;
    	// Clamps the end to the array. With 10 bytes, offset 8 and length 5, only bytes 8 and 9
    	// are shown.
    	if (data.length < endOffset) {
    		endOffset = data.length;
    	}

    	StringBuilder stringBuilder = new StringBuilder();
        for (int i = offset; i < endOffset; ++i) {
        	// NULL文字を表示
			if (data[i] == 0) {
				stringBuilder.append("Ø");
			} else if (0x20 <= data[i] && data[i] < 0x7f) {
				stringBuilder.append(new String(new byte[] { data[i] }));
			} else {
				// The `Byte` value is formatted unsigned, so the byte -1 prints as \xFF.
				stringBuilder.append(String.format("\\x%02X", data[i]));
			}
        }
        return stringBuilder.toString();
    }
}
