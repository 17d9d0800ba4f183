/*
 * Runs one developer tool for the item tapped in a debug menu dialog, chosen by its position. Some
 * items act at once: they dump database or preference files to a ReaderDEBUG folder on external
 * storage, clean the thumbnail table, post a test notification or queue a background task. Others
 * open a second dialog, and that dialog's own listener does the work. The static
 * DevTools.activeCustomTab is shared state: items with no follow-up dialog call its
 * onDialogDismiss directly, while most follow-up dialogs attach a ChromeTabDismissListener or
 * CancelDismissListener instead.
 */
package app.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ScanDialogClickListener2;
import app.resources.ViewIds;

import debug.DebugReport;
import app.storage.ContentFileManager;
import androidx.core.app.NotificationCompat.BigPictureStyle;
import androidx.core.app.NotificationCompat.Builder;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.configdb.Persistance;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.pushservice.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The Context given here builds each follow-up dialog and gives the SD card path used for
 * preference copying, while database copying uses ClientConfigMgr.getAppContext() instead.
 */
public final class DebugDialogListener implements DialogInterface.OnClickListener {

    @NonNull
    public final Context context;

    public DebugDialogListener(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // For list dialogs, which is the position of the tapped item. Negative button constants
        // and any position without a case fall to default, which only runs the dismiss callback.
        switch(which) {
            case 0:
                // Builds one text report: the reader folder listing, then each book row, then row
                // counts and dumps of the other tables through DevTools.appendTableDump, whose
                // format string takes the row count as %d.
                StringBuilder sb = DebugReport.startReport("SD Reader folder contents");
                Context context = this.context;
                sb.append(ContentFileManager.listContents(ReaderFileSystem.getReaderFolderPath(context)));
                sb.append("\n\nBooks Table: ");
                ArrayList<Book> books = BookDbOperation.getInstance().getAll();
                sb.append(books.size());
                sb.append(" books\n");
                for (Book book : books) {
                    sb.append(DevTools.describeBook(book));
                    sb.append('\n');
                }
                DevTools.appendTableDump(BookDbOperation.getInstance().getAll("duplicates", null), "Duplicates Table: %d rows", sb);
                DevTools.appendTableDump(AnnotationDbOperation.getInstance().getAll("annotations", null), "External Annotations Table: %d rows", sb);
                DevTools.appendTableDump(CollectionDbOperation.getInstance().getAll("collections", null), "External Collections Table: %d rows", sb);
                DevTools.appendTableDump(CollectionDbOperation.getInstance().getAll("collection_book", null), "External Collection_book Table: %d rows", sb);
                DevTools.appendTableDump(ThumbnailDbOperation.getInstance().getAll("thumbnails", null), "External Thumbnails Table: %d rows", sb);
                // This is a second read of the books table, listed under the External Books
                // heading.
                ArrayList<Book> externalBooks = BookDbOperation.getInstance().getAll();
                sb.append("\nExternal Books Table: ");
                sb.append(externalBooks.size());
                sb.append(" books\n");
                for (Book book2 : externalBooks) {
                    sb.append(DevTools.describeBook(book2));
                    sb.append('\n');
                }
                // Dismissing this report goes to ChromeTabDismissListener rather than calling
                // onDialogDismiss here.
                AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("What's in my DB? [Debug]").setMessage(sb).setCancelable(true).setOnDismissListener(new ChromeTabDismissListener()).create();
                alertDialog.show();
                // -1 is MATCH_PARENT for both width and height, so the long report fills the
                // screen instead of keeping the default dialog width.
                alertDialog.getWindow().setLayout(-1, -1);
                return;
            case 1:
                final Context finalContext = this.context;
                final String[] availableTables = {
                        "Books",
                        "External Books",
                        "Recommendations",
                        "Annotations"
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
                builder.setTitle("Select a table");
                // ScanDialogClickListener2 receives the tapped position within availableTables;
                // cancelling the picker goes to CancelDismissListener.
                builder.setItems(availableTables, new ScanDialogClickListener2(finalContext, 1));
                builder.setOnCancelListener(new CancelDismissListener());
                builder.create().show();
                return;
            case 2:
                // Lists every row of the books table so one can be picked for a column update.
                ArrayList<Book> books2 = BookDbOperation.getInstance().getAll();
                ArrayList<String> listItems = new ArrayList<>();
                for (Book book : books2) {
                    // For example, a book with key 7 titled Foo stored at /books/foo.epub shows as
                    // _id:7 :Foo :/books/foo.epub.
                    listItems.add(String.format("_id:%d :%s :%s", book.getPrimaryKey(), book.getTitle(), book.getStorage_path()));
                }
                final String[] itemList = listItems.toArray(new String[listItems.size()]);
                AlertDialog.Builder builderBooks = new AlertDialog.Builder(this.context);
                builderBooks.setTitle("Select the Row to update");
                // Position 0 starts preselected. The labels were built from books2 in the same
                // order, so a tapped position matches the Book at that index in the list handed to
                // BookColumnUpdateListener.
                builderBooks.setSingleChoiceItems(itemList, 0, new BookColumnUpdateListener(this.context, books2));
                builderBooks.setOnCancelListener(new CancelDismissListener());
                builderBooks.create().show();
                return;
            case 3:
                ArrayList<Book> pushBooks = BookDbOperation.getInstance().getAll();
                ArrayList<String> pushTitles = new ArrayList<>();
                for (Book book : BookDbOperation.getInstance().getAll()) {
                    pushTitles.add(String.format("_id:%d :%s :%s", book.getPrimaryKey(), book.getTitle(), book.getStorage_path()));
                }
                final String[] pushList = pushTitles.toArray(new String[pushTitles.size()]);
                AlertDialog.Builder pushBuilder = new AlertDialog.Builder(this.context);
                pushBuilder.setTitle("Select the Row to update");
                // Works like the case 2 row picker, but closing it goes to
                // ChromeTabDismissListener instead of a cancel listener.
                pushBuilder.setSingleChoiceItems(pushList, 0, new BookColumnUpdateListener(this.context, pushBooks));
                pushBuilder.setOnDismissListener(new ChromeTabDismissListener());
                pushBuilder.create().show();
                return;
            case 4:
                try {
                    // The SD card path plus /ReaderDEBUG/ is the dump folder; case 7 writes to the
                    // same place.
                    File externalStorageDir = new File(ReaderFileSystem.getSdCardPath(ClientConfigMgr.getAppContext()) + "/ReaderDEBUG/");
                    // mkdir returns false when the folder already exists as well as when creation
                    // fails, so this only logs and the copies are still attempted.
                    if (!externalStorageDir.mkdir()) {
                        LogAdapter.verbose("DebugDialog", "[" + externalStorageDir.getPath() + "] : Target directory can not be created -- may already be in existence.");
                    }
                    // INTERNAL_DB_FILE_NAMES gives each destination name and DB_FILE_NAMES the
                    // source database at the same index. The two arrays are read in parallel, so
                    // DB_FILE_NAMES needs at least as many entries.
                    for (int i = 0; i < DevTools.INTERNAL_DB_FILE_NAMES.length; i++) {
                        File destinationDB = new File(externalStorageDir, DevTools.INTERNAL_DB_FILE_NAMES[i]);
                        File sourceDB = ClientConfigMgr.getAppContext().getDatabasePath(DevTools.DB_FILE_NAMES[i]);
                        // An older dump is removed first; a failed delete is only logged, and the
                        // copy is then attempted over it.
                        if (destinationDB.exists()) {
                            if (!destinationDB.delete()) {
                                LogAdapter.verbose("DebugDialog", "[" + destinationDB.getPath() + "] -- Could not delete file.");
                            }
                        }
                        FileSystem.copy(sourceDB, destinationDB);
                    }
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(ClientConfigMgr.getAppContext(), "booksInternal.db saved under sdcard/ReaderDEBUG/", 0).show();
                } catch (Exception ex) {
                    // The first exception stops the remaining copies and skips the toast, but
                    // execution still reaches the dismiss callback below.
                    LogAdapter.error("DebugDialog", new StringBuilder("").append(ex).toString(), ex);
                }
                // No dialog follows this item, so onDialogDismiss is called here directly, and
                // only when a custom tab is registered.
                if (DevTools.activeCustomTab != null) {
                    DevTools.activeCustomTab.onDialogDismiss(null);
                }
                return;
            case 5:
                // Only logs an error; apart from the dismiss callback, nothing else runs for this
                // item.
                LogAdapter.error("DebugDialog", "[Test sonyreader URI credentials decryption] is not available anymore.");

                if (DevTools.activeCustomTab != null) {
                    DevTools.activeCustomTab.onDialogDismiss(null);
                }
                return;

            case 6: // Clean up the thumbnail database
                ThumbnailDbOperation.getInstance().cleanUpDB();
                if (DevTools.activeCustomTab != null) {
                    DevTools.activeCustomTab.onDialogDismiss(null);
                }
                return;

            case 7: // Copy the shared preferences files to the debug folder on the SD card
                Context newContext = this.context;
                if (newContext != null) {
                    // dataDir is the app's private data folder; its shared_prefs subfolder holds
                    // the SharedPreferences XML files.
                    String appDataDirectoryPath = newContext.getApplicationInfo().dataDir;
                    if (appDataDirectoryPath != null) {
                        File externalStorageDir = new File(ReaderFileSystem.getSdCardPath(newContext) + "/ReaderDEBUG/");
                        if (!externalStorageDir.mkdir()) {
                            LogAdapter.verbose("DebugDialog", "[" + externalStorageDir.getPath() + "] : Target directory can not be created -- may already be in existence.");
                        }
                        String targetPath = appDataDirectoryPath.concat("/shared_prefs");
                        File targetDirectory = new File(targetPath);
                        // If shared_prefs is missing or is not a directory, nothing is copied, but
                        // the dismiss callback below still runs.
                        if (targetDirectory.isDirectory()) {
                            File[] targets = targetDirectory.listFiles();
                            for (int i = 0; i < targets.length; i++) {
                                File sourceFile = targets[i];
                                // The copy keeps the source file name, so each run overwrites
                                // earlier copies; FileOutputStream truncates an existing
                                // destination.
                                File destFile = new File(externalStorageDir + "/" + sourceFile.getName());
                                try {
                                    FileInputStream fis = new FileInputStream(sourceFile);
                                    FileOutputStream fos = new FileOutputStream(destFile);
                                    FileChannel src = fis.getChannel();
                                    FileChannel dst = fos.getChannel();
                                    // Copies the file from position 0 for its full size, channel
                                    // to channel, with no manual byte buffer loop.
                                    src.transferTo(0, src.size(), dst);
                                    src.close();
                                    dst.close();
                                    fis.close();
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if (DevTools.activeCustomTab != null) {
                    DevTools.activeCustomTab.onDialogDismiss(null);
                }
                return;
            case 8: // Select the ePub viewer
                final CharSequence[] viewerList = {"default", "always ReaderKit"};
                // The stored EpubViewerSelect value, default 0, is the preselected index into
                // viewerList, so 0 checks "default".
                int initViewer = AppPreferencesIf.getInstance().getIntValue("EpubViewerSelect", 0);
                AlertDialog.Builder viewerBuilder = new AlertDialog.Builder(this.context);
                viewerBuilder.setTitle("Select ePub viewer");
                viewerBuilder.setSingleChoiceItems(viewerList, initViewer, new EpubViewerSelectListener(this.context, viewerList));
                viewerBuilder.setOnDismissListener(new ChromeTabDismissListener());
                viewerBuilder.create().show();
                return;

            case 9: // Select the event log writing mode
                final CharSequence[] writeLogList = {"OFF", "NORMAL", "FULL"};
                // The stored log level is used directly as the index into OFF, NORMAL and FULL;
                // for example, level 1 preselects NORMAL.
                int initWriteLogMode = Persistance.getWriteLogLevel(this.context);
                AlertDialog.Builder logModeBuilder = new AlertDialog.Builder(this.context);
                logModeBuilder.setTitle("Select event log writing mode");
                logModeBuilder.setSingleChoiceItems(writeLogList, initWriteLogMode, new WriteLogClickListener(this.context, writeLogList));
                logModeBuilder.setOnDismissListener(new ChromeTabDismissListener());
                logModeBuilder.create().show();
                return;
            case 10:
                final CharSequence[] loginModeList = {"Web login"};
                // Only one choice exists, so with the default 0, Web login starts checked.
                int initLoginMode = AppPreferencesIf.getInstance().getIntValue("LoginModeSelect", 0);
                AlertDialog.Builder loginBuilder = new AlertDialog.Builder(this.context);
                loginBuilder.setTitle("Select login mode");
                loginBuilder.setSingleChoiceItems(loginModeList, initLoginMode, new LoginModeSelectListener(this.context, loginModeList));
                loginBuilder.setOnDismissListener(new ChromeTabDismissListener());
                loginBuilder.create().show();
                return;
            case 11:
                final CharSequence[] pointModeList = {"Normal", "Force update"};
                // A PointUpdateModeSelect value of 0, the default, checks Normal, and 1 checks
                // Force update.
                int pointLoginMode = AppPreferencesIf.getInstance().getIntValue("PointUpdateModeSelect", 0);
                AlertDialog.Builder pointModeBuilder = new AlertDialog.Builder(this.context);
                pointModeBuilder.setTitle("Select point update mode");
                pointModeBuilder.setSingleChoiceItems(pointModeList, pointLoginMode, new PointUpdateModeSelectListener(this.context, pointModeList));
                pointModeBuilder.setOnDismissListener(new ChromeTabDismissListener());
                pointModeBuilder.create().show();
                return;
            case 12:
                final CharSequence[] mList = {"General", "newBook", "point", "saleItem"};
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this.context);
                mBuilder.setTitle("Get notification");
                // ExternalTaskClickListener receives the tapped position among the four types, and
                // General starts checked.
                mBuilder.setSingleChoiceItems(mList, 0, new ExternalTaskClickListener(this.context));
                mBuilder.create().show();
                return;
            case 13: // Post a test push notification
                Context mContext = this.context;
                if (mContext != null) {
                    NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ebookstore.example"));
                    // setClassName makes the intent explicit, so the broadcast is delivered to
                    // that receiver in this package; the view URI travels along as the intent's
                    // data.
                    mIntent.setClassName(mContext.getPackageName(), "com.draratro.drbd.mobile.reader.librarycode.broadcast.NotificationReceiver");

                    // Newer Android releases require a mutability flag on PendingIntents.
                    // FLAG_UPDATE_CURRENT makes a repeat post reuse the matching PendingIntent
                    // with this intent's extras.
                    int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntent, flag);

                    // On Android releases with notification channels, notification_channel_push
                    // must already exist, or the notification is not shown.
                    Builder notificationBuilder = new Builder(mContext, "notification_channel_push");
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_app);
                    notificationBuilder.setContentTitle("タイトル(title)");
                    notificationBuilder.setTicker("タイトル(title)");
                    notificationBuilder.setContentText("メッセージ(message)");
                    notificationBuilder.setAutoCancel(true);
                    // 0 turns off the default sound, vibration and lights.
                    notificationBuilder.setDefaults(0);
                    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), DrawableIds.sc01);
                    Bitmap pictureIcon = BitmapFactory.decodeResource(mContext.getResources(), DrawableIds.sc03_2);
                    notificationBuilder.setLargeIcon(bitmap);
                    BigPictureStyle style = new BigPictureStyle();
                    style.bigPicture(pictureIcon);
                    // null hides the large icon while the notification is expanded, so only the
                    // big picture shows there.
                    style.bigLargeIcon(null);
                    notificationBuilder.setStyle(style);
                    notificationBuilder.setContentIntent(pendingIntent);
                    // The fixed id 100 makes each test post replace the previous one instead of
                    // stacking.
                    manager.notify(100, notificationBuilder.build());
                }
                return;
            case 14:
                boolean initThumbnailEnable = AppPreferencesIf.getInstance().getBoolValue("EnableThumbnailList", false);
                final CharSequence[] featureList = {"Thumbnail List"};
                // FeatureCheckListener and FeaturePositiveListener share this one array, so the
                // toggles recorded while the dialog is open are what OK sees; Cancel goes to
                // FeatureCancelListener.
                final boolean[] prefEnable = {initThumbnailEnable};
                AlertDialog.Builder featureBuilder = new AlertDialog.Builder(this.context);
                featureBuilder.setTitle("Select new feature");
                featureBuilder.setMultiChoiceItems(featureList, prefEnable, new FeatureCheckListener(prefEnable));
                featureBuilder.setPositiveButton("OK", new FeaturePositiveListener(prefEnable));
                featureBuilder.setNegativeButton("Cancel", new FeatureCancelListener());
                featureBuilder.setOnDismissListener(new ChromeTabDismissListener());
                featureBuilder.create().show();
                return;
            case 15:
                // Each of these six stored values, with its default, feeds one of the six seek
                // bars and labels below.
                int velocity = AppPreferencesIf.getInstance().getIntValue("velocityAdjust", 500);
                int durationPerPage = AppPreferencesIf.getInstance().getIntValue("durationPerPage", 500);
                int minDuration = AppPreferencesIf.getInstance().getIntValue("minDuration", 500);
                int maxDuration = AppPreferencesIf.getInstance().getIntValue("maxDuration", 1000);
                int maxScrollDistance = AppPreferencesIf.getInstance().getIntValue("maxScrollDistance", 2500);
                int distanceForVolumeKeyScroll = AppPreferencesIf.getInstance().getIntValue("distanceForVolumeKey", 670);

                LayoutInflater inflater = LayoutInflater.from(this.context);
                @SuppressLint("InflateParams") View view = inflater.inflate(LayoutIds.debug_settings_for_scrolled, null);
                // If inflation yields no view, this returns without showing anything and without
                // the dismiss callback.
                if (view == null) return;

                // A lookup gives null when the layout lacks that id; each bar and label below is
                // null-checked on its own, so a missing view is skipped.
                SeekBar velocityAdjustPicker = view.findViewById(ViewIds.sb_velocity_adjust);
                SeekBar durationPerPagePicker = view.findViewById(ViewIds.sb_duration_per_page);
                SeekBar minimumDurationPicker = view.findViewById(ViewIds.sb_minimum_duration);
                SeekBar maximumDurationPicker = view.findViewById(ViewIds.sb_maximum_duration);
                SeekBar maximumScrollDistancePicker = view.findViewById(ViewIds.sb_maximum_scroll_distance);
                SeekBar volumeKeyPicker = view.findViewById(ViewIds.sb_scroll_distance_for_volume_key);

                TextView velocityTxt = view.findViewById(ViewIds.tx_velocity_adjust);
                TextView durationPerPageTxt = view.findViewById(ViewIds.tx_duration_per_page);
                TextView minimumDurationTxt = view.findViewById(ViewIds.tx_minimum_duration);
                TextView maximumDurationTxt = view.findViewById(ViewIds.tx_maximum_duration);
                TextView maximumScrollDistanceTxt = view.findViewById(ViewIds.tx_maximum_scroll_distance);
                TextView volumeKeyDistanceTxt = view.findViewById(ViewIds.tx_scroll_distance_for_volume_key);

                // The range is set and the listener attached before setProgress, so the stored
                // value is clamped to 0 to 2000 and any change it causes reaches
                // VelocitySeekListener.
                if (velocityAdjustPicker != null) {
                    velocityAdjustPicker.setMin(0);
                    velocityAdjustPicker.setMax(2000);
                    velocityAdjustPicker.setOnSeekBarChangeListener(new VelocitySeekListener(velocityTxt));
                    velocityAdjustPicker.setProgress(velocity);
                }
                if (durationPerPagePicker != null) {
                    durationPerPagePicker.setMin(0);
                    durationPerPagePicker.setMax(2000);
                    durationPerPagePicker.setOnSeekBarChangeListener(new DurationSeekListener(durationPerPageTxt));
                    durationPerPagePicker.setProgress(durationPerPage);
                }
                if (minimumDurationPicker != null) {
                    minimumDurationPicker.setMin(0);
                    minimumDurationPicker.setMax(2000);
                    minimumDurationPicker.setOnSeekBarChangeListener(new MinDurationSeekListener(minimumDurationTxt));
                    minimumDurationPicker.setProgress(minDuration);
                }
                if (maximumDurationPicker != null) {
                    maximumDurationPicker.setMin(0);
                    // Maximum duration goes up to 5000 ms, above the 2000 limit of the other
                    // duration bars.
                    maximumDurationPicker.setMax(5000);
                    maximumDurationPicker.setOnSeekBarChangeListener(new MaxDurationSeekListener(maximumDurationTxt));
                    maximumDurationPicker.setProgress(maxDuration);
                }
                if (maximumScrollDistancePicker != null) {
                    maximumScrollDistancePicker.setMin(0);
                    // Read as thousandths of a page, as in its label, the top value 10000 is 10.00
                    // pages.
                    maximumScrollDistancePicker.setMax(10000);
                    maximumScrollDistancePicker.setOnSeekBarChangeListener(new MaxScrollDistanceSeekListener(maximumScrollDistanceTxt));
                    maximumScrollDistancePicker.setProgress(maxScrollDistance);
                }
                if (volumeKeyPicker != null) {
                    volumeKeyPicker.setMin(0);
                    volumeKeyPicker.setMax(2000);
                    volumeKeyPicker.setOnSeekBarChangeListener(new VolumeKeyDistanceSeekListener(volumeKeyDistanceTxt));
                    volumeKeyPicker.setProgress(distanceForVolumeKeyScroll);
                }

                // The labels are also filled from the stored values here, because setProgress
                // calls no listener when the value does not change. For example, velocity 500
                // shows as 0.50.
                if (velocityTxt != null)
                    velocityTxt.setText(String.format("Velocity Adjust Value : %.02f", (float) velocity / 1000.0F));
                if (durationPerPageTxt != null)
                    durationPerPageTxt.setText(String.format("Duration Per Page : %d ms", durationPerPage));
                if (minimumDurationTxt != null)
                    minimumDurationTxt.setText(String.format("Minimum Duration : %d ms", minDuration));
                if (maximumDurationTxt != null)
                    maximumDurationTxt.setText(String.format("Maximum Duration : %d ms", maxDuration));
                // Distances are stored in thousandths of a page: the default 2500 shows as 2.50
                // pages and 670 as 0.67 pages.
                if (maximumScrollDistanceTxt != null)
                    maximumScrollDistanceTxt.setText(String.format("Maximum Scroll Distance : %.02f pages", (float) maxScrollDistance / 1000.0F));
                if (volumeKeyDistanceTxt != null)
                    volumeKeyDistanceTxt.setText(String.format("Distance With Volume Key: %.02f pages", (float) distanceForVolumeKeyScroll / 1000.0F));

                AlertDialog.Builder settingsBuilder = new AlertDialog.Builder(this.context);
                settingsBuilder.setTitle("Scroll settings");
                settingsBuilder.setView(view);
                // SettingsSaveListener gets the bars themselves, any of which may be null, so it
                // can read their positions when OK is pressed; Cancel does nothing.
                settingsBuilder.setPositiveButton("OK", new SettingsSaveListener(this.context, velocityAdjustPicker, durationPerPagePicker, minimumDurationPicker, maximumDurationPicker, maximumScrollDistancePicker, volumeKeyPicker));
                settingsBuilder.setNegativeButton("Cancel", new NoOpClickListener());
                settingsBuilder.setOnDismissListener(new ChromeTabDismissListener());
                settingsBuilder.create().show();
                return;
            case 16:
                // now is milliseconds since the epoch and is also handed to SeriesBookTask.
                long now = new Date().getTime();
                // The default of 0 formats as the start of the epoch when no fetch has been
                // recorded.
                long lastFetch = AppPreferencesIf.getInstance().getLongValue("last_seriesbook_fetch_date", 0L);
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sZ", Locale.getDefault());
                LogAdapter.debug("a", "[seriesbook]current time:" + df1.format(now) + ", last fetch time:" + df1.format(lastFetch));

                FirebaseRemoteConfig frc = FirebaseRemoteConfig.getInstance();
                // getLong returns 0 when the key has no value, and the result is narrowed to int
                // for the task.
                int limit = (int) frc.getLong("seriesbooks_limit");
                LogAdapter.verbose("a", "FA config: [seriesbook] fetch_interval=" + frc.getLong("seriesbook_fetch_interval"));
                // A task with id 28 is queued only when this check returns false, so a repeated
                // tap adds no second one while the check reports one waiting or running.
                if (!ExternalTaskScheduler.getInstance().checkWaitingRunningTasks(28)) {
                    LogAdapter.verbose("a", "start get seriesbook task");
                    ExternalTask task = new ExternalTask(28);
                    SeriesBookTask obj = new SeriesBookTask(limit, now);
                    task.setObj(obj);
                    // The scheduler runs the task later, and this branch does not wait for it.
                    ExternalTaskScheduler.getInstance().addTask(task);
                }
                return;
            default:
                if (DevTools.activeCustomTab != null) {
                    DevTools.activeCustomTab.onDialogDismiss(null);
                }
        }
    }
}
