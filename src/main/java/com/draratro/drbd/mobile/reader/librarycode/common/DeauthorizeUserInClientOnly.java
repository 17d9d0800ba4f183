/*
 * Starts a de-authorization through the external task queue and passes its outcome to a callback
 * supplied by the caller, logging the user out of the web view on success. deauth must run first,
 * because it stores the callback and context that onDeAuthorizationResult reads later. A result
 * that arrives with no callback set is only logged.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draratro.drbd.mobile.reader.librarycode.externalif.Authentication;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.fragments.WebViewFragment;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class DeauthorizeUserInClientOnly {
    /**
     * Created lazily on the first getInstance call and shared from then on. Each deauth call
     * overwrites the callback and context kept here.
     */
    public static DeauthorizeUserInClientOnly instance;
    public DeauthorizationCallback callback = null;
    /**
     * Bound to the main looper, so messages posted through it, including by the Authentication
     * object it is handed to, are handled on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Context context = null;

    private DeauthorizeUserInClientOnly() {
    }

    public static DeauthorizeUserInClientOnly getInstance() {
        if (instance == null) {
            instance = new DeauthorizeUserInClientOnly();
        }
        return instance;
    }

    public void deauth(Context context, DeauthorizationCallback deauthorizationCallback) {
        this.callback = deauthorizationCallback;
        this.context = context;
        Authentication authentication = new Authentication();
        authentication.setHandler(this.handler);
        ExternalTask externalTask = new ExternalTask(15);
        externalTask.setObj(authentication);
        ExternalTaskScheduler externalTaskScheduler = ExternalTaskScheduler.getInstance();
        // All pending tasks are cancelled before the de-authorization task (type 15, carrying the
        // Authentication) is queued.
        externalTaskScheduler.cancelAllTasks();
        externalTaskScheduler.addTask(externalTask);
    }

    /**
     * Acts only when a callback is set. The callback is told the result first, and on success
     * WebViewFragment.logout then runs with the context stored by deauth.
     */
    public void onDeAuthorizationResult(boolean isDeAuthorized) {
        LogAdapter.verbose("DeauthorizeUserInClientOnly", "onDeAuthorizationResult(" + isDeAuthorized + ")");
        DeauthorizationCallback deauthorizationCallback = this.callback;
        if (deauthorizationCallback != null) {
            deauthorizationCallback.onResult(isDeAuthorized);
            if (isDeAuthorized) {
                WebViewFragment.logout(this.context);
            }
        }
    }
}
