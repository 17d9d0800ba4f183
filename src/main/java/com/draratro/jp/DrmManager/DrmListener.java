package com.draratro.jp.DrmManager;

/**
 * <p>
 * An interface to handle progress / result notification during DRM-related actions.
 * </p>
 */
public interface DrmListener {

    /**
     * <p>
     * Progress notification during download, etc
     * </p>
     * - Do not perform UI actions here like Toast or AlertDialog that are restricted only in UI thread.<br>
     * - Call library methods here restricted only when it is described, otherwise it may cause deadlock.<br>
     * - Do not perform hard work here that may cause long hang up like I/O, DB access, network access.<br>
     * @param task_id DrmManager task id that wes return from one of asynchronous API call
     * @param progress Current progress. This varies in accordance with attribute. See the description of each API detail.
     * @param total Total progerss.  This varies in accordance with attribute. See the description of each API detail.
     * @param serviceId An id string of DRM service about the content target for the operation being performed.
     *                  It may be NULL when it is never known yet.
     * @param contentPath An path string of content target for the operation being performed.
     *                    It may be NULL when it is never known yet.
     * @return If the return value is the following<br>
     *        - DrmManager.DRM_PROGRESS_CONTINUE...The task continues.<br>
     *        - DrmManager.DRM_PROGRESS_CANCEL...The task cancels thereafter.<br>
     * @brief progress notification during download, etc.
     * @post If you call library methods here, it may be limited. See the detailed description of each method.
     */
    public int onProgress(int task_id, int progress, int total, String serviceId, String contentPath);

    /**
     * <p>
     * Hook method called in the UI thread before asynchronous execution starts in the background.
     * </p>
     * - Perform showing Progress UI and/or some preparation for UI, etc.<br>
     * - DO NOT call {@link DrmManager} library method here, otherwise it cause deadlock.<br>
     * @brief hook method called before asynchronous execution started
     */
    public void onPreExecute();

    /**
     * <p>Hook method called in the UI thread after asynchronous execution finished in the background.</p>
     * - Dismiss Progress UI and notify the listener application with final status<br>
     * - It is safe to call {@link DrmManager} library method here.
     * @param result error code indicates the execution was successful or how it failed
     * @brief hook method called after asynchronous execution finished. 
     */
    public void onPostExecute(int result);
};
