package app.library;

import android.content.Context;
import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * Legacy content notice, OK: records that the notice was shown, so later opens go straight to
 * the streaming viewer, and opens the book there.
 */
public final class LegacyNoticeOkListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final Book book;

    public LegacyNoticeOkListener(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPreferencesIf.getInstance().setBoolValue("ShownLegacyViewerInfo", true);
        ReadingActivityLauncher.launchStreamingBrowser(context, book);
    }
}
