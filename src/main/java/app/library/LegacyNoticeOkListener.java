package app.library;

import android.content.Context;
import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * OK on the legacy content notice: the notice is not shown again, and the book opens in the
 * streaming viewer.
 */
public final class LegacyNoticeOkListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final Book book;

    public LegacyNoticeOkListener(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Recorded before the launch, so the notice stays suppressed even if the viewer then fails
        // to open.
        AppPreferencesIf.getInstance().setBoolValue("ShownLegacyViewerInfo", true);
        // Dismissed first, so the dialog is not left behind the streaming viewer.
        dialog.dismiss();
        ReadingActivityLauncher.launchStreamingBrowser(context, book);
    }
}
