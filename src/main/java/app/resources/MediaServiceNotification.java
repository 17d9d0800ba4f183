/*
 * Wraps a notification builder for the media service and reports the constant service id 1000.
 * Because every instance returns the same id, successive notifications share it.
 */
package app.resources;

import com.draratro.drbd.epubreader2.media2.INotificationHelper;

public final class MediaServiceNotification
        implements INotificationHelper.IServiceNotification {

    public final androidx.core.app.NotificationCompat.Builder builder;

    public MediaServiceNotification(androidx.core.app.NotificationCompat.Builder builder) {
        super();
        this.builder = builder;
    }

    @Override
    public androidx.core.app.NotificationCompat.Builder builder() {
        return builder;
    }

    @Override
    public int serviceId() {
        return 1000;
    }
}
