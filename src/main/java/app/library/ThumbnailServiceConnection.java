/*
 * Connects a bound thumbnail service to its BookThumbnailServiceProvider. On connect it stores the
 * binder as the provider's service interface and starts a background thread for the provider; on
 * disconnect it unbinds the provider. Setting the public closed flag turns both callbacks into
 * no-ops.
 */
package app.library;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;

import app.resources.BackgroundTaskRunnable;

import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService;
import com.draratro.drbd.reader.android.util.LogAdapter;

public final class ThumbnailServiceConnection implements ServiceConnection {

    @NonNull
    public final BookThumbnailServiceProvider owner;
    @NonNull
    public final String tag;
    public boolean closed;

    public ThumbnailServiceConnection(@NonNull BookThumbnailServiceProvider service) {
        this.owner = service;
        this.tag = "h:" + ThumbnailServiceConnection.class.getSimpleName();
        this.closed = false;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        if (this.closed) return;
        LogAdapter.verbose(this.tag, "onServiceConnected()");
        // asInterface wraps the raw binder in the AIDL interface.
        this.owner.service = IThumbnailService.Stub.asInterface(service);
        // The thread starts while this code holds the provider's lock, so the new task cannot
        // enter code synchronized on the provider until this block ends.
        synchronized (this.owner) {
            BackgroundTaskRunnable taskRunnable = new BackgroundTaskRunnable(this.owner, 1);
            new Thread(taskRunnable).start();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        if (this.closed) return;
        LogAdapter.verbose(this.tag, "onServiceDisconnected()");
        BookThumbnailServiceProvider.unbind(this.owner);
    }
}
