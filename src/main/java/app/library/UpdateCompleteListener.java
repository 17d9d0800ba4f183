/*
 * When an update completes and HomeActivity or SonyViewPagerActivity is the current top activity,
 * posts a MessageSendTask to NotificationFetcher's shared handler. With any other activity on top,
 * or with no handler, nothing happens.
 */
package app.library;

import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.NotificationListener;

public final class UpdateCompleteListener implements NotificationListener {

    @Override
    public final void onUpdateComplete() {
        AppCompatActivity topActivity = ReaderApp.getCurrentActivity2();
        if (topActivity instanceof HomeActivity || topActivity instanceof SonyViewPagerActivity) {
            Handler handler = NotificationFetcher.handler;
            if (handler != null) {
                handler.post(new MessageSendTask());
            }
        }
    }
}
