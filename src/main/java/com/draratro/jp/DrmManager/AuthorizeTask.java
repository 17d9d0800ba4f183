/*
 * Wraps a native authorize request as a Callable<Integer>. The constructor checks its arguments
 * and stores the result code. call() reaches DrmManager.callNativeAuthorize only if that code is
 * still DRM_ERR_NOERROR. Otherwise it returns DRM_ERR_BAD_PARAM without touching the manager, and
 * the listener is never notified.
 */
package com.draratro.jp.DrmManager;

import java.util.concurrent.Callable;

public class AuthorizeTask implements Callable<Integer> {

    private DrmManager mManager = null;
    private String mServiceId = null;
    private String mActionTokenUrl = null;
    private String mKeyDistUrl = null;
    private DrmListener mListener = null;
    private int mResult = DrmError.DRM_ERR_NOERROR;

    public AuthorizeTask(DrmManager manager, String service_id, String action_token_url, String key_dist_url, DrmListener listener){
        mManager = manager;
        mServiceId = service_id;
        mActionTokenUrl = action_token_url;
        mKeyDistUrl = key_dist_url;
        mListener = listener;

        // A null or empty service id, action token URL or key distribution URL marks the task as
        // bad. The manager and listener are not checked.
        if ((service_id == null) || (service_id.isEmpty()) ||
            (mActionTokenUrl == null) || (mActionTokenUrl.isEmpty()) ||
            (mKeyDistUrl == null) || (mKeyDistUrl.isEmpty())) {
            mResult = DrmError.DRM_ERR_BAD_PARAM;
        }
    }

    @Override
    public Integer call() {
        if (mResult == DrmError.DRM_ERR_NOERROR) {
            mResult = mManager.callNativeAuthorize(mServiceId, mActionTokenUrl, mKeyDistUrl, mListener);
            return mResult;
        }
        else {
            return mResult;
        }
    }
};
