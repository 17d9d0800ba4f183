/*
 * Shows the notifications of one type, chosen by an index passed in the arguments, as a list where
 * tapping or long-pressing a row marks it read and opens a message dialog or a details screen.
 * onCreateView reads the index and builds the list from a database query. onStart starts a cursor
 * loader, and its completion only hides the loading indicator. Between onResume and onPause the
 * fragment is registered with DbListener as an Observer. Each Notification it is sent re-queries
 * the same type on the UI thread and refreshes the rows, or builds the list if it was empty.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.ui.IconProvider;

import app.library.NotificationFetcher;
import app.resources.ColorResources;
import app.resources.GuiOperations;
import app.resources.IntResourceIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.mobile.reader.librarycode.activities.NewReservationDetailsActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.NoticeDetailsActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Notification;
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.BaseCursorLoader;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements the raw LoaderCallbacks type, so the loader hands over its result as Object and a
 * typed overload of onLoadFinished casts it to Cursor.
 */
public class NotificationFragment extends Fragment implements LoaderManager.LoaderCallbacks, Observer {
    private static final String TAG = "NotificationFragment";
    /**
     * Both message dialogs are shown under this tag, and any earlier fragment with it is removed
     * first, so a new dialog replaces the old one instead of stacking on top.
     */
    private static final String NOTIFICATION_DIALOGFRAGMENT = "NOTIFICATION_DETAILS_NOT_FOUND_DIALOG";
    /**
     * Set from the arguments in onCreateView. Values 0 and 1 pick the click behaviour and whether
     * the dialog has a detail button. It is also the loader ID and is turned into the event type
     * for queries.
     */
    public int fragmentIndex = 0;
    /**
     * Stays null until createNotificationList finds at least one row. update() uses null to choose
     * between refreshing the rows and building the list for the first time.
     */
    public NotificationArrayAdapter adapter = null;
    public ArrayList<Notification> notifications = null;
    public ListView listView = null;
    public TextView noDataView = null;
    public LinearLayout loadingLayout = null;

    /**
     * The type goes into the arguments Bundle under the key onCreateView reads, so the fragment
     * gets it back when it is recreated.
     */
    public static NotificationFragment newInstance(int type) {
        NotificationFragment nfrag = new NotificationFragment();
        Bundle b = new Bundle();
        b.putInt("key_fragment_index", type);
        nfrag.setArguments(b);
        return nfrag;
    }

    /**
     * Shows the list, or the empty-state text when the query returns null or no rows. In the empty
     * case no adapter is created, so update() calls this again when a notification arrives.
     */
    private void createNotificationList() {
        String eventType = NotificationFetcher.typeToString(fragmentIndex);

        //get notification list
        ArrayList<Notification> list = NotificationDbOperation.getInstance().getNotificationList(eventType);
        // This field becomes the adapter's backing list. The click handlers index into this field
        // by row position, so it must keep the same order as the rows shown.
        notifications = NotificationDbOperation.getInstance().getNotificationList(eventType);

        if (notifications != null && notifications.size() > 0) {
            // Row clicks are wired only here, so a tab that starts empty gets its listeners when
            // update() calls this method again.
            adapter = new NotificationArrayAdapter(getActivity(), LayoutIds.notification_item_layout_list, notifications);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new OnNotificationItemClick(list));
            listView.setOnItemLongClickListener(new OnNotificationItemLongClick(list));
            listView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each type's fragment gets its own loader because the fragment index is the loader ID.
     * initLoader reuses an existing loader with that ID instead of starting a new one, so repeated
     * onStart calls do not reload each time.
     */
    private void initLoader() {
        int LoaderID = getFragmentIndex();
        LogAdapter.debug(TAG, "initLoader(): LoaderID: " + LoaderID);
        getLoaderManager().initLoader(LoaderID, null, this);
    }

    public int getFragmentIndex() {
        return fragmentIndex;
    }

    public class OnNotificationItemClick implements android.widget.AdapterView.OnItemClickListener {
        public final List<Notification> notifications;

        private OnNotificationItemClick(List<Notification> notifications) {
            this.notifications = notifications;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position is looked up in the fragment's current notifications field, which
            // update() replaces after each refresh.
            final Notification notification = NotificationFragment.this.notifications.get(position);

            // The flag is written to the database and then to the in-memory copy. That lets
            // notifyDataSetChanged redraw the row in the read colour without a new query.
            NotificationDbOperation.getInstance().setReadFlag(notification.getCustomerActivityId(), 1);
            NotificationFragment.this.notifications.get(position).setReadFlag(1);
            adapter.notifyDataSetChanged();

            // Index 0 opens the message dialog and index 1 opens the details screen. Any other
            // index only marks the item read.
            switch (fragmentIndex) {
                case 0: {
                    openNotificationMessage(NotificationFragment.this, notification);
                    break;
                }
                case 1: {
                    openNotificationDetails(NotificationFragment.this, notification);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public class OnNotificationItemLongClick implements AdapterView.OnItemLongClickListener {
        public final List<Notification> notifications;

        private OnNotificationItemLongClick(List<Notification> notifications) {
            this.notifications = notifications;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            //notification detail dialog
            final Notification notification = NotificationFragment.this.notifications.get(position);

            // A long press opens the message dialog whatever the fragment index. It returns true
            // to consume the event, so the item-click listener does not also run.
            openNotificationMessage(NotificationFragment.this, notification);

            NotificationDbOperation.getInstance().setReadFlag(notification.getCustomerActivityId(), 1);
            NotificationFragment.this.notifications.get(position).setReadFlag(1);
            adapter.notifyDataSetChanged();

            return true;
        }
    }


    public static void openNotificationMessage(final NotificationFragment fragment, final Notification notification) {
        fragment.showNotificationMessage(notification);
    }

    public static void openNotificationDetails(final NotificationFragment fragment, final Notification notification) {
        fragment.showNotificationDetails(notification);
    }

    private void showNotificationMessage(final Notification notification) {
        // The builder's createDialog runs when the dialog fragment makes its dialog and uses that
        // fragment's context. It captures the notification and reads fragmentIndex when the dialog
        // is built.
        DialogFragment dialog = DialogBuilderFragment.newInstance(new DialogBuilderFragment.DialogBuilder() {
            @Override
            public Dialog createDialog(final Context fragmentContext, Bundle savedInstanceState) {
                LayoutInflater inflater = LayoutInflater.from(fragmentContext);
                View v = inflater.inflate(LayoutIds.dialog_notification_message_view, null);

                final TextView message = (TextView) v.findViewById(ViewIds.text_with_link);
                message.setLinksClickable(true);
                // The message is set as plain text. LinkLinkMovementMethod makes any link spans in
                // it respond to taps.
                message.setText(notification.getMessage());
                message.setMovementMethod(LinkMovementMethod.getInstance());

                AlertDialog.Builder b = new AlertDialog.Builder(fragmentContext).setIcon(IconProvider.getIcon(fragmentContext))
                        .setView(v).setNegativeButton(ResourceIds.STR_CLOSE, null);


                final String path = notification.getLinkTarget();
                final String aid = notification.getAid();
                // The detail button appears for index 1 when there is a link target or an aid. Its
                // handler opens details only when the aid is non-empty; otherwise the tap just
                // closes the dialog, as every AlertDialog button does.
                if ((fragmentIndex == 1) && (!TextUtils.isEmpty(path) || !TextUtils.isEmpty(aid))) {
                    b.setPositiveButton(ResourceIds.STR_SHOW_DETAIL, new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if ((fragmentIndex == 1) && !TextUtils.isEmpty(notification.getAid())) {
                                openNotificationDetails(NotificationFragment.this, notification);
                            }

                        }
                    });
                }

                return b.create();

            }
        }, true, null, null);
        // The dialog fragment is already built at this point. When the fragment is detached it is
        // dropped without being shown.
        if (getActivity() == null) {
            return;
        }
        FragmentManager fragManger = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragManger.beginTransaction();
        // The old dialog is removed in its own transaction, committed even after state is saved. A
        // fresh transaction is then started, because dialog.show commits the transaction it is
        // given.
        Fragment prev = fragManger.findFragmentByTag(NOTIFICATION_DIALOGFRAGMENT);
        if (prev != null) {
            ft.remove(prev);
            ft.commitAllowingStateLoss();
            ft = fragManger.beginTransaction();
        }

        dialog.show(ft, NOTIFICATION_DIALOGFRAGMENT);

    }

    private void showNotificationDetails(final Notification notification) {
        Context c = getActivity();

        // Without a network connection a toast is shown and no activity is started.
        if (!Network.isNetworkConnected(c)) {
            GuiOperations.showTextToastOnUiThread(getActivity(), getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
            return;
        }

        // noAid decides both the fetch type and the target screen. An empty or null aid opens
        // NoticeDetailsActivity with fetch type 0; an aid such as "123" opens
        // NewReservationDetailsActivity with fetch type 1.
        boolean noAid = TextUtils.isEmpty(notification.getAid());
        // 1 when the notification carries an aid, else 0
        int fetchType = noAid ? 0 : 1;

        // The show_bookinfo event is logged before the screen opens. Its contentId is the aid,
        // even when that is empty.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(c);
        Bundle params = new Bundle();
        params.putString("source", "notification_view");
        params.putString("contentId", notification.getAid());
        analytics.logEvent("show_bookinfo", params);
        LogAdapter.verbose(TAG, "FA event: show_bookinfo (source=notification_view)");

        Class<?> nextActivity = noAid ?
                NoticeDetailsActivity.class :
                NewReservationDetailsActivity.class;

        Intent intent = new Intent(getActivity(), nextActivity);
        // The target activities read these two extras; they carry the aid and the fetch type.
        intent.putExtra("key_notification_aid", notification.getAid());
        intent.putExtra("key_notification_fetch_type", fetchType);

        startActivity(intent);
    }

    /**
     * Works like the Notification overload but renders the string as HTML with Html.fromHtml. It
     * offers only a close button.
     */
    private void showNotificationMessage(final String htmlMessage) {
        DialogFragment dialog = DialogBuilderFragment.newInstance(new DialogBuilderFragment.DialogBuilder() {
            @Override
            public Dialog createDialog(final Context fragmentContext, Bundle savedInstanceState) {
                LayoutInflater inflater = LayoutInflater.from(fragmentContext);
                View v = inflater.inflate(LayoutIds.dialog_notification_message_view, null);

                final TextView message = (TextView) v.findViewById(ViewIds.text_with_link);
                message.setLinksClickable(true);
                message.setText(Html.fromHtml(htmlMessage));
                message.setMovementMethod(LinkMovementMethod.getInstance());

                return new AlertDialog.Builder(fragmentContext).setIcon(IconProvider.getIcon(fragmentContext))
                        .setView(v).setNegativeButton(ResourceIds.STR_CLOSE, null).create();
            }
        }, true, null, null);
        if (getActivity() == null) {
            return;
        }
        FragmentManager fragManger = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragManger.beginTransaction();
        Fragment prev = fragManger.findFragmentByTag(NOTIFICATION_DIALOGFRAGMENT);
        if (prev != null) {
            ft.remove(prev);
            ft.commitAllowingStateLoss();
            ft = fragManger.beginTransaction();
        }

        dialog.show(ft, NOTIFICATION_DIALOGFRAGMENT);
    }


    public class NotificationArrayAdapter extends ArrayAdapter<Notification> {
        public final LayoutInflater inflater;
        public final int itemLayout;

        private NotificationArrayAdapter(Context context, int itemLayout, List<Notification> items) {
            // The resource ID passed to the superclass is 0 because getView inflates itemLayout
            // itself. The items list is used directly as the adapter's backing store, so clear()
            // and addAll() change it.
            super(context, 0, items);

            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused when the ListView offers one; otherwise the item
            // layout is inflated.
            if (v == null) {
                v = inflater.inflate(itemLayout, null);
            }
            Notification item = getItem(position);
            if (item == null) {
                return v;
            }

            // The category text is white by default. A PUSH_NOTIFICATION item is black while
            // unread (read flag 0) and dark gray once read.
            int textColor = getResources().getColor(ColorResources.white);

            if ("PUSH_NOTIFICATION".equalsIgnoreCase(item.getNotificationType())) {
                textColor = getResources().getColor(ColorResources.notification_old_item_dark_gray);

                if (item.getReadFlag() == 0) {
                    textColor = getResources().getColor(ColorResources.notification_new_item_black);
                }
            }

            TextView Category = (TextView) v.findViewById(ViewIds.notification_category);
            Category.setText(item.getCategoryNm());


            Context context = getActivity();
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(context.getResources().getInteger(
                    IntResourceIds.notification_item_category_corner_radius));
            // The category label gets a rounded background filled with the item's colour string,
            // parsed by Color.parseColor, for example "#FF0000".
            background.setColor(Color.parseColor(item.getCategoryColor()));
            Category.setBackground(background);

            Category.setTextColor(textColor);


            // The time and message colours depend only on the read flag and ignore the
            // notification type.
            textColor = getResources().getColor(ColorResources.notification_old_item_dark_gray);

            if (item.getReadFlag() == 0) {
                textColor = getResources().getColor(ColorResources.notification_new_item_black);
            }

            TextView Time = (TextView) v.findViewById(ViewIds.notification_time);
            String time = "";

            try {
                // The insert time is formatted, and " -end" is appended when the end time is above
                // 0; for example an insert of "A" with an end of "B" shows "A-B". Any formatting
                // exception leaves the time blank.
                DateFormat dateFmt = NotificationFetcher.dateFormat;
                time = dateFmt.format(new Date(item.getCustomerNewsInsertTm()));
                if (item.getEventEndTm() > 0) {
                    time += "-" + dateFmt.format(new Date(item.getEventEndTm()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                time = "";
            }
            Time.setText(time);
            Time.setTextColor(textColor);

            TextView Message = (TextView) v.findViewById(ViewIds.notification_message);
            Message.setText(item.getMessage());
            Message.setTextColor(textColor);

            return v;
        }

        /**
         * Every refresh goes through this override and keeps the empty-state text in step with the
         * row count. Rows hide the text with INVISIBLE, which keeps its space, while
         * createNotificationList uses GONE.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (this.getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The views must be found before createNotificationList runs, because it sets the list's
        // adapter and visibility.
        View view = inflater.inflate(LayoutIds.notification_list_layout, null);

        listView = (ListView) view.findViewById(ViewIds.notification_list);
        noDataView = (TextView) view.findViewById(ViewIds.notification_no_data);
        loadingLayout = (LinearLayout) view.findViewById(ViewIds.ll_notification_loading);
        ((TextView) view.findViewById(ViewIds.tv_notification_loading)).setText(getActivity().getResources().getString(
                ResourceIds.STR_MSG_LOADING));
        Bundle args = getArguments();
        // The list is built only when the arguments carry the index. Without them fragmentIndex
        // stays 0 and neither the list nor the empty text is set here.
        if (args != null && args.containsKey("key_fragment_index")) {
            fragmentIndex = args.getInt("key_fragment_index");
            createNotificationList();
        }
        return view;
    }


    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader ignores its ID and arguments, so every fragment index runs the same query.
        return new NotificationViewCursorLoader(getActivity());
    }

    /**
     * When loading has finished, the loading indicator's children are removed and the indicator is
     * hidden. The rows themselves come from createNotificationList, not from this cursor.
     */
    private void updateNotificationViewUI(Cursor cursor, boolean isLoadFinished) {

        if (isLoadFinished) {
            loadingLayout.removeAllViews();
            loadingLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Returns false when the fragment is detached or has no adapter or list yet. Otherwise it asks
     * the database to mark the shown notifications old and refreshes the rows only if that
     * succeeded.
     */
    public boolean setNotificationTypeOld() {
        if (getActivity() == null || adapter == null || notifications == null) {
            return false;
        }
        if (NotificationDbOperation.getInstance().setNotificationTypeOld(notifications)) {
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }


    public void onLoadFinished(Loader loader, Cursor c) {
        updateNotificationViewUI(c, true);
    }

    /**
     * Casts the raw result to Cursor and forwards it to the typed overload.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader arg0) {

    }


    public static final class NotificationViewCursorLoader extends BaseCursorLoader {
        public NotificationViewCursorLoader(Context context) {
            super(context);
        }

        /**
         * Runs on the loader's background thread and returns the cursor for the notification view,
         * passing Integer.MAX_VALUE to the query.
         */
        @Override
        public Cursor loadInBackground() {
            return NotificationDbOperation.getInstance().getNotificationCursorForNotificationView(Integer.MAX_VALUE);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregistered with the same argument 2 used in onResume, so database updates reach the
        // fragment only while it is resumed.
        DbListener.getInstance().unRegisterObserver(this, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        DbListener.getInstance().registerObserver(this, 2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; initLoader keeps an existing loader for this ID.
        initLoader();
    }

	@Override
	public void update(Observable observable, Object data) {
		// Only Notification payloads start a refresh; any other data is ignored. The work is
		// posted to the UI thread because the list views may be touched only there.
		if ( data instanceof Notification ) {

			final Activity activity = this.getActivity();

			// A detached fragment has no activity to post to, so the update is dropped.
			if ( activity == null ) return;

			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {

					if ( NotificationFragment.this.adapter != null )  {

				        final String eventType = NotificationFetcher.typeToString(fragmentIndex);
				        final NotificationDbOperation notificationDbOperation =
				        		NotificationDbOperation.getInstance();

				        //get notification list
				        NotificationFragment.this.notifications =
				        		notificationDbOperation.getNotificationList(eventType);

						// The adapter is emptied and refilled from the new query, so its rows
						// match the new notifications field. notifyDataSetChanged then redraws
						// them and updates the empty-state text.
						NotificationFragment.this.adapter.clear();
						NotificationFragment.this.adapter.addAll(NotificationFragment.this.notifications);
						NotificationFragment.this.adapter.notifyDataSetChanged();
					} else if ( listView != null ) {
						// The tab was empty, so no adapter exists yet; build the list now.
						createNotificationList();
					}
				}

			});
		}
	}


}
