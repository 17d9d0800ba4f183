package com.draratro.jp.DrmManager;

/**
 * Static pass-throughs to native file-mode and environment helpers; the library loads when the
 * class is first used.
 */
public class NativeUtil {

    /**
     * SetFileMode Set file permission
     *
     * @brief		指定されたファイルのパーミッションを設定する。
     * @param[in]	path    パス
     * @param[in]	mode    変更後のpermission
     * @return		int 結果
     */
    public static int SetFileMode(String path, int mode) {
        // The meaning of mode and of the returned result is defined by the native side.
        return nativeSetFileMode(path, mode);
    }

    /**
     * GetFileMode Get file permission
     *
     * @brief		指定されたファイルのパーミッションを取得する。
     * @param[in]	path    パス
     * @return		int パーミッション
     */
    public static int GetFileMode(String path) {
        return nativeGetFileMode(path);
    }

    /**
     * SetEnv set env
     *
     * @brief		環境変数を設定する。
     * @param[in]	name    変数名
     * @param[in]	value   値
     */
    public static void SetEnv(String name, String value) {
        // Changes the process environment as seen by native code, so it affects every native
        // component in the process.
        nativeSetEnv(name, value);
    }

    /**
     * SetFileMode Set file permission
     *
     * @brief		指定されたファイルのパーミッションを設定する。
     * @param[in]	path    パス
     * @param[in]	mode    変更後のpermission
     * @return		int 結果
     */
    public static native int nativeSetFileMode(String path, int mode);

    /**
     * GetFileMode Get file permission
     *
     * @brief		指定されたファイルのパーミッションを取得する。
     * @param[in]	path    パス
     * @return		int パーミッション
     */
    public static native int nativeGetFileMode(String path);

    /**
     * SetEnv set env
     *
     * @brief		環境変数を設定する。
     * @param[in]	name    変数名
     * @param[in]	value   値
     */
    public static native void nativeSetEnv(String var, String value);

    static {
        System.loadLibrary("DrmManager");
    }
}
