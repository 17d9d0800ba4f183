/*
 * Runs one DRM content download on a background thread. The constructor stores the request and
 * sets result 11 when the service id, content URL or action token URL is null or empty.
 * doInBackground then returns that code, or the manager's native download result. onPostExecute
 * passes the code to the listener on the UI thread.
 */
package com.draratro.jp.DrmManager;

import android.os.AsyncTask;

public class DownloadTask extends AsyncTask<Void, Boolean, Integer> {
	private static final String logTag = DownloadTask.class.getSimpleName();
	private DrmManager mManager = null;
    private String mContentUrl = null;
    private String mServiceId = null;
    private String mActionTokenUrl = null;
    private long mLimitSize = 0;
    private String mUserData = null;
    private String mFileName = null;
    private DrmListener mListener = null;
    /**
     * Zero means no error so far; any nonzero value set in the constructor makes doInBackground
     * skip the native download.
     */
    private int mResult = 0;

    /**
     * コンストラクタ
     *
     * @param manager
     * @param contentUrl
     * @param serviceId
     * @param actionTokenUrl
     * @param limitSize
     * @param userData
     * @param fileName
     * @param listener
     */
    public DownloadTask(DrmManager manager, String contentUrl, String serviceId, String actionTokenUrl, long limitSize,
                String userData, String fileName, DrmListener listener) {
        mManager = manager;
        mContentUrl = contentUrl;
        mServiceId = serviceId;
        mActionTokenUrl = actionTokenUrl;
        mLimitSize = limitSize;
        mUserData = userData;
        mFileName = fileName;
        mListener = listener;
        // 必須パラメータが無い場合はエラー(11)としてダウンロードを行わない
        if (mServiceId == null || mServiceId.isEmpty() ||
        		mContentUrl == null || mContentUrl.isEmpty() ||
        		mActionTokenUrl == null || mActionTokenUrl.isEmpty()) {
            mResult = 11;
        }

    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (mResult==0) {
            mResult = mManager.callNativeDownload(mContentUrl, mServiceId, mActionTokenUrl, mLimitSize, mUserData, mFileName, mListener);
        }
        return mResult;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The listener given at construction is called without a null check, so it must be
        // non-null; it receives the code doInBackground returned, such as 11 for a missing URL.
        mListener.onPostExecute(result);
        return;
    }

}
