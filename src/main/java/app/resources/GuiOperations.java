/*
 * Gathers static UI helpers: a once-per-period airplane-mode toast, a process-wide entitlement
 * state with listener broadcasting, image matrix and spinner animation builders, the scan status
 * notification, and mapping of message codes to toasts posted on the main thread. The processing
 * flag and its message are guarded by lock, while listeners is guarded by itself. The start,
 * finish and terminate calls update the state first and then notify every registered listener,
 * newest first. The lazily created singleton holds the deauthorization flow: launchDeauthorization
 * stores the caller's callback, and the dialog reports back through onResult, which forwards it.
 */
package app.resources;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.EntitlementsProcessState;
import com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.DeauthorizationDialog;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

import logging.BooleanLogger;

public final class GuiOperations implements DeauthorizationCallback {
    /**
     * Created on the first getInstance call and reused afterwards; the constructor alone does not
     * set it.
     */
    public static GuiOperations instance;

    /**
     * True from the moment the airplane toast is shown until airplane mode is seen off, so one
     * toast appears per airplane-mode period.
     */
    public static boolean airplaneToastShown;

    /**
     * Loaded from the Entitlement_First_Sync preference, false when that preference is absent.
     */
    public boolean initialized;

    /**
     * Callback from the last launchDeauthorization; onResult forwards to it and does nothing while
     * it is null.
     */
    public DeauthorizationCallback deauthorizationCallback;
    /**
     * Built once with icon and content intent and then reused; each showScanNotification call only
     * swaps the title and ticker.
     */
    public Notification.Builder notificationBuilder;
    /**
     * Guards notificationBuilder so that setting a title and building happen as one step across
     * threads.
     */
    public Object notificationLock;
    /**
     * Holds the dialog from the most recent launch; each launch replaces it.
     */
    public DeauthorizationDialog deauthorizationDialog;
    public long lastTime;

    public AppPreferencesIf preferences;

    /**
     * Guards entitlementsProcessing and processMessage as a pair, so a reader never sees the flag
     * from one update with the message from another.
     */
    public static final Object lock = new Object();

    /**
     * Raw list of IEntitlementsProcessListener; every access synchronizes on the list itself, and
     * duplicates are allowed.
     */
    public static final ArrayList listeners = new ArrayList<>();

    /**
     * Message passed to the last onEntitlementsProcessStart; reset to null when the process
     * finishes or is terminated.
     */
    public static String processMessage = null;

    public static boolean entitlementsProcessing;

    /**
     * Leaves every field at its default; getInstance fills them in, so an instance built here has
     * no notification lock, preferences or loaded flag.
     */
    public GuiOperations() {
    }

    /**
     * Shows the airplane toast once per airplane-mode period. Example: the calls on, on, off, on
     * show it on the first and fourth call; the off call only clears the flag.
     */
    public static void checkAirplaneMode(Context context) {
        try {
            if(Network.isAirplaneModeOn(context)) {
                if(!GuiOperations.airplaneToastShown) {
                    // The flag is set before the toast, so a toast that throws is not retried on
                    // the next call.
                    GuiOperations.airplaneToastShown = true;
                    try {
                        // Duration 1 is Toast.LENGTH_LONG.
                        Toast.makeText(context, ResourceIds.STR_MSG_AIRPLANE_ON, 1).show();
                    }
                    catch(Exception e) {
                        LogAdapter.error("GUIOperations", "checkAirplaneMode: " + e.toString(), e);
                    }

                    return;
                }

                return;
            }

            // Airplane mode is off, so there is nothing to reset unless a toast was shown earlier.
            if(!GuiOperations.airplaneToastShown) {
                return;
            }

            GuiOperations.airplaneToastShown = false;
        }
        catch(Exception e) {
            // Any failure, including one from the airplane-mode query, is logged and swallowed.
            ErrorLogUtil.log(e, new StringBuilder("checkAirplaneMode: "), "GUIOperations", e);
        }
    }

    /**
     * Returns a fresh snapshot taken under the lock; later state changes do not alter it.
     */
    public static EntitlementsProcessState getEntitlementsProcessState() {
        synchronized(GuiOperations.lock) {
            return new EntitlementsProcessState(GuiOperations.entitlementsProcessing, GuiOperations.processMessage);
        }
    }

    /**
     * Builds a uniform scale-and-translate matrix that places the drawable in a width by height
     * area: fit keeps the whole drawable visible, otherwise it covers the area from the top-left
     * corner.
     */
    public static Matrix computeImageMatrix(Drawable drawable, float width, float height, boolean fit, boolean centerVertically) {
        Matrix matrix = new Matrix();
        float drawableWidth = ((float)drawable.getIntrinsicWidth());
        float drawableHeight = ((float)drawable.getIntrinsicHeight());
        // Candidate scales for each axis. Example: a 200x100 drawable in a 100x100 area gives 0.5
        // and 1, so fit keeps 0.5 and fill takes 1.
        float scale = width / drawableWidth;
        float scaleY = height / drawableHeight;
        // fitting uses the smaller scale, otherwise the larger one fills the area
        if(fit ? !(scale < scaleY) : !(scale > scaleY)) {
            scale = scaleY;
        }
        float offsetY;
        float offsetX;
        if(fit) {
            // All vertical slack goes above the image, so without centerVertically it sits on the
            // bottom edge; in the example 100 - 100*0.5 = 50, halved to 25 when centered.
            offsetY = height - drawableHeight * scale;
            if(offsetY < 0f) {
                offsetY = 0f;
            }

            if(centerVertically) {
                offsetY /= 2f;
            }

            // When fitting, the image is always centered horizontally; in the example (100 -
            // 200*0.5)/2 = 0. Negative offsets are clamped to 0.
            offsetX = (width - drawableWidth * scale) / 2f;
            if(offsetX < 0f) {
                offsetX = 0f;
            }
        }
        else {
            // Filling uses no offset, so the overflow on the larger axis extends past the right or
            // bottom edge.
            offsetX = 0f;
            offsetY = 0f;
        }

        // Row-major 3x3 values: scale on the diagonal, offsets in the translation column, last row
        // identity.
        matrix.setValues(new float[]{scale, 0f, offsetX, 0f, scale, offsetY, 0f, 0f, 1f});
        return matrix;
    }

    /**
     * Lazily builds the singleton; preferences are initialized with the application before the
     * first-sync flag is read from them.
     */
    public static GuiOperations getInstance() {
        if(GuiOperations.instance == null) {
            GuiOperations operations = new GuiOperations();
            operations.initialized = false;
            operations.deauthorizationCallback = null;
            operations.notificationLock = new Object();
            operations.notificationBuilder = null;
            operations.lastTime = 0;
            operations.preferences = AppPreferencesIf.getInstance();
            operations.preferences.init(ReaderApp.instance);
            operations.initialized = AppPreferencesIf.getInstance().getBoolValue("Entitlement_First_Sync", false);
            GuiOperations.instance = operations;
        }

        return GuiOperations.instance;
    }

    /**
     * Endless clockwise spin about the view's center. Type 1 with 0.5 is
     * Animation.RELATIVE_TO_SELF at the midpoint, repeat count -1 is Animation.INFINITE and mode 1
     * is Animation.RESTART, giving one turn per 1000 ms at a constant rate.
     */
    public static RotateAnimation createRotateAnimation() {
        RotateAnimation animation = new RotateAnimation(0f, 360f, 1, 0.5f, 1, 0.5f);
        animation.setStartOffset(0);
        animation.setDuration(1000);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(1);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    /**
     * Starts the deauthorization dialog for a logged-in user. The callback is stored before any
     * check, so it stays the target of onResult even when the launch stops early.
     */
    public final void launchDeauthorization(DeauthorizationCallback callback, DialogType options, AppCompatActivity activity) {
        LogAdapter.verbose("GUIOperations", "launchDeauthorization()");
        BookDbOperation.getInstance().debugDumpDBEntryNum("on launchDeauthorization()");
        ExternalBookDbOperation.getInstance().debugDumpDBEntryNum("on launchDeauthorization()");
        this.deauthorizationCallback = callback;
        // Not logged in: the user sees a toast, and the callback, if any, gets false at once.
        if(!ClientConfigMgr.loggedIn()) {
            Toast.makeText(ClientConfigMgr.getAppContext().getApplicationContext(), "Not Logged in!", Toast.LENGTH_SHORT).show();
            if(this.deauthorizationCallback != null) {
                this.deauthorizationCallback.onResult(false);
                return;
            }

            return;
        }

        // A null activity ends the launch without calling the callback at all.
        if(activity == null) {
            return;
        }

        // The dialog reports to this object, so its result passes through onResult before it
        // reaches the caller's callback.
        DeauthorizationDialog dialog = new DeauthorizationDialog(activity, this);
        this.deauthorizationDialog = dialog;
        dialog.runDeauthorization(options);
    }

    /**
     * Posts FeatureCancelListener to the current activity's UI thread when an entitlement process
     * is created, unless search action mode is active or no activity is current.
     */
    public static void onEntitlementsProcessCreated() {
        LogAdapter.verbose("GUIOperations", "onEntitlementsProcessCreated called");
        if(ActionBarManager.getInstance().isInSearchActionMode()) {
            return;
        }

        try {
            AppCompatActivity currentActivity = ClientConfigMgr.getInstance().getCurrentActivity();
            if(currentActivity != null){
                 currentActivity.runOnUiThread(new FeatureCancelListener(currentActivity));
            }
            else {
                return;
            }
        }
        catch(Exception e) {
            ErrorLogUtil.log(e, new StringBuilder("onEntitlementsProcessCreated: caught exception: "), "GUIOperations", e);
        }
    }

    /**
     * Posts FeaturePositiveListener to the current activity's UI thread under the same conditions;
     * its failures are logged only when logging is enabled.
     */
    public static void onEntitlementsProcessDestroyed() {
        if(LogAdapter.loggingEnabled) {
            LogAdapter.verbose("GUIOperations", "onEntitlementsProcessDestroyed called");
        }

        if(ActionBarManager.getInstance().isInSearchActionMode()) {
            return;
        }

        try {
            AppCompatActivity currentActivity = ClientConfigMgr.getInstance().getCurrentActivity();
            if(currentActivity != null) {
                currentActivity.runOnUiThread(new FeaturePositiveListener(currentActivity));
            }
            else {
                return;
            }
        }
        catch(Exception e) {
            if(LogAdapter.loggingEnabled) {
                ErrorLogUtil.log(e, new StringBuilder("onEntitlementsProcessDestroyed: caught exception: "), "GUIOperations", e);
            }

            return;
        }
    }

    /**
     * Marks the entitlement process as ended, then tells each listener whether it was canceled.
     */
    public static void onEntitlementsProcessFinish(boolean canceled) {
        if(LogAdapter.loggingEnabled) {
            BooleanLogger.logValue("onEntitlementsProcessFinish called: canceled=", "GUIOperations", canceled);
        }

        // State is cleared before the listeners run, so a listener reading
        // getEntitlementsProcessState already sees it idle.
        synchronized(GuiOperations.lock) {
            GuiOperations.entitlementsProcessing = false;
            GuiOperations.processMessage = null;
        }

        ArrayList arrayList = GuiOperations.listeners;
        synchronized (arrayList) {
            int arrayList_size = GuiOperations.listeners.size();
            // Walks from the last index down, so the newest listener is called first and a
            // listener that unregisters itself on this thread only shifts entries already visited.
            // Listeners run while the list lock is held, so registration from other threads waits
            // until all have been called.
            while (arrayList_size > 0) {
                final IEntitlementsProcessListener listener = (IEntitlementsProcessListener) GuiOperations.listeners.get(arrayList_size - 1);

                try {
                    // An exception from one listener is logged, and the loop moves on to the next
                    // listener.
                    listener.onEntitlementsProcessFinish(canceled);
                }
                catch (Exception e) {
                    if (LogAdapter.loggingEnabled) {
                        LogAdapter.error("GUIOperations", "onEntitlementsProcessFinish: caught exception: " + e.toString(), e);
                    }
                }
                arrayList_size -= 1;
            }
        }
    }

    /**
     * Records the running process and its message under lock first, then notifies listeners newest
     * first, in the same way as onEntitlementsProcessFinish.
     */
    public static void onEntitlementsProcessStart(String message) {
        if (LogAdapter.loggingEnabled) {
            final String text = "onEntitlementsProcessStart called: message=\"" + message + "\"";
            LogAdapter.verbose("GUIOperations", text);
        }
        final Object stateLock = GuiOperations.lock;
        synchronized (stateLock) {
            GuiOperations.entitlementsProcessing = true;
            GuiOperations.processMessage = message;
        }
        ArrayList list = GuiOperations.listeners;
        synchronized (list) {
            int arraylistSize = GuiOperations.listeners.size();
            while (arraylistSize > 0) {
                final IEntitlementsProcessListener listener = (IEntitlementsProcessListener) GuiOperations.listeners.get(arraylistSize - 1);
                try {
                    listener.onEntitlementsProcessStart(message);
                } catch (Exception e) {
                    if (LogAdapter.loggingEnabled) {
                        LogAdapter.error("GUIOperations", "onEntitlementsProcessStart: caught exception: " + e.toString(), e);
                    }
                }
                arraylistSize -= 1;
            }

        }
    }

    /**
     * Clears the state and notifies listeners newest first, like onEntitlementsProcessFinish, but
     * listeners get onEntitlementsProcessTerminated with no canceled flag.
     */
    public static void onEntitlementsProcessTerminated() {
        if(LogAdapter.loggingEnabled) {
            LogAdapter.verbose("GUIOperations", "onEntitlementsProcessTerminated called");
        }

        synchronized(GuiOperations.lock) {
            GuiOperations.entitlementsProcessing = false;
            GuiOperations.processMessage = null;
        }

        ArrayList list = GuiOperations.listeners;
        synchronized(list) {
            for(int size = GuiOperations.listeners.size(); size > 0; --size) {
                IEntitlementsProcessListener listener = (IEntitlementsProcessListener) GuiOperations.listeners.get(size - 1);
                try {
                    listener.onEntitlementsProcessTerminated();
                }
                catch(Exception e) {
                    if(LogAdapter.loggingEnabled) {
                        LogAdapter.error("GUIOperations", "onEntitlementsProcessFinish: caught exception: " + e.toString(), e);
                    }

                    continue;
                }
            }

            return;
        }
    }

    /**
     * Adds without a duplicate check, so a listener registered twice is notified twice and needs
     * two unregister calls to be removed.
     */
    public static void registerEntitlementsProcessListener2(final IEntitlementsProcessListener listener) {
        LogAdapter.verbose("GUIOperations", "registerEntitlementsProcessListener()");
        final ArrayList list = GuiOperations.listeners;
        synchronized (list) {
            GuiOperations.listeners.add(listener);
            LogAdapter.verbose("GUIOperations", "size after : " + GuiOperations.listeners.size());
        }
    }

    /**
     * Posts or updates the single scan status notification with the text for textId.
     */
    public final void showScanNotification(int textId) {
        NotificationManager manager;
        Notification notification;
        CharSequence text = ClientConfigMgr.getAppContext().getText(textId);
        LogAdapter.verbose("GUIOperations", "showScanNotification: " + text);
        int drawableId = DrawableIds.ic_stat_notify_app;
        Intent intent = new Intent();
        // Content intent built from an empty Intent; it is only used when the builder is first
        // created.
        PendingIntent pendingIntent = PendingIntent.getActivity(ClientConfigMgr.getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Object builderLock = this.notificationLock;
        // The title change and the build happen under one lock, so concurrent calls cannot build a
        // notification that carries another call's title.
        synchronized(builderLock) {
            if(this.notificationBuilder == null) {
                this.notificationBuilder = new Notification.Builder(ClientConfigMgr.getAppContext(), "notification_channel_app")
                    .setSmallIcon(drawableId).setContentIntent(pendingIntent);
            }

            this.notificationBuilder.setContentTitle(text).setTicker(text);
            notification = this.notificationBuilder.build();
        }

        // The channel is created on every call before notifying; the builder already names the
        // same channel id.
        NotificationChannel notificationChannel = new NotificationChannel("notification_channel_app",
          ClientConfigMgr.getAppContext().getString(ResourceIds.STR_NOTIFICATION_CHANNEL_APP), NotificationManager.IMPORTANCE_LOW);

        manager = ((NotificationManager) ClientConfigMgr.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));
        manager.createNotificationChannel(notificationChannel);

        manager = ((NotificationManager) ClientConfigMgr.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));
        // The fixed id 10001 makes each call replace the previous scan notification instead of
        // adding another.
        manager.notify(10001, notification);
    }


    /**
     * Runs ShowCustomToastRunnable on the main thread; posting failures are logged and swallowed.
     */
    public static void showCustomToastOnUiThread(final AppCompatActivity activity, final int textId) {
        try {
            ReaderApp.postToMainThread(new ShowCustomToastRunnable(activity, textId));
        }
        catch(Exception e) {
            ErrorLogUtil.log(e, new StringBuilder("showCustomToastOnUiThread: caught exception: "), "GUIOperations", e);
        }
    }


    /**
     * Maps message.what to a toast posted on the main thread; codes without a case are ignored.
     * Most codes use duration 1 (Toast.LENGTH_LONG), codes 52 and 53 use 0 (Toast.LENGTH_SHORT),
     * and code 40 passes 5000 on to ShowToastRunnable.
     */
    public static void showToastError(final Message message) {
        try {
            final int what = message.what;
            switch (what)
             {
            default:
                return;
            case 13://download failed because of the clock
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_DOWNLOAD_FAILED_CLOCK, 1);
                return;
            case 14://fail download.
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_DOWNLOAD_FAILED, 1);
                return;
            case 15://internal error
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_INTERNAL_ERROR, 1);
                return;
            case 18://maintenance
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_STORE_MAINTENANCE, 1);
                return;
            case 19://store download failed
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_DOWNLOAD_FAILED_STORE, 1);
                return;
            case 20://scanned file skipped
                // Code 20 expects obj to be the skipped file name and formats it into the skipped
                // message; a null or empty name shows nothing, and a non-String obj throws here
                // and is logged by the outer catch.
                final String fileName = (String) message.obj;
                if (TextUtils.isEmpty((CharSequence) fileName)) {
                    return;
                }
                final String text = ClientConfigMgr.getAppContext().getString(ResourceIds.STR_MSG_SCAN_SKIPPED, new Object[]{fileName});
                showTextToastOnUiThread(ClientConfigMgr.getAppContext(), text);
                return;
            case 31://expire date
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_CONTENT_EXPIRED, 1);
                return;
            case 33://invalid email
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_EMAIL_INCORRECT, 1);
                return;
            case 38://airplane mode
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_AIRPLANE_ON, 1);
                return;
            case 9://internal error
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(),  ResourceIds.STR_MSG_INTERAL_ERROR, 1);
                return;
            case 7://clock error
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_SET_CLOCK, 1);
                return;
            case 8://network not connect
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_NETWORK_UNAVAILABLE, 1);
                return;
            case 40://Entitlement Processing
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_ENTITLEMENT_PROCESSING_STARTED, 5000);
                return;
            case 41://Entitlement Processing Completed
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_ENTITLEMENT_PROCESSING_COMPLETED, 1);
                return;
            case 42://Entitlement Processing Canceled
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_ENTITLEMENT_PROCESSING_CANCELED, 1);
                return;
            case 43://Download failed authorized by other user
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_DOWNLOAD_FAILED_AUTHORIZED_BY_OTHER_USER, 1);
                return;
            case 44://Deauthorized by other user
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_DEAUTHORIZED_BY_OTHER_USER, 1);
                return;
            case 50://local and network clock incorrect
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_CLOCK_NETWORK_INCORRECT, 1);
                return;
            // Code 51 shows obj itself as the toast text, with no resource string.
            case 51:
                String skippedFile;
                try {
                    skippedFile = (String) message.obj;
                }
                catch (Exception castError) {
                    LogAdapter.warn("GUIOperations", "Could find filename for file skipped toast.");
                    return;
                }
                if (skippedFile == null) {
                    LogAdapter.warn("GUIOperations", "No file name sent for file skipped toast");
                    return;
                }

                // Falls back to the application's own context when the configured one is unset.
                Context appContext = ClientConfigMgr.getAppContext();
                if(appContext == null) {
                    appContext = ReaderApp.instance.getApplicationContext();
                }

                showTextToastOnUiThread(appContext, skippedFile);
                return;

            case 52:// network no sync
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_NETWORK_NO_SYNC, 0);
                return;
            case 53:// network no sync markup
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_NETWORK_NO_SYNC_MARKUP, 0);
                return;
            case 54://email locked
                showResourceToastOnUiThread(ClientConfigMgr.getAppContext(), ResourceIds.STR_MSG_EMAIL_LOCKED, 1);
                return;
            }

        } catch (Exception e) {
            // Logs the whole message along with the exception, so the failing code can be
            // identified.
            ErrorLogUtil.log(e, new StringBuilder("showToastError: msg: ").append(message).append(", caught exception: "), "GUIOperations", e);
        }

    }

    /**
     * Posts ShowToastRunnable with the resource id and duration as given; posting failures are
     * logged, not thrown.
     */
    public static void showResourceToastOnUiThread(final Context context, final int textId, final int duration) {
        try {
            ReaderApp.postToMainThread(new ShowToastRunnable(context, textId, duration));
        }
        catch(Exception e) {
            ErrorLogUtil.log(e, new StringBuilder("showToastOnUiThread: caught exception: "), "GUIOperations", e);
        }
    }

    /**
     * Posts ShowTextToastRunnable with the literal text; posting failures are logged, not thrown.
     */
    public static void showTextToastOnUiThread(final Context context, final String text) {
        try {
            ReaderApp.postToMainThread(new ShowTextToastRunnable(context, text));
        }
        catch(Exception e) {
            ErrorLogUtil.log(e, new StringBuilder("showToastOnUiThread: caught exception: "), "GUIOperations", e);
        }
    }

    /**
     * Removes only the first matching entry, under the list lock; a listener not in the list
     * leaves the list unchanged.
     */
    public static void unregisterEntitlementsProcessListener2(final IEntitlementsProcessListener listener) {
        LogAdapter.verbose("GUIOperations", "unregisterEntitlementsProcessListener()");
        final ArrayList list = GuiOperations.listeners;
        synchronized (list) {
            GuiOperations.listeners.remove((Object)listener);
            LogAdapter.verbose("GUIOperations", "size after : " + GuiOperations.listeners.size());
        }
    }

    /**
     * Forwards the dialog result to the stored callback. On success the last content source
     * preference is set to ALL first, so the callback already sees it; with no stored callback,
     * both the result and the preference change are skipped.
     */
    @Override
    public final void onResult(final boolean success) {
        if (this.deauthorizationCallback != null) {
            if (success) {
                AppPreferencesIf.getInstance().setStringValue("last_content_source", ActionBarConstants.ContentSourceEnum.ALL.name());
            }
            this.deauthorizationCallback.onResult(success);
        }
    }
}
