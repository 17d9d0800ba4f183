package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.text.HtmlCompat;

/**
 * Notification builder the app fills field by field (title, text, intents, icon on
 * {@link #notification}, flags) and then builds on the given channel.
 */
public class NotificationBuilder2 {

    /**
     * 5 * 1024 = 5120 chars. Only contentText and fromHtml results are cut to this; contentTitle
     * is passed through at any length.
     */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    /** Carries icon, deleteIntent and flags into the built notification. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public RemoteViews contentView;
    public IconCompat largeIcon;
    public int priority = NotificationCompat.PRIORITY_DEFAULT;
    public NotificationCompat.Style style;

    public NotificationBuilder2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // Stamped at construction and passed to setWhen in build(), so the time shown is when this
        // builder was made, not when it was built.
        notification.when = System.currentTimeMillis();
    }

    /**
     * Null and sequences up to 5120 chars come back unchanged. A longer one is cut to its first
     * 5120 chars, which can split a surrogate pair at the cut.
     */
    public static CharSequence limitCharSequenceLength(CharSequence cs) {
        if (cs != null && cs.length() > MAX_CHARSEQUENCE_LENGTH) {
            return cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return cs;
    }

    public static CharSequence fromHtml(String html) {
        // A null html becomes an empty text instead of being handed to HtmlCompat.
        return limitCharSequenceLength(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    public void setContentText(CharSequence text) {
        contentText = limitCharSequenceLength(text);
    }

    public void setStyle(NotificationCompat.Style style) {
        this.style = style;
    }

    /** Sets or clears a Notification.FLAG_* bit. */
    public void setFlag(int mask, boolean value) {
        if (value) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    public Notification build() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setLargeIcon(largeIcon == null ? null : largeIcon.getBitmap())
                .setPriority(priority);
        if (contentView != null) {
            b.setCustomContentView(contentView);
        }
        if (style != null) {
            b.setStyle(style);
        }
        Notification built = b.build();
        // OR-ed in, so bits the compat builder set itself stay on; clearing a bit through setFlag
        // removes only the caller's own setting.
        built.flags |= notification.flags;
        // Set after build(), so below API 24 this view replaces whatever the compat builder put
        // into contentView.
        if (contentView != null && Build.VERSION.SDK_INT < 24) {
            built.contentView = contentView;
        }
        return built;
    }
}
