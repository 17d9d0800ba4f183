/*
 * Sends a fixed-code message to the handler that NotificationFetcher.fetchNotifications stored.
 */
package app.library;

import android.os.Message;

public final class MessageSendTask implements Runnable {

    @Override
    public void run() {
        Message msg = new Message();
        msg.what = 31;
        NotificationFetcher.handler.sendMessage(msg);
    }
}
