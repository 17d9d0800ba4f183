/*
 * Dialog click listener that ignores the button index and always opens the system notification
 * settings screen for the owning activity's app package, started as a new activity.
 */
package app.resources;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public final class NotificationSettingsListener implements DialogInterface.OnClickListener {
    public final AppCompatActivity owner;

    public NotificationSettingsListener(AppCompatActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int n) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        // The package is sent under two keys along with the app's uid: app_package and app_uid
        // serve older Android settings screens, and the android.provider key serves newer ones.
        intent.putExtra("app_package", ((Context)this.owner).getPackageName());
        intent.putExtra("app_uid", ((Context)this.owner).getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", ((Context)this.owner).getPackageName());
        intent.addFlags(268435456);
        ((Context)this.owner).startActivity(intent);
    }
}
