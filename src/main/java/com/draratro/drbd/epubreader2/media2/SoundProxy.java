package com.draratro.drbd.epubreader2.media2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading screen's connection to the application's sound service (IReaderApplication
 * getSoundServiceClass) through a media browser. Requests made before the connection stands wait
 * and go out once it does. Play and seek_and_play send the audio spec with playFromMediaId; the
 * other requests are the service's custom actions.
 */
public class SoundProxy extends ISoundProxy {
    private final Context mContext;
    private final Class<?> mServiceClass;
    private MediaBrowserCompat mBrowser;
    private MediaControllerCompat mController;
    private final List<Runnable> mPending = new ArrayList<>();

    public static ISoundProxy newInstance(Context context) {
        return new SoundProxy(context);
    }

    private SoundProxy(Context context) {
        // The application context is kept, so the connection doesn't hold on to a screen's
        // context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Class<?> serviceClass = null;
        // Without IReaderApplication there is no service class. connect() then does nothing, and
        // requests only wait in mPending until close().
        if (mContext instanceof IReaderApplication) {
            serviceClass = ((IReaderApplication) mContext).getSoundServiceClass();
        }
        mServiceClass = serviceClass;
    }

    private void connect() {
        // One browser at a time. Requests made while it connects only join the queue.
        if (mBrowser != null || mServiceClass == null) {
            return;
        }
        mBrowser = new MediaBrowserCompat(mContext, new ComponentName(mContext, mServiceClass),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // A callback that arrives after close() finds no browser and is ignored.
                        if (mBrowser == null) {
                            return;
                        }
                        mController = new MediaControllerCompat(mContext, mBrowser.getSessionToken());
                        List<Runnable> pending;
                        synchronized (mPending) {
                            // Copied and cleared under the lock and run outside it, so a request
                            // that queues again doesn't change the list while it is being walked.
                            pending = new ArrayList<>(mPending);
                            mPending.clear();
                        }
                        for (Runnable r : pending) {
                            r.run();
                        }
                    }

                    @Override
                    public void onConnectionFailed() {
                        // Waiting requests are dropped. The next request starts a new connection.
                        synchronized (mPending) {
                            mPending.clear();
                        }
                        mBrowser = null;
                    }

                    @Override
                    public void onConnectionSuspended() {
                        // The next request connects again.
                        mController = null;
                        mBrowser = null;
                    }
                }, null);
        mBrowser.connect();
    }

    /** Runs the request now when connected, else once the connection stands. */
    private void whenConnected(Runnable request) {
        // Once connected, a request runs at once on the caller's thread.
        if (mController != null) {
            request.run();
            return;
        }
        synchronized (mPending) {
            mPending.add(request);
        }
        connect();
    }

    private void sendAction(final String action, final Bundle extras, final String resultKey, final IPlayedCallback callback) {
        whenConnected(() -> mBrowser.sendCustomAction(action, extras, new MediaBrowserCompat.CustomActionCallback() {
            @Override
            public void onResult(String a, Bundle e, Bundle resultData) {
                if (callback != null) {
                    // Reports false when the service returns no data, or when no result key was
                    // given.
                    callback.onResult(SoundProxy.this, resultData != null && resultKey != null && resultData.getBoolean(resultKey));
                }
            }

            @Override
            public void onError(String a, Bundle e, Bundle data) {
                if (callback != null) {
                    callback.onResult(SoundProxy.this, false);
                }
            }
        }));
    }

    @Override
    public void changeEpubPackage(IEpubPackage epubPackage, IPlayedCallback callback) {
        Bundle extras = new Bundle();
        // A null package sends a null content path.
        extras.putString("content_path", epubPackage != null ? epubPackage.getContentPath() : null);
        sendAction("change_epub_package", extras, "content_changed", callback);
    }

    @Override
    public void isPlaying(String href, IPlayedCallback callback) {
        Bundle extras = new Bundle();
        extras.putString("href", href);
        sendAction("is_playing", extras, "playing", callback);
    }

    @Override
    public void play(IAudioSpec spec) {
        // -1 says no start position was given.
        playFrom(spec, -1);
    }

    @Override
    public void seek_and_play(IAudioSpec spec, long positionMs) {
        playFrom(spec, positionMs);
    }

    private void playFrom(final IAudioSpec spec, long positionMs) {
        if (spec == null) {
            return;
        }
        final Bundle extras = new Bundle();
        extras.putParcelable("audioSpec", spec);
        extras.putLong("startPos", positionMs);
        // The href is the media id, and the spec and start position travel in the extras.
        whenConnected(() -> mController.getTransportControls().playFromMediaId(spec.getHref(), extras));
    }

    @Override
    public void pause() {
        // Unlike play, pause and stop are dropped while not connected, not queued.
        if (mController != null) {
            mController.getTransportControls().pause();
        }
    }

    @Override
    public void stop() {
        if (mController != null) {
            mController.getTransportControls().stop();
        }
    }

    @Override
    public void rebindPlayerView() {
        sendAction("rebind_player_view", new Bundle(), null, null);
    }

    @Override
    public void close(boolean keepPlaying) {
        // The service is told anything only when connected. The browser is disconnected either
        // way.
        if (mBrowser != null && mBrowser.isConnected()) {
            if (keepPlaying) {
                mBrowser.sendCustomAction("stop_service_next_play_done", new Bundle(), null);
            } else if (mServiceClass != null) {
                try {
                    mContext.startService(new Intent(mContext, mServiceClass).setAction("close_service"));
                } catch (IllegalStateException e) {
                    // not allowed to start a service from the background: it closes when it stops
                }
            }
        }
        if (mBrowser != null) {
            mBrowser.disconnect();
        }
        // Requests still waiting are dropped and never run.
        synchronized (mPending) {
            mPending.clear();
        }
        mController = null;
        mBrowser = null;
    }
}
