/*
 * Wraps a native deauthorize request as a Callable<Integer>. call() forwards to
 * DrmManager.callNativeDeauthorize only when the constructor's argument check passed. Otherwise it
 * returns DRM_ERR_BAD_PARAM without calling native code.
 */
package com.draratro.jp.DrmManager;

import java.util.concurrent.Callable;

public class DeauthorizeTask implements Callable<Integer> {
    private DrmManager mManager = null;
    private String mServiceId = null;
    private String mActionTokenUrl = null;
    private DrmListener mListener = null;
    private int mResult = DrmError.DRM_ERR_NOERROR;

    public DeauthorizeTask(DrmManager manager, String service_id, String action_token_url, DrmListener listener){
        mManager = manager;
        mServiceId = service_id;
        mActionTokenUrl = action_token_url;
        mListener = listener;

        // Unlike authorization, no key distribution URL is needed. Only the service id and action
        // token URL must be non-null and non-empty.
        if ((service_id == null) || (service_id.isEmpty()) ||
            (mActionTokenUrl == null) || (mActionTokenUrl.isEmpty())) {
            mResult = DrmError.DRM_ERR_BAD_PARAM;
        }
    }

    @Override
    public Integer call() {
        if (mResult == DrmError.DRM_ERR_NOERROR) {
            mResult = mManager.callNativeDeauthorize(mServiceId, mActionTokenUrl, mListener);
            return mResult;
        }
        else {
        	return mResult;
        }
    }
};
