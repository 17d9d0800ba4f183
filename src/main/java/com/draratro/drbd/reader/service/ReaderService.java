/*
 * Runs as an Android service that takes numbered requests from client processes through an AIDL
 * stub, turns most of them into ServiceTask objects and queues them on the ServiceTaskScheduler
 * singleton. Each task carries the main-thread handler, so results come back as Messages. The
 * handler's what code decides how download progress notifications change before the result map is
 * broadcast to every registered callback through sendBackResult. Start intents from notification
 * actions cancel, confirm, close or open downloads, keyed by a notification id taken from the
 * query of a "notificationid" URI. onCreate must run first, because it builds the region data,
 * logging, encryption keys, notification manager, worker thread and platform interface that later
 * requests use.
 */
package com.draratro.drbd.reader.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;


import com.draratro.drbd.android.app.AppProcess;
import com.draratro.drbd.android.app.ProgressNotification;
import com.draratro.drbd.android.app.ProgressNotificationManager;
import com.draratro.drbd.android.os.power.WakeLock;
import com.draratro.drbd.android.security.SecureRandomFactory;
import com.draratro.drbd.java.crypto.AESCBC;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;
import com.draratro.drbd.reader.android.hardware.Device;
import com.draratro.drbd.reader.android.region.RegionSettings;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.logging.Logger;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.java.hardware.DeviceType;
import com.draratro.drbd.reader.java.security.DeviceSecurity;
import com.draratro.drbd.reader.platform.PlatformFactory;
import com.draratro.drbd.reader.region.RegionSettingsDataHandler;
import com.draratro.drbd.reader.servicecurvone.ServiceSideDeviceInfo;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;
import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback;
import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf;
import com.draratro.drbd.reader.servicenwif.Activation;
import com.draratro.drbd.reader.servicenwif.Download;
import com.draratro.drbd.reader.servicenwif.DownloadTaskFilter;
import com.draratro.drbd.reader.servicenwif.ReturnBook;
import com.draratro.drbd.reader.servicenwif.ServiceAlarmManager;
import com.draratro.drbd.reader.servicenwif.ServiceNextStep;
import com.draratro.drbd.reader.servicenwif.ServiceTask;
import com.draratro.drbd.reader.servicenwif.ServiceTaskHandler;
import com.draratro.drbd.reader.servicenwif.ServiceTaskScheduler;
import com.draratro.drbd.reader.servicenwif.ServiceTaskThread;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import notification.NotificationBuilder2;

import app.resources.ErrorLogUtil;
import app.resources.LogUtil2;

import app.resources.DrawableIds;
import app.resource.ResourceIds;

import platform.PlatformInterface;

public class ReaderService extends Service {
    public static final String logTag;
    /**
     * Static, so once ticketSystemNextStep sets it, it stays true for the rest of the process.
     * Only the static initializer sets it to false, so stopTicket does not reopen it.
     */
    public static boolean ticketNextStepScheduled;
    /**
     * Created in onCreate by PlatformFactory and attached to most queued tasks. The handler's
     * download-error and status-update paths call it directly, so those paths depend on onCreate
     * having stored a non-null instance.
     */
    public PlatformInterface platformInterface;

    // Schedules the ticket system's next step once per process.
    private void ticketSystemNextStep(Intent intent) {
        if (!ticketNextStepScheduled) {
            ticketNextStepScheduled = true;
            // Uses task type 8, the same type that startTicket queues and stopTicket removes by
            // type. The handler answers a type-8 result to clients as code 11. The data string "8"
            // tags the step with its type, the same way each requestService task is tagged with
            // its request number.
            ServiceTask serviceTask = new ServiceTask(8);
            ServiceNextStep serviceNextStep = new ServiceNextStep();
            serviceNextStep.setData(Integer.valueOf(8).toString());
            serviceNextStep.setHandler(this.handler);
            serviceNextStep.setContext(getApplicationContext());
            serviceTask.setObj(serviceNextStep);
            serviceTask.setPlatformInterface(this.platformInterface);
            ServiceTaskScheduler.getInstance().addTask(serviceTask);
        }
    }

    static {
        // Runs once when the class loads, before any instance exists. It marks the process as the
        // remote service and installs the Android SecureRandom factory into the Java-level
        // factory, so crypto code used later in the service draws from it.
        AppProcess.setIsRemoteService(true);
        com.draratro.drbd.java.security.SecureRandomFactory.setSecureRandomFactory(new SecureRandomFactory());
        logTag = ReaderService.class.getSimpleName();
        ticketNextStepScheduled = false;
    }
    
    /**
     * Holds the client callbacks registered through the binder. sendBackResult iterates over it
     * and onDestroy kills it, so no broadcast can reach clients after destruction.
     */
    public final RemoteCallbackList callbacks = new RemoteCallbackList();
    /**
     * Stays null until onCreate replaces it. Both the handler and the binder dereference it
     * without a check, so they rely on onCreate having finished before any request or message
     * arrives.
     */
    public ProgressNotificationManager progressNotificationManager = null;
    /**
     * Set only by startNwThread; the null check there keeps a second worker thread from being
     * started.
     */
    public ServiceTaskThread nwThread = null;
    /**
     * Holds the SystemClock.elapsedRealtime milliseconds of the last accepted OPEN_BOOK. Starting
     * at 0 means the first open is accepted once the device has been up for at least 3000 ms.
     */
    public long lastOpenBookTime = 0L;
    public final Object deactivationLock = new Object();
    /**
     * Read and written only while holding deactivationLock, because binder threads set it and the
     * main thread reads and clears it.
     */
    public boolean deactivationInProgress = false;
    /**
     * Bound to the main looper, so task results posted from the worker thread are handled one at a
     * time on the main thread. Notification updates and callback broadcasts made here therefore
     * never overlap each other. message.what is the result code and message.obj is the result map.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        // Routes each result code. Activation (1) and deactivation (2) results are broadcast
        // first, then deactivation cleanup runs. Download completion (3) and progress (17) update
        // the notification before broadcasting. Code 8 is broadcast to clients as 11 and also
        // reported to the platform. Codes 4, 12, 13, 14 and 22 are broadcast unchanged.
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            String str = ReaderService.logTag;
            StringBuilder sb = new StringBuilder();
            sb.append("handleMessage()\n msg.what : ");
            LogUtil2.appendAndLog(message.what, str, sb);
            int i = message.what;
            if (i == 1 || i == 2) {
                ReaderService.dispatchResult(ReaderService.this, i, (Map) message.obj);
                // On a deactivation result whose "Result" is true, the ticket system is stopped
                // and every progress notification is cleared. The deactivation flag is reset
                // afterwards, which lets OPEN_BOOK intents through again. If reading "Result"
                // throws, the exception is logged and the flag keeps its current value.
                if (message.what == 2) {
                    try {
                        if (((Boolean) ((HashMap) message.obj).get("Result")).booleanValue()) {
                            ReaderService.this.stopTicket();
                            ReaderService.this.progressNotificationManager.cleanupProgressNotifications();
                        }
                        ReaderService.setDeactivationState(ReaderService.this, false);
                        return;
                    } catch (Exception e) {
                        ErrorLogUtil.appendAndLogError(e, new StringBuilder(
                                "handleMessage: Caught Exception: stopTicket exception: "), ReaderService.logTag, e);
                        return;
                    }
                }
                return;
            }
            switch (i) {
                // A finished download, successful or not. The map is expected to hold the file
                // location, book name, NotificationID, accrual method, Result and, on failure,
                // ErrorString and ErrorCode. A null map returns without updating a notification or
                // broadcasting.
                case 3:
                    HashMap hashMap = (HashMap) message.obj;
                    if (hashMap != null) {
                        String hashVal = StringUtil.getHashVal("downloadBookFileLoc", hashMap);
                        String hashVal2 = StringUtil.getHashVal("downloadBookName", hashMap);
                        int intValue;
                        try {
                            // NotificationID is read here as an Integer object, not as a string as
                            // the progress path reads it. A missing or wrongly typed value falls
                            // back to -1 instead of aborting.
                            intValue = (Integer) hashMap.get("NotificationID");
                        } catch (Exception e) {
                            ErrorLogUtil.appendAndLogError(e, new StringBuilder("handleMessage: Caught Exception: "),
                                    ReaderService.logTag, e);
                            intValue = -1;
                        }
                        String hashVal3 = null;
                        try {
                            hashVal3 = StringUtil.getHashVal("downloadBookAccrualMethod", hashMap);
                        } catch (Exception e) {
                        }
                        // A missing or non-Boolean "Result" leaves this false, so such a
                        // completion takes the failure path.
                        boolean bool = false;
                        try {
                            bool = (Boolean) hashMap.get("Result");
                        } catch (Exception e) {
                        }
                        if (bool) {
                            ProgressNotificationManager progressNotificationManager = ReaderService.this.progressNotificationManager;
                            // For samples the title gets the bracketed sample expression prepended
                            // with no space, for example "[" + the STR_SAMPLE text + "]" followed
                            // by the book name. The same rule is applied wherever a title is
                            // shown.
                            if ("sample".equals(hashVal3)) {
                                hashVal2 = ReaderService.getSampleContentPrefix(ReaderService.this) + hashVal2;
                            }
                            progressNotificationManager.finishProgressNotification(intValue, hashVal2, "" + ((Object) ReaderService.this.getText(ResourceIds.STR_DOWNLOADED)), hashVal);
                        } else {
                            String hashVal4 = StringUtil.getHashVal("ErrorString", hashMap);
                            StringUtil.getHashVal("isSonyContent", hashMap);
                            // The failure kind is chosen by the prefix of ErrorString. A cancel
                            // finishes the notification with the canceled text, and an
                            // incompatible-activation error only removes the notification. Every
                            // other prefix builds a user message that the notification shows.
                            if (hashVal4.startsWith("E_CANCELED")) {
                                ProgressNotificationManager progressNotificationManager2 = ReaderService.this.progressNotificationManager;
                                if ("sample".equals(hashVal3)) {
                                    hashVal2 = ReaderService.getSampleContentPrefix(ReaderService.this) + hashVal2;
                                }
                                progressNotificationManager2.finishProgressNotification(intValue, hashVal2, "" + ((Object) ReaderService.this.getText(ResourceIds.STR_DOWNLOAD_CANCELED)), null);
                            } else if (hashVal4.startsWith("E_INCOMPATIBLE_ACTIVATION")) {
                                ReaderService.this.progressNotificationManager.removeProgressNotification(intValue);
                            } else {
                                String str2;
                                // An empty ErrorString gets the generic internal error text with
                                // the raw ErrorCode appended after a tab.
                                if (TextUtils.isEmpty(hashVal4)) {
                                    str2 = ((Object) ReaderService.this.getText(ResourceIds.STR_MSG_INTERNAL_ERROR_NOFORMAT)) + "\tError Code: " + StringUtil.getHashVal("ErrorCode", hashMap);
                                } else if (hashVal4.startsWith("E_FILE_IO")) {
                                    str2 = (String) ReaderService.this.getText(ResourceIds.STR_MSG_FILEIO_ERROR);
                                } else if (hashVal4.startsWith("E_SERVER_RESPONSE")) {
                                    int errorCode;
                                    try {
                                        errorCode = Integer.parseInt(StringUtil.getHashVal("ErrorCode", hashMap));
                                    } catch (NumberFormatException e) {
                                        LogAdapter.error(ReaderService.logTag, "CaughtException: " + e.toString(), e);
                                        errorCode = 0;
                                    }
                                    str2 = errorCode == 0 ? (String) ReaderService.this.getText(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE_SHORT) : ((String) ReaderService.this.getText(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE_SHORT)) + " Error Code: " + errorCode;
                                    // The error string may carry "[content_length=<bytes>]" of the refused download.
                                    int start = hashVal4.indexOf("[content_length=");
                                    if (start != -1) {
                                        // Adding 16 skips the marker "[content_length=", which is
                                        // 16 characters long. For an ErrorString of
                                        // "E_SERVER_RESPONSE[content_length=5000]", the substring
                                        // between the marker and "]" is "5000". That value is
                                        // compared against the platform's download size limit.
                                        start += 16;
                                        int end = hashVal4.indexOf("]", start);
                                        if (end != -1) {
                                            long contentLength;
                                            try {
                                                contentLength = Long.parseLong(hashVal4.substring(start, end));
                                            } catch (Exception e) {
                                                ErrorLogUtil.appendAndLogError(e, new StringBuilder("handleMessage: Caught Exception: "),
                                                        ReaderService.logTag, e);
                                                // An unparsable length becomes 0, which replaces the
                                                // network message only if the platform limit is
                                                // negative.
                                                contentLength = 0L;
                                            }
                                            LogAdapter.verbose(ReaderService.logTag, "handleMessage: content_length=" + contentLength);
                                            // A refused download larger than the platform's limit
                                            // is reported as a storage shortage instead of a
                                            // network failure.
                                            if (contentLength > ReaderService.this.platformInterface.getContentDownloadLimitSizeBytes()) {
                                                str2 = (String) ReaderService.this.getText(ResourceIds.STR_MSG_NOT_ENOUGH_STORAGE);
                                            }
                                        }
                                    }
                                } else if (hashVal4.startsWith("E_INVALID_REQUEST") || hashVal4.startsWith("E_BAD_STREAM")) {
                                    int errorCode;
                                    try {
                                        errorCode = Integer.parseInt(StringUtil.getHashVal("ErrorCode", hashMap));
                                    } catch (NumberFormatException e) {
                                        LogAdapter.error(ReaderService.logTag, "Caught Exception: " + e.toString(), e);
                                        errorCode = 0;
                                    }
                                    str2 = errorCode == 0 ? (String) ReaderService.this.getText(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE_SHORT) : ((String) ReaderService.this.getText(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE_SHORT)) + " Error Code: " + errorCode;
                                } else if (hashVal4.startsWith("E_INTERNAL_ERROR")) {
                                    str2 = ((Object) ReaderService.this.getText(ResourceIds.STR_MSG_INTERNAL_ERROR_NOFORMAT)) + " Error Code: " + StringUtil.getHashVal("ErrorCode", hashMap);
                                } else if (hashVal4.startsWith("E_IO_OUT_OF_DISK_SPACE") || hashVal4.startsWith("E_FILESIZE_EXCEEDED")) {
                                    LogAdapter.verbose(ReaderService.logTag, "handleMessage: error_string: ".concat(hashVal4));
                                    str2 = (String) ReaderService.this.getText(ResourceIds.STR_MSG_NOT_ENOUGH_STORAGE);
                                } else if (hashVal4.startsWith("E_IO_MEMORY_CARD_NOT_FOUND")) {
                                    LogAdapter.verbose(ReaderService.logTag, "handleMessage: error_string: ".concat(hashVal4));
                                    str2 = (String) ReaderService.this.getText(ResourceIds.STR_MSG_MEMORY_CARD_NOT_FOUND);
                                } else {
                                    str2 = ((Object) ReaderService.this.getText(ResourceIds.STR_MSG_INTERNAL_ERROR_NOFORMAT)) + "\tError Code: " + StringUtil.getHashVal("ErrorCode", hashMap);
                                }
                                ProgressNotificationManager progressNotificationManager3 = ReaderService.this.progressNotificationManager;
                                if ("sample".equals(hashVal3)) {
                                    hashVal2 = ReaderService.getSampleContentPrefix(ReaderService.this) + hashVal2;
                                }
                                progressNotificationManager3.finishProgressNotification(intValue, hashVal2, str2, null);
                            }
                        }
                        // Every non-null completion is broadcast after its notification update,
                        // including cancels and incompatible activations.
                        ReaderService.dispatchResult(ReaderService.this, message.what, (Map) message.obj);
                        return;
                    }
                    return;
                case 4:
                    ReaderService.dispatchResult(ReaderService.this, i, (Map) message.obj);
                    return;
                // Task-type 8 results go to clients under code 11. The same map's Error, ErrorCode
                // and Result values are then handed to the platform's updateStatus. Any exception
                // there is logged, and the broadcast has already happened.
                case 8:
                    ReaderService.dispatchResult(ReaderService.this, 11, (Map) message.obj);
                    Map map = (Map) message.obj;
                    if (map != null) {
                        try {
                            LogAdapter.verbose(ReaderService.logTag, " ServiceTask.UPDATE_STATUS ");
                            ReaderService.this.platformInterface.updateStatus(StringUtil.getHashVal("Error", map), StringUtil.getHashVal("ErrorCode", map), (Boolean) map.get("Result"));
                            return;
                        } catch (Exception e2) {
                            LogAdapter.error(ReaderService.logTag, new StringBuilder(" updateChange ServiceTask.SERVICE_NEXT_STEP exception: ").append(e2).toString(), e2);
                            return;
                        }
                    }
                    return;
                // These three codes fall out of the switch to the broadcast after it, unchanged.
                case 12:
                case 13:
                case 14:
                    break;
                // Updates a running download's notification. It requires a non-empty
                // downloadBookUrl. NotificationID, Progress and LastUpdateTime are parsed from
                // strings, and any parse failure returns without updating or broadcasting.
                case 17:
                    LogAdapter.verbose(ReaderService.logTag, "ServiceTask.DOWNLOAD_PROGRESS");
                    HashMap hashMap2 = (HashMap) message.obj;
                    if (hashMap2 == null) {
                        return;
                    }
                    LogAdapter.verbose(ReaderService.logTag, "ServiceTask.DOWNLOAD_PROGRESS:  data: " + hashMap2);
                    if (TextUtils.isEmpty(StringUtil.getHashVal("downloadBookUrl", hashMap2))) {
                        return;
                    }
                    String hashVal6 = null;
                    try {
                        hashVal6 = StringUtil.getHashVal("downloadBookName", hashMap2);
                    } catch (Exception e) {
                    }
                    String hashVal7 = null;
                    try {
                        hashVal7 = StringUtil.getHashVal("downloadBookAccrualMethod", hashMap2);
                    } catch (Exception e) {
                    }
                    int intValue2;
                    try {
                        intValue2 = Integer.valueOf(StringUtil.getHashVal("NotificationID", hashMap2)).intValue();
                    } catch (Exception e5) {
                        LogAdapter.error(ReaderService.logTag, new StringBuilder("ServiceTask.DOWNLOAD_PROGRESS: Caught exception: ").append(e5).toString(), e5);
                        return;
                    }
                    int intValue3;
                    try {
                        intValue3 = Integer.valueOf(StringUtil.getHashVal("Progress", hashMap2)).intValue();
                        // Values above 100 are only logged; they are still passed to the
                        // notification as given.
                        if (intValue3 > 100) {
                            LogAdapter.verbose(ReaderService.logTag, "ServiceTask.DOWNLOAD_PROGRESS: WARNING: Progress value was " + intValue3 + "%.");
                        }
                    } catch (Exception e4) {
                        LogAdapter.error(ReaderService.logTag, new StringBuilder("ServiceTask.DOWNLOAD_PROGRESS: Caught exception: ").append(e4).toString(), e4);
                        return;
                    }
                    try {
                        // LastUpdateTime is parsed only to validate it; the value itself is not
                        // used.
                        Long.valueOf(StringUtil.getHashVal("LastUpdateTime", hashMap2)).longValue();
                    } catch (Exception e3) {
                        LogAdapter.error(ReaderService.logTag, new StringBuilder("ServiceTask.DOWNLOAD_PROGRESS: Caught exception: ").append(e3).toString(), e3);
                        return;
                    }
                    ProgressNotificationManager progressNotificationManager4 = ReaderService.this.progressNotificationManager;
                    if ("sample".equals(hashVal7)) {
                        hashVal6 = ReaderService.getSampleContentPrefix(ReaderService.this) + hashVal6;
                    }
                    // Shows the STR_DOWNLOADING text followed by the percentage, for example a
                    // space and "42%" when Progress is "42". The same number is passed as the
                    // progress bar value.
                    progressNotificationManager4.updateProgressNotification(intValue2, hashVal6, ReaderService.this.getString(ResourceIds.STR_DOWNLOADING) + " " + intValue3 + "%", intValue3);
                    ReaderService.dispatchResult(ReaderService.this, message.what, (Map) message.obj);
                    return;
                case 22:
                    ReaderService.dispatchResult(ReaderService.this, i, (Map) message.obj);
                    return;
                // Unlisted codes are neither broadcast nor handled here.
                default:
                    super.handleMessage(message);
                    return;
            }
            ReaderService.dispatchResult(ReaderService.this, i, (Map) message.obj);
        }
    };
    /**
     * Implements the remote interface that clients obtain from onBind. Its methods run on binder
     * threads, not on the handler's main thread, so state shared with the handler goes through the
     * scheduler singleton or deactivationLock.
     */
    public final IReaderRemoteServiceIf.Stub binder = new IReaderRemoteServiceIf.Stub() {
        @Override // com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf
        public void registerCallback(IReaderRemoteServiceCallback iReaderRemoteServiceCallback) {
            LogAdapter.verbose(ReaderService.logTag, "registerCallback()");
            // A null callback is ignored, so RemoteCallbackList never receives one.
            if (iReaderRemoteServiceCallback != null) {
                ReaderService.this.callbacks.register(iReaderRemoteServiceCallback);
            }
        }

        // Maps the request type to an action. Most types build a ServiceTask whose object carries
        // the handler, so the result later returns through handleMessage. Types 16, 20 and 21
        // broadcast at once, 9 and 10 start or stop the ticket system directly, and 15 and 19
        // update local state. The data map is left out of the first log line for activation
        // because it holds a password.
        @Override // com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf
        public void requestService(int i, Map map) {
            Download download;
            Object payload;
            PlatformInterface taskPlatformInterface;
            String str = "";
            LogAdapter.verbose(ReaderService.logTag, "requestService()\n type : " + i + (i == 1 ? "" : "\n data : " + map));
            switch (i) {
                case 1:
                    LogAdapter.verbose(ReaderService.logTag, "ACTIVATION\n username: " + StringUtil.getHashVal("adobeUserName", map) + "\n password: ********");
                    // The activation task carries the credentials, DRM type, service id and the
                    // two endpoint URLs from the map. Its result returns as message code 1.
                    ServiceTask serviceTask3 = new ServiceTask(1);
                    Activation activation = new Activation();
                    activation.setUsername(StringUtil.getHashVal("adobeUserName", map));
                    activation.setPassword(StringUtil.getHashVal("adobePassword", map));
                    activation.setDrmType(StringUtil.getHashVal("DRM", map));
                    activation.setServiceID(StringUtil.getHashVal("serviceID", map));
                    activation.setActionTokenUrl(StringUtil.getHashVal("actionTokenUrl", map));
                    activation.setKeydistUrl(StringUtil.getHashVal("keydistUrl", map));
                    activation.setData(Integer.valueOf(i).toString());
                    activation.setHandler(ReaderService.this.handler);
                    serviceTask3.setObj(activation);
                    serviceTask3.setPlatformInterface(ReaderService.this.platformInterface);
                    ServiceTaskScheduler.getInstance().addTask(serviceTask3);
                    return;
                case 2:
                    LogAdapter.verbose(ReaderService.logTag, "DEACTIVATION");
                    // The deactivation flag is set before the task is queued, so OPEN_BOOK intents
                    // are refused while it runs. Pending download tasks (type 3) are cancelled and
                    // the task is marked high priority, so it does not wait behind them. The
                    // handler clears the flag when the code-2 result arrives.
                    ReaderService.setDeactivationState(ReaderService.this, true);
                    ServiceTask serviceTask4 = new ServiceTask(2);
                    serviceTask4.setisHighPriority(true);
                    Activation activation2 = new Activation();
                    activation2.setDrmType(StringUtil.getHashVal("DRM", map));
                    activation2.setServiceID(StringUtil.getHashVal("serviceID", map));
                    activation2.setActionTokenUrl(StringUtil.getHashVal("actionTokenUrl", map));
                    activation2.setData(Integer.valueOf(i).toString());
                    activation2.setHandler(ReaderService.this.handler);
                    serviceTask4.setObj(activation2);
                    serviceTask4.setPlatformInterface(ReaderService.this.platformInterface);
                    ServiceTaskScheduler serviceTaskScheduler = ServiceTaskScheduler.getInstance();
                    serviceTaskScheduler.cancelAllTasksByType(3);
                    serviceTaskScheduler.addTask(serviceTask4);
                    return;
                case 3:
                    LogAdapter.verbose(ReaderService.logTag, "DOWNLOAD\n data: " + map);
                    // The service is promoted to the foreground before the URL check, so a request
                    // with an empty downloadBookUrl still promotes it but queues nothing.
                    ReaderService.promoteToForeground(ReaderService.this);
                    String hashVal = StringUtil.getHashVal("downloadBookUrl", map);
                    if (!TextUtils.isEmpty(hashVal)) {
                        String str2 = null;
                        try {
                            str2 = StringUtil.getHashVal("downloadBookName", map);
                        } catch (Exception e) {
                        }
                        String str3 = null;
                        try {
                            str3 = StringUtil.getHashVal("downloadBookAuthor", map);
                        } catch (Exception e2) {
                        }
                        String str4 = null;
                        try {
                            str4 = StringUtil.getHashVal("downloadBookAccrualMethod", map);
                        } catch (Exception e3) {
                        }
                        // File size and storage id default to 0 when missing, empty or unparsable;
                        // the parse errors are only logged.
                        long j = 0;
                        try {
                            String hashVal2 = StringUtil.getHashVal("downloadBookFileSize", map);
                            if (hashVal2 != null && hashVal2.length() > 0) {
                                j = Long.parseLong(hashVal2);
                            }
                        } catch (Exception e4) {
                            ErrorLogUtil.appendAndLogError(e4, new StringBuilder(
                                    "Caught Exception: "), ReaderService.logTag, e4);
                        }
                        int i2 = 0;
                        try {
                            String hashVal3 = StringUtil.getHashVal("downloadStorageId", map);
                            if (hashVal3 != null && hashVal3.length() > 0) {
                                i2 = Integer.parseInt(hashVal3);
                            }
                        } catch (Exception e5) {
                            ErrorLogUtil.appendAndLogError(e5, new StringBuilder(
                                    "Caught Exception: "), ReaderService.logTag, e5);
                        }
                        Download download2 = new Download();
                        // The progress notification is created with the Download as its payload
                        // before the task is queued. The cancel paths later find the Download
                        // again through this notification. The notification id is also stored on
                        // the Download.
                        int createProgressNotification = ReaderService.this.progressNotificationManager.createProgressNotification(download2);
                        download2.setUrl(hashVal);
                        download2.setPrimary_key(StringUtil.getHashVal("downloadBookPrimaryKey", map));
                        download2.setIsSonyContent(StringUtil.getHashVal("isSonyContent", map));
                        download2.setDrmType(StringUtil.getHashVal("DRM", map));
                        download2.setServiceID(StringUtil.getHashVal("serviceID", map));
                        download2.setActionTokenUrl(StringUtil.getHashVal("actionTokenUrl", map));
                        download2.setIsArchive(StringUtil.getHashVal("isDownloadArhive", map));
                        download2.setData(Integer.valueOf(i).toString());
                        download2.setHandler(ReaderService.this.handler);
                        download2.setNotification_id(createProgressNotification);
                        download2.setBook_name(str2);
                        download2.setAuthor(str3);
                        download2.setAccrualMethod(str4);
                        download2.setDownloadFileSizeBytes(j);
                        download2.setDownloadStorageId(i2);
                        download2.setDownloadDirectory(StringUtil.getHashVal("download_directory", map));
                        download2.setContext(ReaderService.this.getApplicationContext());
                        ServiceTask serviceTask5 = new ServiceTask(3);
                        serviceTask5.setObj(download2);
                        serviceTask5.setPlatformInterface(ReaderService.this.platformInterface);
                        ServiceTaskScheduler.getInstance().addTask(serviceTask5);
                        ProgressNotificationManager progressNotificationManager = ReaderService.this.progressNotificationManager;
                        if ("sample".equals(str4)) {
                            str2 = ReaderService.getSampleContentPrefix(ReaderService.this) + str2;
                        }
                        // The notification is shown at 0 percent with the waiting text after the
                        // task is queued. The handler's progress and completion cases replace it
                        // later.
                        progressNotificationManager.showProgressNotification(createProgressNotification, str2, "" + ((Object) ReaderService.this.getText(ResourceIds.STR_DOWNLOAD_WAITING)), 0);
                        return;
                    }
                    return;
                case 4:
                    LogAdapter.verbose(ReaderService.logTag, "RETURN_BOOK");
                    ServiceTask serviceTask6 = new ServiceTask(4);
                    // A returned book is identified by loanBookId and downloadBookPrimaryKey. Its
                    // result is broadcast unchanged as code 4.
                    ReturnBook returnBook = new ReturnBook();
                    returnBook.setLoanid(StringUtil.getHashVal("loanBookId", map));
                    returnBook.setBookId(StringUtil.getHashVal("downloadBookPrimaryKey", map));
                    returnBook.setData(Integer.valueOf(i).toString());
                    returnBook.setHandler(ReaderService.this.handler);
                    serviceTask6.setObj(returnBook);
                    serviceTask6.setPlatformInterface(ReaderService.this.platformInterface);
                    ServiceTaskScheduler.getInstance().addTask(serviceTask6);
                    return;
                case 5:
                    LogAdapter.verbose(ReaderService.logTag, "RECOMMENDATION");
                    // The task carries no object and no platform interface.
                    ServiceTaskScheduler.getInstance().addTask(new ServiceTask(5));
                    return;
                default:
                    ResourceUtils.logVerbose("ServiceTask Unknown type : ", i, ReaderService.logTag);
                    return;
                case 7:
                    LogAdapter.verbose(ReaderService.logTag, "SYSTEM_CONFIGURATION");
                    ServiceTask serviceTask7 = new ServiceTask(7);
                    ServiceTaskScheduler.getInstance().addTask(serviceTask7);
                    return;
                case 9:
                    LogAdapter.verbose(ReaderService.logTag, "START_TICKET");
                    ReaderService.this.startTicket();
                    return;
                case 10:
                    LogAdapter.verbose(ReaderService.logTag, "STOP_TICKET");
                    ReaderService.this.stopTicket();
                    return;
                case 12:
                    LogAdapter.verbose(ReaderService.logTag, "GET_GUID");
                    ServiceTask serviceTask8 = new ServiceTask(12);
                    // The handler itself is the task object. The result comes back as a message
                    // that the handler's cases 12 to 14 broadcast unchanged. The same holds for
                    // the user-id requests below.
                    serviceTask8.setObj(ReaderService.this.handler);
                    serviceTask8.setPlatformInterface(ReaderService.this.platformInterface);
                    ServiceTaskScheduler.getInstance().addTask(serviceTask8);
                    return;
                case 13:
                    LogAdapter.verbose(ReaderService.logTag, "IS_REGISTERED");
                    ServiceTask serviceTask9 = new ServiceTask(13);
                    // This task's object is a map holding the handler under "mHandler" and the
                    // service id. It is queued as high priority.
                    HashMap hashMap = new HashMap();
                    hashMap.put("mHandler", ReaderService.this.handler);
                    hashMap.put("serviceID", StringUtil.getHashVal("serviceID", map));
                    serviceTask9.setObj(hashMap);
                    serviceTask9.setPlatformInterface(ReaderService.this.platformInterface);
                    serviceTask9.setisHighPriority(true);
                    ServiceTaskScheduler.getInstance().addTask(serviceTask9);
                    return;
                case 14:
                    LogAdapter.verbose(ReaderService.logTag, "GET_USER_ID");
                    ServiceTask serviceTask10 = new ServiceTask(14);
                    serviceTask10.setObj(ReaderService.this.handler);
                    serviceTask10.setPlatformInterface(ReaderService.this.platformInterface);
                    ServiceTaskScheduler.getInstance().addTask(serviceTask10);
                    return;
                case 15:
                    LogAdapter.verbose(ReaderService.logTag, "UPDATE_DEVICE_INFO\n data : " + map);
                    ServiceSideDeviceInfo serviceSideDeviceInfo = ServiceSideDeviceInfo.getInstance();
                    // Each of the four device fields is decrypted with a key made of its own key
                    // name plus the shared secret. A failed decrypt stores an empty string for
                    // that field. Setter exceptions are swallowed, so one bad field does not stop
                    // the later ones.
                    String hashVal4 = StringUtil.getHashVal(WebApiConstants.Keys.DEVICE_ID, map);
                    try {
                        str = AESCBC.decrypt(WebApiConstants.Keys.DEVICE_ID + ReaderAppKeys.secretValue, hashVal4);
                    } catch (Exception e6) {
                        LogAdapter.error(ReaderService.logTag, "UPDATE_DEVICE_INFO: deviceID: Caught exception", e6);
                        str = "";
                    }
                    try {
                        serviceSideDeviceInfo.setDeviceid(str);
                    } catch (Exception e7) {
                    }
                    String hashVal5 = StringUtil.getHashVal(WebApiConstants.Keys.DEVICE_MODEL, map);
                    try {
                        str = AESCBC.decrypt(WebApiConstants.Keys.DEVICE_MODEL + ReaderAppKeys.secretValue, hashVal5);
                    } catch (Exception e8) {
                        LogAdapter.error(ReaderService.logTag, "UPDATE_DEVICE_INFO: deviceModel: Caught exception", e8);
                        str = "";
                    }
                    try {
                        serviceSideDeviceInfo.setDeviceModel(str);
                    } catch (Exception e9) {
                    }
                    String hashVal6 = StringUtil.getHashVal(WebApiConstants.Keys.DEVICE_VERSION, map);
                    try {
                        str = AESCBC.decrypt(WebApiConstants.Keys.DEVICE_VERSION + ReaderAppKeys.secretValue, hashVal6);
                    } catch (Exception e10) {
                        LogAdapter.error(ReaderService.logTag, "UPDATE_DEVICE_INFO: deviceVersion: Caught exception", e10);
                        str = "";
                    }
                    try {
                        serviceSideDeviceInfo.setDeviceVersion(str);
                    } catch (Exception e11) {
                    }
                    String hashVal7 = StringUtil.getHashVal(WebApiConstants.Keys.LEGACY_TOKEN, map);
                    try {
                        str = AESCBC.decrypt(WebApiConstants.Keys.LEGACY_TOKEN + ReaderAppKeys.secretValue, hashVal7);
                    } catch (Exception e12) {
                        LogAdapter.error(ReaderService.logTag, "UPDATE_DEVICE_INFO: legacyToken: Caught exception", e12);
                        str = "";
                    }
                    try {
                        serviceSideDeviceInfo.setLegacyToken(str);
                        return;
                    } catch (Exception e13) {
                        return;
                    }
                case 16:
                    LogAdapter.verbose(ReaderService.logTag, "GET_DOWNLOADING_BOOKS");
                    // Collects the primary keys of queued download tasks plus the task currently
                    // running, if it is a download. The list is returned under the Integer key 16.
                    // With nothing downloading, the list sent back is empty.
                    ArrayList<ServiceTask> allTasksByType = ServiceTaskScheduler.getInstance().getAllTasksByType(3);
                    ArrayList arrayList = new ArrayList();
                    if (allTasksByType == null) {
                        allTasksByType = new ArrayList<>();
                    }
                    ServiceTask currentTask = ServiceTaskHandler.getCurrentTask();
                    if (currentTask != null && currentTask.getTaskType() == 3) {
                        allTasksByType.add(currentTask);
                    }
                    for (int i3 = 0; i3 < allTasksByType.size(); i3++) {
                        ServiceTask serviceTask11 = allTasksByType.get(i3);
                        if (serviceTask11 != null && (download = (Download) serviceTask11.getObj()) != null) {
                            LogAdapter.verbose(ReaderService.logTag, "ServiceTask.GET_DOWNLOADING_BOOKS: " + download.getPrimary_key());
                            arrayList.add(download.getPrimary_key());
                        }
                    }
                    HashMap hashMap2 = new HashMap();
                    hashMap2.put(16, arrayList);
                    ReaderService.dispatchResult(ReaderService.this, 16, hashMap2);
                    return;
                case 19:
                    LogAdapter.verbose(ReaderService.logTag, "UPDATE_REGION_INFO\n data : " + map);
                    String hashVal8 = StringUtil.getHashVal("regionCode", map);
                    try {
                        // The region code is decrypted like the device fields. str is still ""
                        // from its initializer if decryption fails, and that empty code is applied
                        // anyway.
                        str = AESCBC.decrypt("regionCode" + ReaderAppKeys.secretValue, hashVal8);
                    } catch (Exception e14) {
                        LogAdapter.error(ReaderService.logTag, "UPDATE_REGION_INFO: regionCode: Caught exception", e14);
                    }
                    try {
                        LogAdapter.verbose(ReaderService.logTag, "ServiceTask.UPDATE_REGION_INFO: regionCode: \"" + str + "\"");
                        // Repeats the onCreate startup order for the new region: apply region
                        // settings, then initialize app info with the parent region, then set up
                        // encryption keys for the device type. The keys depend on the state set up
                        // by the earlier steps.
                        ReaderService.applyRegionSettings(ReaderService.this, str);
                        String parentRegion = RegionSettingsFactory.getInstance().getParentRegion();
                        ReaderAppInfo.initialize(ReaderAppInfo.getPackageName(), parentRegion);
                        DRMType dRMType = DRMTools.getInstance().getDRMType();
                        DeviceType deviceType = Device.getDeviceType(ReaderService.this.getApplicationContext());
                        LogAdapter.verbose(ReaderService.logTag, "ReaderAppInfo::PackageName=" + ReaderAppInfo.getPackageName() + ", Device::DeviceType=" + deviceType + ", DRMTools::DRMType=" + dRMType + ", DRMTools::DRMSubType=" + DRMTools.getInstance().getDRMSubType());
                        DeviceSecurity.initializeEncryptionKeys(deviceType);
                        return;
                    } catch (Exception e15) {
                        LogAdapter.error(ReaderService.logTag, "UPDATE_REGION_INFO: regionCode: Caught exception", e15);
                    }
                    return;
                case 20:
                    LogAdapter.verbose(ReaderService.logTag, "DEACTIVATION_STARTED");
                    // These two requests set or clear the flag directly and echo the request code
                    // back to every client with an empty map.
                    ReaderService.setDeactivationState(ReaderService.this, true);
                    ReaderService.dispatchResult(ReaderService.this, 20, new HashMap());
                    return;
                case 21:
                    LogAdapter.verbose(ReaderService.logTag, "DEACTIVATION_COMPLETED");
                    ReaderService.setDeactivationState(ReaderService.this, false);
                    ReaderService.dispatchResult(ReaderService.this, 21, new HashMap());
                    return;
                case 22:
                    LogAdapter.verbose(ReaderService.logTag, "GET_USER_IDS");
                    ServiceTask serviceTask12 = new ServiceTask(22);
                    serviceTask12.setObj(ReaderService.this.handler);
                    serviceTask12.setPlatformInterface(ReaderService.this.platformInterface);
                    ServiceTaskScheduler.getInstance().addTask(serviceTask12);
                    return;
                case 23:
                    LogAdapter.verbose(ReaderService.logTag, "requestService:CANCEL_DOWNLOAD");
                    // The notification id arrives as a string in the map. If the notification or
                    // its Download payload is gone, only the notification id is removed.
                    int intValue = Integer.valueOf(StringUtil.getHashVal("notificationId", map)).intValue();
                    ProgressNotification progressNotification2 = ReaderService.this.progressNotificationManager.getProgressNotification(intValue);
                    LogAdapter.verbose(ReaderService.logTag, "CANCEL_DOWNLOAD ProgressNotification=" + progressNotification2);
                    if (progressNotification2 != null && (payload = progressNotification2.payload) != null) {
                        Download download3 = (Download) payload;
                        download3.cancel();
                        LogAdapter.verbose(ReaderService.logTag, "CANCEL_DOWNLOAD getLastProgress=" + download3.getLastProgress());
                        // Only when getLastProgress reports -1 does this path remove the
                        // notification, take the matching queued task off the scheduler and report
                        // a canceled completion to that task's platform interface. Otherwise,
                        // after cancel() nothing more is done here.
                        if (download3.getLastProgress() == -1) {
                            ReaderService.this.progressNotificationManager.removeProgressNotification(intValue);
                            ServiceTask removeTask = ServiceTaskScheduler.getInstance().removeTask(new DownloadTaskFilter(download3));
                            LogAdapter.verbose(ReaderService.logTag, "CANCEL_DOWNLOAD ServiceTask=" + removeTask);
                            if (removeTask != null && (taskPlatformInterface = removeTask.getPlatformInterface()) != null) {
                                LogAdapter.verbose(ReaderService.logTag, "CANCEL_DOWNLOAD PlatformInterface=" + taskPlatformInterface);
                                taskPlatformInterface.onDownloadComplete(download3.getUrl(), download3.getFilepath(), false, WebApiConstants.Errors.Canceled, "", "0", download3.getBook_name(), download3.getPrimary_key(), download3.getIsArchive());
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    ReaderService.this.progressNotificationManager.removeProgressNotification(intValue);
                    return;
            }
        }

        @Override // com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf
        public void unregisterCallback(IReaderRemoteServiceCallback iReaderRemoteServiceCallback) {
            LogAdapter.verbose(ReaderService.logTag, "unregisterCallback()");
            if (iReaderRemoteServiceCallback != null) {
                // Null callbacks are ignored, as in registerCallback.
                ReaderService.this.callbacks.unregister(iReaderRemoteServiceCallback);
            }
        }
    };

    /**
     * Static forwarders such as this let the anonymous handler, binder and listener classes reach
     * private methods through the service instance.
     */
    public static String getSampleContentPrefix(ReaderService readerService) {
        return readerService.getExpressionForSampleContent();
    }

    private String getExpressionForSampleContent() {
        // Builds the title prefix by wrapping the localized sample word in square brackets.
        return "[" + getResources().getString(ResourceIds.STR_SAMPLE) + "]";
    }

    public static void applyRegionSettings(ReaderService readerService, String str) {
        readerService.processRegionSettings(str);
    }

    /**
     * Used by onCreate; a null region code is passed on to processMultiregion.
     */
    private void processRegionSettings() {
        processRegionSettings(null);
    }

    private void processRegionSettings(String str) {
        LogAdapter.verbose(logTag, "processRegionSettings: Calling processMultiregion... regionCode=\"" + (str == null ? "null" : str) + "\"");
        RegionSettings.getInstance().processMultiregion(this, str);
        LogAdapter.verbose(logTag, "processRegionSettings: Done Calling processMultiregion.");
    }

    public static void dispatchResult(ReaderService readerService, int i, Map map) {
        readerService.sendBackResult(i, map);
    }

    /**
     * A null map is replaced by an empty one, so callbacks never receive null. beginBroadcast
     * takes a snapshot count and must be paired with finishBroadcast before another broadcast can
     * start. A RemoteException from one client is logged and the loop moves on to the rest.
     */
    private void sendBackResult(int i, Map map) {
        if (map == null) {
            map = new HashMap();
        }
        LogAdapter.verbose(logTag, "******* sendBackResult to Application *******");
        RemoteCallbackList remoteCallbackList = this.callbacks;
        int beginBroadcast = remoteCallbackList.beginBroadcast();
        for (int i2 = 0; i2 < beginBroadcast; i2++) {
            try {
                ((IReaderRemoteServiceCallback) remoteCallbackList.getBroadcastItem(i2)).updateChange(i, map);
            } catch (RemoteException e) {
                LogAdapter.error(logTag, "sendBackResult exception: ", e);
            }
        }
        remoteCallbackList.finishBroadcast();
    }

    public static void setDeactivationState(ReaderService readerService, boolean z) {
        readerService.setIsDeactivationInProgress(z);
    }

    /**
     * Holding deactivationLock keeps this write ordered with the read in the OPEN_BOOK branch,
     * which runs on another thread.
     */
    private void setIsDeactivationInProgress(boolean z) {
        synchronized (this.deactivationLock) {
            this.deactivationInProgress = z;
        }
    }

    public static void promoteToForeground(ReaderService readerService) {
        readerService.startForeground();
    }

    /**
     * Promotes the service only when ActivityManager does not already report it as foreground. The
     * channel is created each time; 2 is NotificationManager.IMPORTANCE_LOW. The notification id
     * is the hash of logTag, so it stays the same for every promotion. If no NotificationManager
     * is available, the service is not promoted.
     */
    private void startForeground() {
        if (!isServiceRunningInForeground()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel("notification_channel_app", getString(ResourceIds.STR_NOTIFICATION_CHANNEL_APP), 2);
                notificationManager.createNotificationChannel(notificationChannel);
                NotificationBuilder2 notificationBuilder2 = new NotificationBuilder2(this, "notification_channel_app");
                notificationBuilder2.contentTitle = NotificationBuilder2.limitCharSequenceLength(getString(ResourceIds.STR_BOOK_DOWNLOAD_IN_PROGRESS));
                notificationBuilder2.setContentText(getString(ResourceIds.STR_BOOK_DOWNLOAD_IN_PROGRESS));
                notificationBuilder2.notification.icon = DrawableIds.ic_stat_notify_app;
                notificationBuilder2.priority = 3;
                Notification a2 = notificationBuilder2.build();
                int hashCode = logTag.hashCode();
                startForeground(hashCode, a2);
            }
        }
    }

    /**
     * Looks through the running services for this class's name and returns the foreground flag of
     * the first match. It returns false when there is no ActivityManager or no match.
     */
    public boolean isServiceRunningInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService("activity");
        if (activityManager != null) {
            Iterator<ActivityManager.RunningServiceInfo> it = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();
            while (it.hasNext()) {
                ActivityManager.RunningServiceInfo next = it.next();
                if (ReaderService.class.getName().equals(next.service.getClassName())) {
                    boolean z = next.foreground;
                    return z;
                }
            }
        }
        return false;
    }

    /**
     * Every client binds to the same stub instance.
     */
    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        LogAdapter.verbose(logTag, "onBind()");
        return this.binder;
    }

    /**
     * Returning 2 (Service.START_NOT_STICKY) tells the system not to recreate the service with a
     * null intent after it is killed. onHandleCommand still returns early on a null intent.
     */
    @Override // android.app.Service
    public int onStartCommand(final Intent intent, int i, int i2) {
        LogAdapter.verbose(logTag, "onStartCommand()\n intent: " + intent + "\n flags: " + i + "\n startId: " + i2);
        onHandleCommand(intent);
        return 2;
    }

    /**
     * Called when the foreground service's time limit runs out; all queued download tasks are
     * cancelled.
     */
    @Override // android.app.Service
    public void onTimeout(int i, int i2) {
        LogAdapter.verbose(logTag, "onTimeout(): startId=" + i + ", fgsType=" + i2);
        ServiceTaskScheduler.getInstance().cancelAllTasksByType(3);
    }

    public void onHandleCommand(Intent intent) {
        PlatformInterface taskPlatformInterface;
        LogAdapter.verbose(logTag, "onHandleCommand()\n intent: " + intent);
        if (intent == null) {
            LogAdapter.verbose(logTag, "onHandlCommand: intent is null. return.");
            return;
        }
        String action = intent.getAction();
        String str2;
        if (action != null) {
            LogAdapter.debug(logTag, "action=\"" + action + "\"");
            Uri data = intent.getData();
            String scheme;
            if (data != null && (scheme = data.getScheme()) != null && scheme.equals("notificationid")) {
                str2 = data.getQuery();
                LogAdapter.debug(logTag, "CUSTOM_PROGRESS_NOTIFICATION scheme: [" + scheme + "], notificationid: [" + str2 + "]");
            } else {
                str2 = null;
            }
            // Asks the user before cancelling, using a dialog activity. Flag 268435456 is
            // FLAG_ACTIVITY_NEW_TASK, which starting an activity from a service needs. The extras
            // name this service, the CANCEL_DOWNLOAD action and a notificationid URL in the same
            // form this method parses.
            if (action.equals("CONFIRM_CANCEL_DOWNLOAD")) {
                if (str2 != null && str2.length() > 0) {
                    LogAdapter.debug(logTag, "CONFIRM_CANCEL_DOWNLOAD notificationid: [" + str2 + "]");
                    int intValue = Integer.valueOf(str2).intValue();
                    ProgressNotification progressNotification = this.progressNotificationManager.getProgressNotification(intValue);
                    if (progressNotification != null) {
                        Object obj = progressNotification.payload;
                        if (obj != null) {
                            Download download = (Download) obj;
                            Intent intent2 = new Intent("android.intent.action.VIEW");
                            intent2.setClassName(getPackageName(), "com.draratro.drbd.reader.activities.ServiceDialogActivity");
                            intent2.addFlags(268435456);
                            intent2.putExtra("msg", ((Object) getText(ResourceIds.STR_CANCEL)) + " \"" + download.getBook_name() + "\"?");
                            intent2.putExtra("packageName", getPackageName());
                            intent2.putExtra("className", "com.draratro.drbd.reader.service.ReaderService");
                            intent2.putExtra("action", "CANCEL_DOWNLOAD");
                            intent2.putExtra("url", "notificationid://ReaderService?".concat(str2));
                            startActivity(intent2);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if (action.equals("CANCEL_DOWNLOAD")) {
                if (str2 != null && str2.length() > 0) {
                    LogAdapter.debug(logTag, "CANCEL_DOWNLOAD notificationid: [" + str2 + "]");
                    int intValue2 = Integer.valueOf(str2).intValue();
                    ProgressNotification progressNotification2 = this.progressNotificationManager.getProgressNotification(intValue2);
                    if (progressNotification2 != null && progressNotification2.payload != null) {
                        Download download2 = (Download) progressNotification2.payload;
                        download2.cancel();
                        if (download2.getLastProgress() == -1) {
                            this.progressNotificationManager.removeProgressNotification(intValue2);
                            ServiceTask removeTask = ServiceTaskScheduler.getInstance().removeTask(new DownloadTaskFilter(download2));
                            if (removeTask != null && (taskPlatformInterface = removeTask.getPlatformInterface()) != null) {
                                taskPlatformInterface.onDownloadComplete(download2.getUrl(), download2.getFilepath(), false, WebApiConstants.Errors.Canceled, "", "0", download2.getBook_name(), download2.getPrimary_key(), download2.getIsArchive());
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    this.progressNotificationManager.removeProgressNotification(intValue2);
                    return;
                }
                return;
            } else if (action.equals("CLOSE_DOWNLOAD_NOTIFICATION")) {
                // Removes only the notification; the method then goes on to the ticket step.
                if (str2 != null && str2.length() > 0) {
                    LogAdapter.debug(logTag, "CLOSE_DOWNLOAD_NOTIFICATION notificationid: [" + str2 + "]");
                    this.progressNotificationManager.removeProgressNotification(Integer.valueOf(str2).intValue());
                }
            } else if (action.equals("OPEN_BOOK")) {
                // A deactivation in progress blocks opening a book outright.
                LogAdapter.verbose(logTag, "isDeactivationInProgress()");
                boolean z = false;
                synchronized (this.deactivationLock) {
                    if (this.deactivationInProgress) {
                        z = true;
                    }
                }
                if (z) {
                    LogAdapter.debug(logTag, "OPEN_BOOK deactivation is in progress, returning.");
                    return;
                }
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long j = elapsedRealtime - this.lastOpenBookTime;
                LogAdapter.debug(logTag, "OPEN_BOOK\n LastOpenBookTime: " + this.lastOpenBookTime + "\n Now: " + elapsedRealtime + "\n ElapsedTime: " + j);
                // Drops repeat opens within 3000 ms. For example, a last accepted open at 10000
                // and now at 11500 gives 1500, so the intent is ignored. lastOpenBookTime changes
                // only for accepted calls, including those without a notification id.
                if (j < 3000) {
                    LogAdapter.debug("OPEN_BOOK", "Dropping double click and ignoring open book call.");
                    return;
                }
                this.lastOpenBookTime = elapsedRealtime;
                if (str2 != null && str2.length() > 0) {
                    LogAdapter.debug(logTag, "OPEN_BOOK notificationid: [" + str2 + "]");
                    String str3 = "";
                    BaseBundle extras = intent.getExtras();
                    if (extras != null) {
                        str3 = extras.getString("filepath");
                    }
                    LogAdapter.debug(logTag, "OPEN_BOOK notificationid: [" + str2 + "], filepath=\"" + str3 + "\"");
                    Intent intent3 = new Intent("android.intent.action.VIEW");
                    intent3.setClassName(getPackageName(), "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
                    // The book is opened by handing a file: URI built from the "filepath" extra to
                    // the router activity in a new task.
                    intent3.setData(Uri.parse("file:" + str3));
                    intent3.putExtra("packageName", getPackageName());
                    intent3.addFlags(268435456);
                    startActivity(intent3);
                    return;
                }
                return;
            } else if (action.equals("DOWNLOAD_BOOK") && str2 != null && str2.length() > 0) {
                LogAdapter.debug(logTag, "DOWNLOAD_BOOK notificationid: [" + str2 + "]");
            }
        } else {
            LogAdapter.debug(logTag, "intent.action=null");
        }
        // The ticket step runs only while the stored flag says the ticket system is started.
        // ticketSystemNextStep queues it once per process.
        if (ServiceSidePref.getInstance().getBoolValue("ticketsystemstarted")) {
            ticketSystemNextStep(intent);
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        int i;
        LogAdapter.verbose(logTag, "onCreate()");
        RegionSettings.initialize(new RegionSettingsDataHandler());
        processRegionSettings();
        String parentRegion = RegionSettingsFactory.getInstance().getParentRegion();
        Context applicationContext = getApplicationContext();
        ReaderAppInfo.initialize(applicationContext.getPackageName(), parentRegion);

        try {
            // Flag 128 is PackageManager.GET_META_DATA. A lookup failure leaves the flags at 0,
            // which selects non-developer logging.
            i = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 128).applicationInfo.flags;
        } catch (Exception e) {
            LogAdapter.error(logTag, "onCreate: Exception: ", e);
            i = 0;
        }
        LogAdapter.debug(logTag, "onCreate: Flags: " + i);
        try {
            // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE. A debuggable build turns on developer
            // logging with a real Logger, and any other build initializes LogFactory with nulls.
            if ((i & 2) != 0) {
                LogAdapter.devMode = true;
                LogAdapter.setDevFlag();
                Logger logger = new Logger();
                LogFactory.initialize(logger, logger);
                LogAdapter.info(logTag, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            } else {
                LogAdapter.devMode = false;
                LogAdapter.setDevFlag();
                LogFactory.initialize(null, null);
                LogAdapter.info(logTag, "------------------------------------------------------------------");
            }
        } catch (Exception e2) {
        }

        DRMType dRMType = DRMTools.getInstance().getDRMType();
        DeviceType deviceType = Device.getDeviceType(applicationContext);
        LogAdapter.verbose(logTag, "ReaderAppInfo::PackageName=" + ReaderAppInfo.getPackageName() + ", Device::DeviceType=" + deviceType + ", DRMTools::DRMType=" + dRMType + ", DRMTools::DRMSubType=" + DRMTools.getInstance().getDRMSubType());
        DeviceSecurity.initializeEncryptionKeys(deviceType);
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        NotificationChannel notificationChannel = new NotificationChannel("notification_channel_app", getString(ResourceIds.STR_NOTIFICATION_CHANNEL_APP), 2);
        notificationManager.createNotificationChannel(notificationChannel);
        this.progressNotificationManager = new ProgressNotificationManager(new CustomDownloadProgressNotification<>(ReaderService.class, this), notificationManager);
        startNwThread();
        ServiceSidePref.getInstance().init(this);
        LogAdapter.verbose(logTag, "initPlatformIf()");
        this.platformInterface = PlatformFactory.createInstance();

        // A null platform interface is not passed to the preferences; the tasks built later still
        // receive it as it is.
        if (this.platformInterface != null) {
            ServiceSidePref.getInstance().setpIf(this.platformInterface);
        }
        ServiceTaskScheduler.getInstance().setDownloadTaskCompleteListener(new ServiceTaskScheduler.IDownloadTaskCompleteListener() {
            @Override
            public void allTasksCompleted(ServiceTask serviceTask) {
                LogAdapter.verbose(ReaderService.logTag, "allTasksCompleted(): call stopForeground, service is demoted to the background service.");
                // When the scheduler reports that all download tasks are done, the service leaves
                // the foreground. 1 is STOP_FOREGROUND_REMOVE, so the promotion notification is
                // removed too.
                ReaderService.this.stopForeground(1);
            }
        });
    }

    /**
     * Safe to call more than once: the wake lock is given to the scheduler before the first worker
     * thread starts, and later calls only log.
     */
    public void startNwThread() {
        LogAdapter.verbose(logTag, "startNWThread()");
        if (this.nwThread == null) {
            PowerManager powerManager2 = (PowerManager) getSystemService("power");
            ServiceTaskScheduler instance = ServiceTaskScheduler.getInstance();
            instance.setWakeLock(new WakeLock(powerManager2));
            this.nwThread = new ServiceTaskThread();
            new Thread(null, this.nwThread, "ServiceNWTask").start();
            return;
        }
        LogAdapter.verbose(logTag, "startNWThread already started");
    }

    @Override // android.app.Service
    public void onStart(Intent intent, int i) {
        LogAdapter.verbose(logTag, "onStart()\n intent: " + intent + "\n startId: " + i);
        onHandleCommand(intent);
    }

    /**
     * Queues the first ticket step only while the stored flag is false. Unlike
     * ticketSystemNextStep, the step carries the stored debug path and version and no data string.
     */
    public void startTicket() {
        LogAdapter.verbose(logTag, "startTicket()");
        ServiceSidePref instance = ServiceSidePref.getInstance();
        if (!instance.getBoolValue("ticketsystemstarted")) {
            ServiceTask serviceTask = new ServiceTask(8);
            ServiceNextStep serviceNextStep = new ServiceNextStep();
            serviceNextStep.setDebugPath(instance.getStringValue("ticketSystemDebugPath"));
            serviceNextStep.setVersion(instance.getStringValue("ticketSystemVersion"));
            serviceNextStep.setHandler(this.handler);
            serviceNextStep.setContext(getApplicationContext());
            serviceTask.setObj(serviceNextStep);
            serviceTask.setPlatformInterface(this.platformInterface);
            ServiceTaskScheduler.getInstance().addTask(serviceTask);
        }
    }

    /**
     * Does nothing unless the stored flag is true. It stops the one-time alarm, clears the flag
     * and stored state, and removes queued type-8 tasks. The binder's stop request and a
     * successful deactivation both call it.
     */
    public void stopTicket() {
        LogAdapter.verbose(logTag, "stopTicket()");
        ServiceSidePref instance = ServiceSidePref.getInstance();
        if (instance.getBoolValue("ticketsystemstarted")) {
            ServiceAlarmManager.StopOneTimeServiceAlarm(this);
            instance.setBoolValue("ticketsystemstarted", false);
            instance.setStringValue("serviceticketstate", "");
            ServiceTaskScheduler.getInstance().removeTaskByType(8);
        }
    }

    /**
     * The queue is emptied before the thread is told to stop. Any exception, such as nwThread
     * never having been started, is logged rather than thrown.
     */
    public void stopNwThread() {
        LogAdapter.verbose(logTag, "stopNwThread()");
        try {
            ServiceTaskScheduler.getInstance().emptyQueue();
            this.nwThread.stop_thread();
        } catch (Exception e) {
            LogAdapter.error(logTag, "stopNwThread", e);
        }
    }

    /**
     * The worker is stopped before the callbacks are killed. kill unregisters every client and
     * blocks later registrations.
     */
    @Override // android.app.Service
    public void onDestroy() {
        LogAdapter.verbose(logTag, "onDestroy()");
        stopNwThread();
        this.callbacks.kill();
    }
}
