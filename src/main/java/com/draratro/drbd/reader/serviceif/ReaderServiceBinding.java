/*
 * Starts and binds ReaderService and turns its asynchronous replies into either listener calls or
 * synchronous results. init starts the service and binds to it. On connection, the remote
 * interface is stored, serviceCallback is registered, and the listeners are told. requestService
 * sends a task, and for certain task types it blocks on authSemaphore until updateChange saves the
 * reply in responseData and releases a permit. Other reply types go straight to PlatformInterface
 * methods. serviceIf, connectionEstablished and responseData are shared between these paths.
 * responseData is one slot used by every waiting caller.
 */
package com.draratro.drbd.reader.serviceif;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;


import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.service.ReaderService;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import app.resources.ErrorLogUtil;

import platform.PlatformInterface;
import platform.ReaderConnectionListener;

public class ReaderServiceBinding {
    public static ReaderServiceBinding instance = null;

    /**
     * The semaphore starts with zero permits, so acquire blocks until updateChange releases one. A
     * reply that arrives before the caller reaches acquire leaves a permit behind and is not lost.
     * Fairness wakes waiters in the order they arrived.
     */
    public final Semaphore authSemaphore = new Semaphore(0, true);
    /**
     * The callbalk object which is called when the service connection is established.
     */
    public ReaderConnectionListener connectionCallback = null;
    /**
     * Set on connection and cleared on disconnection. restartAndBindService uses it to decide
     * whether to bind again.
     */
    public boolean connectionEstablished = false;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogAdapter.verbose("ReaderServiceBinding", "Service connection established");
            final ReaderServiceBinding binding = ReaderServiceBinding.this;
            binding.connectionEstablished = true;
            binding.serviceIf = IReaderRemoteServiceIf.Stub.asInterface(service);
            try {
                // If registration fails, the connection still counts as established, but no
                // updateChange arrives through this binding.
                binding.serviceIf.registerCallback(binding.serviceCallback);
            } catch (RemoteException e) {
                LogAdapter.verbose("ReaderServiceBinding", "Failed to add listener: " + e.toString());
            }
            if (binding.serviceListener != null) {
                binding.serviceListener.onReaderServiceConnected();
            }
            if (binding.connectionCallback != null) {
                // The one-shot connection callback runs on a new thread and is cleared afterwards,
                // so it fires once per init. It may block, for example in requestService, without
                // holding up the thread that delivers connection events.
                new Thread(new Runnable() {
                    public void run() {
                        binding.connectionCallback.onReaderServiceConnected();
                        binding.connectionCallback = null;
                    }
                }).start();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            LogAdapter.verbose("ReaderServiceBinding", "Service connection closed");
            final ReaderServiceBinding binding = ReaderServiceBinding.this;
            if (binding.serviceListener != null) {
                binding.serviceListener.onReaderServiceDisconnected();
            }
            // With serviceIf null, requestService logs and returns null without sending anything.
            binding.serviceIf = null;
            binding.connectionEstablished = false;
            // Wake callers still waiting for a result that can no longer arrive.
            binding.authSemaphore.release(binding.authSemaphore.getQueueLength());
        }
    };
    /**
     * Receives the routed results. The updateChange branches call it inside try blocks, so a null
     * listener ends up as a logged exception instead of a crash.
     */
    public PlatformInterface serviceListener = null;
    /**
     * Written by updateChange just before it releases the semaphore, then read and cleared by the
     * waiter in requestService.
     */
    public HashMap responseData = null;
    /**
     * The callback which receives the result of a request.
     */
    public final IReaderRemoteServiceCallback.Stub serviceCallback = new IReaderRemoteServiceCallback.Stub() {
        public void updateChange(int tasktype, Map value) throws RemoteException {
            LogAdapter.verbose("ReaderServiceBinding$serviceListener", " updateChange type " + tasktype + " value: " + value);
            final ReaderServiceBinding binding = ReaderServiceBinding.this;
            // Type 2 first goes to checkForDrmCorruption. Because the check below lets types 1 and
            // 2 through, it then also takes the waiting-caller path.
            if (tasktype == 2) {
                LogAdapter.verbose("ReaderServiceBinding$serviceListener", "TaskType : DEACTIVATION");
                try {
                    binding.serviceListener.checkForDrmCorruption(tasktype, value);
                } catch (Exception e) {
                    ErrorLogUtil.appendAndLogError(e, new StringBuilder("updateChange type ").append(tasktype).append(" exception: "),
                            "ReaderServiceBinding$serviceListener", e);
                }

            }
            // Types 1, 2, 12-14, 16 and 20-22 hand their result to a caller waiting in requestService().
            handled:
            {
                // Trace: type 12 is not 3, 4, 16 or 17, so it reaches the switch. There it breaks
                // out of the switch only and falls through to the release. Type 16 skips the inner
                // checks and also reaches the release. An unlisted type such as 5 hits default and
                // does nothing.
                if (tasktype != 1 && tasktype != 2) {
                    if (tasktype == 3) {
                        LogAdapter.verbose("ReaderServiceBinding$serviceListener", "TaskType : DOWNLOAD");
                        // A null DOWNLOAD result returns at once. That skips both the listener
                        // call and the DRM check after the labeled block.
                        if (value == null) {
                            return;
                        }
                        try {
                            LogAdapter.verbose("ReaderServiceBinding$serviceListener", " ServiceTask.DOWNLOAD ");
                            // Missing keys become null arguments. A value of the wrong type throws
                            // ClassCastException, which the catch logs.
                            binding.serviceListener.onDownloadComplete(
                                    (String) value.get("downloadBookUrl"),
                                    (String) value.get("downloadBookFileLoc"),
                                    (Boolean) value.get("Result"),
                                    (WebApiConstants.Errors) value.get("Error"),
                                    (String) value.get("ErrorString"),
                                    (String) value.get("ErrorCode"),
                                    (String) value.get("downloadBookName"),
                                    (String) value.get("downloadBookPrimaryKey"),
                                    (String) value.get("isDownloadArhive"));
                            // For type 3, leaving the block leads to the checkForDrmCorruption
                            // call at the end, so the DRM check runs after the listener has been
                            // told.
                            break handled;
                        } catch (Exception e2) {
                            ErrorLogUtil.appendAndLogError(e2, new StringBuilder("updateChange type ").append(tasktype).append(" exception: "),
                                    "ReaderServiceBinding$serviceListener", e2);
                            break handled;
                        }
                    }
                    if (tasktype == 4) {
                        LogAdapter.verbose("ReaderServiceBinding$serviceListener", "TaskType : RETURN_BOOK");
                        // A null RETURN_BOOK result returns without calling the listener.
                        if (value == null) {
                            return;
                        }
                        try {
                            LogAdapter.verbose("ReaderServiceBinding$serviceListener", " ServiceTask.RETURN_BOOK ");
                            binding.serviceListener.returnBookComplete((String) value.get("loanBookId"), (String) value.get("downloadBookPrimaryKey"), (Boolean) value.get("Result"));
                            break handled;
                        } catch (Exception e3) {
                            ErrorLogUtil.appendAndLogError(e3, new StringBuilder("updateChange type ").append(tasktype).append(" exception: "),
                                    "ReaderServiceBinding$serviceListener", e3);
                            break handled;
                        }
                    }
                    if (tasktype != 16) {
                        if (tasktype == 17) {
                            LogAdapter.verbose("ReaderServiceBinding$serviceListener", "TaskType : DOWNLOAD_PROGRESS");
                            // Type 17 has no null check. A null map or a missing "Progress" key
                            // throws, and the catch logs it. Progress is converted through
                            // toString, so both 42 and "42" become 42.
                            try {
                                String downloadBookPrimaryKey = (String) value.get("downloadBookPrimaryKey");
                                int progress = Integer.parseInt(value.get("Progress").toString());
                                LogAdapter.verbose("ReaderServiceBinding$serviceListener", "ServiceTask.DOWNLOAD_PROGRESS");
                                LogAdapter.verbose("ReaderServiceBinding$serviceListener", "ServiceTask.DOWNLOAD_PROGRESS: downloadBookPrimaryKey=" + downloadBookPrimaryKey);
                                LogAdapter.verbose("ReaderServiceBinding$serviceListener", "ServiceTask.DOWNLOAD_PROGRESS: progress=" + progress + "%");
                                binding.serviceListener.onDownloadProgress(downloadBookPrimaryKey, progress);
                                break handled;
                            } catch (Exception e5) {
                                ErrorLogUtil.appendAndLogError(e5, new StringBuilder("ServiceTask.DOWNLOAD_PROGRESS: "),
                                        "ReaderServiceBinding$serviceListener", e5);
                                break handled;
                            }
                        }
                        switch (tasktype) {
                            case 11:
                                LogAdapter.verbose("ReaderServiceBinding$serviceListener", "TaskType : UPDATE_STATUS");
                                // A null UPDATE_STATUS result returns without calling the
                                // listener.
                                if (value == null) {
                                    return;
                                }
                                try {
                                    LogAdapter.verbose("ReaderServiceBinding$serviceListener", " ServiceTask.UPDATE_STATUS ");
                                    binding.serviceListener.updateStatus((String) value.get("Error"), (String) value.get("ErrorCode"), (Boolean) value.get("Result"));
                                    break handled;
                                } catch (Exception e4) {
                                    ErrorLogUtil.appendAndLogError(e4, new StringBuilder("updateChange type ").append(tasktype).append(" exception: "),
                                            "ReaderServiceBinding$serviceListener", e4);
                                    break handled;
                                }
                            case 12:
                            case 13:
                            case 14:
                            case 20:
                            case 21:
                            case 22:
                                // This break leaves only the switch, so these types carry on to
                                // the semaphore release below.
                                break;
                            default:
                                break handled;
                        }
                    }
                }
                LogAdapter.verbose("ReaderServiceBinding$serviceListener", "TaskType : OTHERS(" + tasktype + ")");
                try {
                    // A Map that is not a HashMap fails this cast. The Throwable handler still
                    // releases the waiter and then rethrows. In that case responseData keeps its
                    // earlier value.
                    binding.responseData = (HashMap) value;
                    LogAdapter.verbose("ReaderServiceBinding$serviceListener", " CALLING NOTIFY to wakeup WAIT on auth semaphore address: " + binding.authSemaphore + " [calling object address: " + this + "]");
                    binding.authSemaphore.release();
                } catch (Throwable th) {
                    binding.authSemaphore.release();
                    throw th;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(" DONE CALLING NOTIFY to wakeup WAIT on auth semaphore address: ");
                sb.append(binding.authSemaphore);
                sb.append(" [calling object address: ");
                sb.append(this);
                sb.append("]");
                LogAdapter.verbose("ReaderServiceBinding$serviceListener", sb.toString());
            }
            // Only type 3 gets here, through the DOWNLOAD branch's break, so this check runs after
            // onDownloadComplete.
            if (tasktype == 3) {
                LogAdapter.verbose("ReaderServiceBinding$serviceListener", "TaskType : DOWNLOAD");
                try {
                    binding.serviceListener.checkForDrmCorruption(tasktype, value);
                } catch (Exception e6) {
                    ErrorLogUtil.appendAndLogError(e6, new StringBuilder("updateChange type ").append(tasktype).append(" exception: "),
                            "ReaderServiceBinding$serviceListener", e6);
                }

            }
        }
    };
    /**
     * Null before the first connection and after a disconnection. It is set from the binder in
     * onServiceConnected.
     */
    public IReaderRemoteServiceIf serviceIf;

    private ReaderServiceBinding() {
    }

    /**
     * Only the reference is dropped, without unbinding. The next getInstance builds a new object
     * with its own semaphore and fields.
     */
    public static void destroyInstance() {
        synchronized (ReaderServiceBinding.class) {
            instance = null;
        }
    }

    public static ReaderServiceBinding getInstance() {
        synchronized (ReaderServiceBinding.class) {
            if (instance == null) {
                instance = new ReaderServiceBinding();
            }
        }
        return instance;
    }

    /**
     * The callback is unregistered before unbinding. Unbinding a connection that was never bound
     * throws, and the catch logs it. serviceIf and connectionEstablished are not changed here.
     */
    public void close(Context appcontext) {
        try {
            IReaderRemoteServiceIf iReaderRemoteServiceIf = this.serviceIf;
            if (iReaderRemoteServiceIf != null) {
                iReaderRemoteServiceIf.unregisterCallback(this.serviceCallback);
            }
            appcontext.unbindService(this.serviceConnection);
        } catch (Exception exception) {
            LogAdapter.error("ReaderServiceBinding", new StringBuilder("Failed to unbind from the service: ").append(exception).toString(), exception);
        }
    }

    public boolean getIsConnectionEstablished() {
        LogAdapter.verbose("ReaderServiceBinding", "getIsConnectionEstablished : " + this.connectionEstablished);
        return this.connectionEstablished;
    }

    public void init(Context appcontext, PlatformInterface platformInterface) {
        init(appcontext, platformInterface, null);
    }

    /**
     * Sends the task and returns the reply map only for the waiting types. For other types, or
     * when there is no connection or a RemoteException occurs, it returns null.
     */
    public HashMap requestService(int tasktype, Map attributes) {
        HashMap newAttributes = null;
        String str = "ReaderServiceBinding";
        // For type 1 the attributes are left out of the log line.
        LogAdapter.verbose(str, "requestService()  type: " + tasktype + (tasktype == 1 ? "" : " data: " + attributes));
        if (this.serviceIf != null) {
            try {
                Map requestAttributes;
                if (attributes == null) {
                    // A null attributes map is replaced with an empty one before it is sent.
                    requestAttributes = new HashMap<>();
                } else {
                    requestAttributes = attributes;
                }
                this.serviceIf.requestService(tasktype, requestAttributes);
                // This list has to match the types that updateChange releases for. A type that
                // waits here but is never released blocks until disconnection or interrupt. A type
                // released with no waiter leaves a spare permit, so the next waiting request
                // returns immediately with whatever responseData holds.
                if (tasktype == 1 || tasktype == 20 || tasktype == 2 || tasktype == 21 || tasktype == 12 || tasktype == 14 || tasktype == 22 || tasktype == 16 || tasktype == 13) {
                    // An interrupt ends the wait and returns null with the interrupt status kept;
                    // a service disconnect also wakes the waiter.
                    while (true) {
                        try {
                            LogAdapter.verbose(str, "WAITING on auth semaphore address: " + this.authSemaphore + " [calling object address: " + this + "]");
                            this.authSemaphore.acquire();
                            break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            return null;
                        }
                    }
                    LogAdapter.verbose(str, "DONE WAITING on auth semaphore address: " + this.authSemaphore + " [calling object address: " + this + "]");
                    // The slot is cleared after reading so a later caller does not get this reply.
                    // After a disconnect wake-up it is usually null, so the method returns null.
                    newAttributes = this.responseData;
                    this.responseData = null;
                }
            } catch (RemoteException e2) {
                // A failed remote call is only logged, and the method returns null.
                LogAdapter.verbose(str, "requestService RemoteException: " + e2.toString());
            }
        } else {
            LogAdapter.verbose(str, "requestService -- serviceif=null");
        }
        LogAdapter.verbose(str, "requestService -- serviceif " + tasktype + " response : " + newAttributes);
        return newAttributes;
    }

    /**
     * When no connection exists, the service is bound again using the PlatformInterface stored in
     * AppPreferencesIf. If that is null, nothing happens and the callback is never called. When
     * already connected, the callback runs at once on the caller's thread.
     */
    public void restartAndBindService(Context appcontext, ReaderConnectionListener callback) {
        if (!getIsConnectionEstablished()) {
            LogAdapter.verbose("ReaderServiceBinding", "No service connection is established.");
            PlatformInterface platformInterface = AppPreferencesIf.getInstance().getpIf();
            if (platformInterface != null) {
                LogAdapter.verbose("ReaderServiceBinding", "Restart service and bind.");
                init(appcontext, platformInterface, callback);
            }
        } else {
            LogAdapter.verbose("ReaderServiceBinding", "Service connection has been established already.");
            if (callback != null) {
                callback.onReaderServiceConnected();
            }
        }
    }

    /**
     * Each call replaces the listener and the pending one-shot callback. The service is started as
     * well as bound, so it stays running after the binding ends. Bind flag 1 is
     * Context.BIND_AUTO_CREATE.
     */
    public void init(Context appcontext, PlatformInterface platformInterface, ReaderConnectionListener callback) {
        this.serviceListener = platformInterface;
        this.connectionCallback = callback;
        try {
            Intent intent = new Intent(appcontext, ReaderService.class);
            appcontext.startService(new Intent(appcontext, ReaderService.class));
            appcontext.bindService(intent, this.serviceConnection, 1);
        } catch (Exception e) {
            LogAdapter.error("ReaderServiceBinding", new StringBuilder("init exception : ").append(e).toString(), e);
        }
    }
}
