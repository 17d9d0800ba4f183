/*
 * Builds the notification shown during audio playback from a media session. It uses a custom view
 * holding the title, a close button and a play or pause button that follows the session's state.
 * The close button and swiping the notification away both fire the application's pending intent
 * that closes the sound service. Tapping the body opens RouterActivity. The finished builder is
 * wrapped in MediaServiceNotification, which pairs it with a fixed service id.
 */
package app.resources;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.media.session.MediaButtonReceiver;

import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.media2.INotificationHelper;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;

public final class MediaNotificationHelper extends ContextWrapper implements INotificationHelper {

    public NotificationManager notificationManager;
    
    public MediaNotificationHelper(Context base) {
        super(base);
    }

    @Override
    public IServiceNotification getNotification(String bookId,
                                                MediaSessionCompat mediaSession,
                                                boolean isPlaying) {

        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat playbackState;

        // Falls back to an empty title when the session has no metadata. Metadata without a title
        // key yields null instead.
        String title = "";
        if (metadata != null) {
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        }

        // The application context must implement IReaderApplication, or this cast throws
        // ClassCastException.
        IReaderApplication application = (IReaderApplication) getApplicationContext();
        PendingIntent stop = application.getCloseSoundServicePendingIntent();

        // The bookId is used as the notification channel id.
        androidx.core.app.NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), bookId);

        RemoteViews view = new RemoteViews(getPackageName(), LayoutIds.audio_notification);

        view.setTextViewText(ViewIds.audio_title, title);

        view.setImageViewResource(ViewIds.notification_close_button, DrawableIds.cm_ic_media_close);
        view.setOnClickPendingIntent(ViewIds.notification_close_button, stop);

        // If isPlaying is false, or the state is neither paused nor playing (for example buffering
        // or stopped), the audio button keeps the layout's default image and has no click action.
        if (isPlaying) {
            playbackState = controller.getPlaybackState();
            if (playbackState != null) {
                switch (playbackState.getState()) {
                    // Paused shows a play icon wired to ACTION_PLAY through the media button
                    // receiver. Playing shows a pause icon wired to ACTION_PAUSE.
                    case PlaybackStateCompat.STATE_PAUSED: {
                        PendingIntent play =
                                MediaButtonReceiver.buildMediaButtonPendingIntent(
                                        getApplicationContext(),
                                        PlaybackStateCompat.ACTION_PLAY);
                        view.setImageViewResource(ViewIds.audio_button, DrawableIds.cm_ic_media_play);
                        view.setOnClickPendingIntent(ViewIds.audio_button, play);
                        break;
                    }
                    case PlaybackStateCompat.STATE_PLAYING: {
                        PendingIntent pause =
                                MediaButtonReceiver.buildMediaButtonPendingIntent(
                                        getApplicationContext(),
                                        PlaybackStateCompat.ACTION_PAUSE);
                        view.setImageViewResource(ViewIds.audio_button, DrawableIds.cm_ic_media_pause);
                        view.setOnClickPendingIntent(ViewIds.audio_button, pause);
                        break;
                    }
                }
            }
        }

        builder.setColor(getColor(ColorResources.notification_background));
        builder.setSmallIcon(DrawableIds.ic_stat_notify_app);
        builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(view);
        // PRIORITY_HIGH only matters on devices without notification channels; on newer ones the
        // channel's importance applies.
        builder.setPriority(Notification.PRIORITY_HIGH);
        // Only the first post alerts the user; later rebuilds for state changes update silently.
        builder.setOnlyAlertOnce(true);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier tap intent on each rebuild.
        // Recent Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
        builder.setContentIntent(PendingIntent.getActivity(this,
                0,
                new Intent(this, RouterActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setContentTitle(title);

        // Dismissing the notification fires the same stop intent as the close button.
        builder.setDeleteIntent(stop);
        return new MediaServiceNotification(builder);
    }
}
