package notification;

import androidx.core.app.NotificationCompat;

/**
 * The style of notifications with a custom content view: the system decorates the view.
 */
public class NotificationStyle extends NotificationCompat.DecoratedCustomViewStyle {
}
