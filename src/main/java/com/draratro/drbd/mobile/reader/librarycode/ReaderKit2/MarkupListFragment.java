/*
 * Lists the bookmarks (type 1) or highlights (type 2) stored for one EPUB package, and lets the
 * user jump to an entry with a tap or delete it through a long-press dialog. newInstance or
 * createBundle store the type and content path as arguments. onCreateView reads them and takes the
 * page layout from the package, then createMarkUpList fetches the entries from the package's
 * markup store and hands them to a MarkupArrayAdapter. The adapter and both click listeners hold
 * the same list object, so a delete removes the entry from that list and refreshes the adapter,
 * whose notifyDataSetChanged toggles the empty-state text. Taps and deletes go through
 * readerActivity, which is set only when the fragment is attached to a ReaderKitActivity, and
 * onCreateView dereferences getReaderApplication() without a null check, so the application must
 * implement IReaderApplication.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.epubreader2.EpubBookmark;
import com.draratro.drbd.epubreader2.EpubHighlight;
import com.draratro.drbd.epubreader2.IEpubMarkup;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class MarkupListFragment extends Fragment {
    public ListView markupListView;
    public TextView noDataView;
    /**
     * Markup type from the arguments: 1 shows bookmarks, 2 shows highlights, and -1 means the
     * argument was missing.
     */
    public int displayMode;
    public String contentPath;
    /**
     * Delete dialog most recently opened by a long press; onPause dismisses it.
     */
    public AlertDialog deleteDialog = null;
    public MarkupArrayAdapter markupAdapter = null;
    /**
     * Copied from the package's getLayout() in onCreateView: 0 makes rows show the markup text, 1
     * makes them show a page number.
     */
    public int pageLayout = 0;

    public ReaderKitActivity readerActivity = null;

    /**
     * Uses the same keys that onCreateView reads and that createBundle writes.
     */
    public static MarkupListFragment newInstance(String contentPath, int markupType) {
        MarkupListFragment markupListFragment = new MarkupListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MARKUP_TYPE", markupType);
        bundle.putString("CONTENT_PATH", contentPath);
        markupListFragment.setArguments(bundle);
        return markupListFragment;
    }

    private IReaderApplication getReaderApplication() {
        if (getContext().getApplicationContext() instanceof IReaderApplication) {
            return (IReaderApplication) getContext().getApplicationContext();
        }
        return null;
    }

    /**
     * Splits on '/' or '[', strips a trailing ')' from the third piece and halves it with integer
     * division. For example "epubcfi(/6/14)" splits into "epubcfi(", "6", "14)", giving 14 / 2 =
     * 7, and an odd value such as 15 also gives 7. An empty string, fewer than three pieces or a
     * non-numeric piece gives 0.
     */
    public int getPageNumberFromCfi(String str) {
        int i = 0;
        if (!TextUtils.isEmpty(str)) {
            String[] split = str.split("[/\\[]");
            if (split.length > 2 && !TextUtils.isEmpty(split[2])) {
                String str2 = split[2];
                if (str2.endsWith(")")) {
                    str2 = str2.substring(0, str2.length() - 1);
                }
                try {
                    return Integer.parseInt(str2) / 2;
                } catch (NumberFormatException unused) {
                    // not a number: fall back to page 0
                }
            }
        }
        return i;
    }

    @Override
    public void onAttach(Activity activity2) {
        super.onAttach(activity2);
        // For any other activity readerActivity stays null, and a tap or a confirmed delete would
        // then fail on it.
        if (activity2 instanceof ReaderKitActivity) {
            readerActivity = (ReaderKitActivity) activity2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater view, ViewGroup viewGroup, Bundle bundle) {
        // Starts at -1 so that a missing argument falls through to the placeholder branch below.
        displayMode = -1;
        Bundle arguments = getArguments();
        if (arguments.containsKey("MARKUP_TYPE")) {
            displayMode = arguments.getInt("MARKUP_TYPE");
        }
        if (arguments.containsKey("CONTENT_PATH")) {
            contentPath = arguments.getString("CONTENT_PATH");
        }
        IEpubPackage epubPackage = getReaderApplication().getEpubPackageManager().getEpubPackage(contentPath);
        if (epubPackage != null) {
            pageLayout = epubPackage.getLayout();
        }
        View inflate = view.inflate(LayoutIds.markup_list_layout, null);
        markupListView = (ListView) inflate.findViewById(ViewIds.markup_list);
        noDataView = (TextView) inflate.findViewById(ViewIds.markup_no_data);
        int i = displayMode;
        // Any type other than 1 or 2 returns a bare placeholder TextView instead of the inflated
        // layout, so no list is built.
        if (i != 1) {
            if (i != 2) {
                TextView textView = new TextView(getActivity());
                textView.setText("dummy");
                return textView;
            }
            noDataView.setText(ResourceIds.highlight_noinfo);
            // createMarkUpList may replace this no-data text with a different string when the list
            // turns out to be empty.
            createMarkUpList(2);
        } else {
            noDataView.setText(ResourceIds.bookmark_noinfo);
            createMarkUpList(1);
        }
        return inflate;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatDialog kit2 = deleteDialog;
        if (kit2 != null) {
            // Closes a delete dialog left open while the fragment pauses.
            kit2.dismiss();
        }
    }

    private boolean createMarkUpList(int i) {
        List<IEpubMarkup> list;
        IEpubPackage epubPackage = getReaderApplication().getEpubPackageManager().getEpubPackage(contentPath);
        if (epubPackage != null) {
            // The cast assumes the package's store is an AppMarkupStore, and the type is set
            // before retrieveMarkups so that the retrieval which follows runs with it.
            AppMarkupStore markupStore = (AppMarkupStore) epubPackage.getMarkupStore();
            markupStore.setMarkupType(i);
            list = markupStore.retrieveMarkups(contentPath, false);
            // With start CFIs A, B, A the third entry goes into arrayList and the first A is kept.
            // Entries with an empty start CFI are never compared and always stay.
            if (i == 1) {
                // drop bookmarks that share a start position with an earlier one
                ArrayList arrayList = new ArrayList();
                HashSet hashSet = new HashSet();
                for (IEpubMarkup next : list) {
                    String startCfi = next.getStartCfi();
                    if (!TextUtils.isEmpty(startCfi)) {
                        if (hashSet.contains(startCfi)) {
                            arrayList.add(next);
                        } else {
                            hashSet.add(startCfi);
                        }
                    }
                }
                list.removeAll(arrayList);
            }
        } else {
            list = null;
        }
        // An empty result, or no package at all, hides the list, shows the matching no-data text
        // and returns false; no adapter is created, so markupAdapter stays null.
        if (list == null || list.size() <= 0) {
            markupListView.setVisibility(View.GONE);
            noDataView.setText(i == 1 ? ResourceIds.STR_NO_BOOKMARKS : ResourceIds.STR_NO_HIGHLIGHTS);
            noDataView.setVisibility(View.VISIBLE);
            return false;
        }
        // The adapter is backed by this same list, so the listeners' removals change what it
        // shows.
        markupAdapter = new MarkupArrayAdapter(getActivity(), LayoutIds.markup_item_layout, list);
        markupListView.setAdapter(markupAdapter);
        markupListView.setOnItemClickListener(new MyOnItemClick(list));
        markupListView.setOnItemLongClickListener(new MyOnItemLongClick(markupAdapter, list, i));
        markupListView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        return true;
    }

    /**
     * Replaces the adapter contents with the given markups in order. Before an adapter exists, for
     * example after an empty first load, it ignores the argument and rebuilds from the store
     * instead.
     */
    public void updateMarkUpList(ArrayList<IEpubMarkup> arrayList) {
        ArrayAdapter<IEpubMarkup> arrayAdapter = markupAdapter;
        if (arrayAdapter == null) {
            createMarkUpList(displayMode);
            return;
        }
        // clear() empties the list shared with the click listeners, so they see the new entries by
        // position.
        arrayAdapter.clear();
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            markupAdapter.insert(arrayList.get(i), i);
        }
        markupAdapter.notifyDataSetChanged();
    }

    public class MyOnItemClick implements AdapterView.OnItemClickListener {
        public final List markups;

        public MyOnItemClick(List<IEpubMarkup> list) {
            markups = list;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            // The tapped position indexes the shared list directly.
            List list = markups;
            String startCfi = ((IEpubMarkup) list.get(i)).getStartCfi();
            IEpubReader2 epubReader2 = readerActivity.getEpubReader2();
            if (epubReader2 != null) {
                epubReader2.jumpToCfi(startCfi);
                // After the jump the markup list is hidden through the activity.
                readerActivity.showMarkupList(false);
                String endCfi = ((IEpubMarkup) list.get(i)).getEndCfi();
                FirebaseAnalytics instance = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
                Bundle bundle = new Bundle();
                // The analytics type comes from the CFIs and not from displayMode: an empty end,
                // or an end equal to the start, counts as a bookmark, and anything else counts as
                // a highlight.
                if (TextUtils.isEmpty(endCfi) || endCfi.equals(startCfi)) {
                    bundle.putString("type", "bookmark");
                    LogAdapter.verbose("OverlayFragment", "FA event: jump_page_by_markup(type = bookmark)");
                } else {
                    bundle.putString("type", "highlight");
                    LogAdapter.verbose("OverlayFragment", "FA event: jump_page_by_markup(type = highlight)");
                }
                instance.logEvent("jump_page_by_markup", bundle);
            }
        }
    }

    public class MyOnItemLongClick implements AdapterView.OnItemLongClickListener {
        public final List markups;
        public final int markupType;

        /**
         * Confirms deletion of the bookmark at the position captured when the long press happened.
         */
        public class bookMarkDelete implements DialogInterface.OnClickListener {
            public final int position;

            public bookMarkDelete(int i) {
                position = i;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                List list = markups;
                int i2 = position;
                // Builds a bookmark from the stored start CFI, text and page, and hands that to
                // the reader to delete.
                EpubBookmark newInstance = EpubBookmark.newInstance(((IEpubMarkup) list.get(i2)).getStartCfi(), ((IEpubMarkup) markups.get(i2)).getText(), ((IEpubMarkup) markups.get(i2)).getPageNumber());
                IEpubReader2 epubReader2 = readerActivity.getEpubReader2();
                // Without a reader nothing is deleted and the row stays in the list.
                if (epubReader2 != null) {
                    epubReader2.deleteMarkup(newInstance);
                    markups.remove(i2);
                    markupAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Confirms deletion of a highlight; it works like bookMarkDelete but also passes the end
         * CFI.
         */
        public class highLightDelete implements DialogInterface.OnClickListener {
            public final int position;

            public highLightDelete(int i) {
                position = i;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                List list = markups;
                int i2 = position;
                EpubHighlight newInstance = EpubHighlight.newInstance(((IEpubMarkup) list.get(i2)).getStartCfi(), ((IEpubMarkup) markups.get(i2)).getEndCfi(), ((IEpubMarkup) markups.get(i2)).getText(), ((IEpubMarkup) markups.get(i2)).getPageNumber());
                IEpubReader2 epubReader2 = readerActivity.getEpubReader2();
                if (epubReader2 != null) {
                    epubReader2.deleteMarkup(newInstance);
                    markups.remove(i2);
                    markupAdapter.notifyDataSetChanged();
                }
            }
        }

        public MyOnItemLongClick(ArrayAdapter<IEpubMarkup> arrayAdapter, List<IEpubMarkup> list, int i) {
            markups = list;
            markupType = i;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
            AlertDialog.Builder builder = new AlertDialog.Builder((Context) readerActivity);
            // A markupType other than 1 is treated as a highlight.
            if (markupType == 1) {
                builder.setTitle(ResourceIds.bookmark_delete_dialog);
                builder.setNeutralButton(ResourceIds.bookmark_delete_dialog_del, new bookMarkDelete(i));
            } else {
                builder.setTitle(ResourceIds.highlight_delete_dialog);
                builder.setNeutralButton(ResourceIds.highlight_delete_dialog_del, new highLightDelete(i));
            }
            builder.setCancelable(true);
            deleteDialog = builder.create();
            deleteDialog.show();
            // Returning true consumes the long press, so the tap listener does not also fire for
            // it.
            return true;
        }
    }

    public class MarkupArrayAdapter extends ArrayAdapter<IEpubMarkup> {
        public final LayoutInflater inflater;
        public final int itemLayoutId;

        public MarkupArrayAdapter(Context context, int i, List<IEpubMarkup> list) {
            // Passes resource 0 because getView inflates itemLayoutId itself.
            super(context, 0, list);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemLayoutId = i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View view2;
            // Reuses a recycled row when one is given and inflates a new one otherwise.
            IEpubMarkup iEpubMarkup = (IEpubMarkup) getItem(i);
            if (view == null) {
                view2 = inflater.inflate(itemLayoutId, null);
            } else {
                view2 = view;
            }
            if (pageLayout == 0) {
                TextView textView = (TextView) view2.findViewById(ViewIds.bookmark_title);
                if (textView != null) {
                    // Collapses whitespace runs, so "  a\n b " becomes "a b"; text that is blank
                    // after this shows the bookmark_nobody string.
                    String replaceAll = iEpubMarkup.getText().replaceAll("\\s+", " ").trim();
                    if (replaceAll != null && !replaceAll.isEmpty()) {
                        textView.setText(replaceAll);
                    } else {
                        textView.setText(ResourceIds.bookmark_nobody);
                    }
                }
            }
            if (pageLayout == 1) {
                TextView textView2 = (TextView) view2.findViewById(ViewIds.bookmark_page);
                if (textView2 != null) {
                    int pageNumber = iEpubMarkup.getPageNumber();
                    // A stored page of 0 is replaced by the value derived from the start CFI,
                    // which is itself 0 when the CFI cannot be parsed.
                    if (pageNumber == 0) {
                        pageNumber = getPageNumberFromCfi(iEpubMarkup.getStartCfi());
                    }
                    // A page of 0 or more is shown with a fixed suffix, and a negative page shows
                    // a single space.
                    if (pageNumber > -1) {
                        textView2.setText(" " + Integer.toString(pageNumber) + "ページ");
                    } else {
                        textView2.setText(" ");
                    }
                }
            }
            return view2;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Uses INVISIBLE when there are entries, while createMarkUpList uses GONE; neither
            // call here changes the list view's own visibility.
            if (getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Writes the same keys as newInstance, for callers that create the fragment themselves.
     */
    public static Bundle createBundle(int i, String str) {
        Bundle bundle = new Bundle();
        bundle.putInt("MARKUP_TYPE", i);
        bundle.putString("CONTENT_PATH", str);
        return bundle;
    }
}
