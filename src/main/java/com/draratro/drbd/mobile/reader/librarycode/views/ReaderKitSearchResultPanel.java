/*
 * Shows EPUB search hits in a list, twenty per page, and drives the search through a
 * SearchResultActionListener. startSearch and nextSearch reset the batch state, show a modal
 * progress dialog and ask the listener to begin. The engine then feeds hits through
 * addSearchResult and ends the batch with completeSearching, which dismisses the dialog, records
 * lastCfi and adds control rows. Paging walks allResults in memory by pageOffset and asks for a
 * new batch only when the next page cannot be filled from memory. Previous, next and cancelled
 * rows are fake EpubSearchResult items, told apart by a marker in their leading text, and each
 * state change is mirrored into a SearchResultPanelData snapshot used for restoring.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.drbd.epubreader2.EpubSearchResult;
import com.draratro.drbd.epubreader2.IEpubSearchResult;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.StringUtils;

import app.resources.ColorResources;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import util.ClickDebouncer;
import app.library.LargeScreenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search result view panel
 */
public class ReaderKitSearchResultPanel extends LinearLayout {

    /**
     * Data class for current search panel
     */
    public static class SearchResultPanelData implements Parcelable {
        /**
         * Mirrors the panel's search state field for field. updateSearchResultPanelData fills it
         * and setSearchResultPanelData reads it back.
         */
        public String searchTerm = "";
        public boolean searching = false;
        public boolean searchExhausted = false;
        public boolean cancelled = false;
        public int pageOffset = 0;
        public String lastCfi = null;
        /**
         * Raw lists of EpubSearchResult items. The panel copies them on both save and restore, so
         * it never shares a list instance with this snapshot.
         */
        public List allResults = new ArrayList();
        public List visibleResults = new ArrayList();

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {}

        public static final Parcelable.Creator<SearchResultPanelData> CREATOR
                = new Parcelable.Creator<SearchResultPanelData>() {
            public SearchResultPanelData createFromParcel(Parcel in) {
                return new SearchResultPanelData();
            }
            public SearchResultPanelData[] newArray(int size) {
                return new SearchResultPanelData[size];
            }
        };
    }

	/**
	 * Action listener for this view
	 */
	public interface SearchResultActionListener {

        /**
		 * An item is selected.
		 */
        public void onSelectedSearchResult(String startCfi);

        /**
         * Search has been started. Return true for starting the search.
         */
        public boolean onSearchStart(String searchTerm, int results, int contextBefore, int contextAfter, String lastCfi);

        /**
         * Search has been cancelled 
         */
        public void onSearchCancelled();

		/**
		 * Show the toast message
		 */
        public void onShowToast(String message);

		/**
		 * Highlights all the ranges on search results
		 */
		public void onShowHighlight(IEpubSearchResult[] list, boolean animate);
	}

	/**
	 * Special tag item for showing next/prev searches
	 */
    private enum CONTROL_TAG {
		/**
		 * Each tag becomes a list row whose leading text carries a marker such as "<<NEXT>>".
		 * handleItemClick and the adapter both branch on that marker.
		 */
		TAG_NEXT, TAG_PREV, TAG_CANCEL
	}

    /**
     * Debounce window handed to ClickDebouncer, which gates result taps before they reach
     * onSelectedSearchResult.
     */
    private static final long timeoutMillis = 1500L;
	private ProgressDialog progressDialog = null;
	private ListView listView;
	private SearchResultAdapter adapter = null;
    private SearchResultActionListener actionListener = null;

    private String searchTerm = "";
	private boolean searching = false;
    private boolean searchExhausted = false;
    private boolean cancelled = false;
	/**
	 * Index into allResults of the first row on the current page. Paging moves it in steps of 20.
	 */
	private int pageOffset = 0;
    /**
     * Start CFI of the last stored result, set when a batch completes. It is passed to
     * onSearchStart so a follow-up batch resumes after it.
     */
    private String lastCfi = null;
    /**
     * Counts every hit delivered in the current batch, including hits dropped past 20, so
     * completeSearching can tell whether the batch overflowed.
     */
    private int batchCount = 0;
    /**
     * Counts only the hits actually stored in the current batch; this is the number the completion
     * toast reports.
     */
    private int totalCount = 0;
    private List allResults = new ArrayList();
    private List visibleResults = new ArrayList();

    private ClickDebouncer clickDebouncer = null;

    private SearchResultPanelData panelData = new SearchResultPanelData();

    public ReaderKitSearchResultPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ReaderKitSearchResultPanel(Context context) {
        super(context);
        initialize(context);
    }
             
	/**
	 * Adjusts the padding of this panel for the window mode and screen orientation
	 */	
	@TargetApi(24)
	public void adjustViewSize(Activity activity) {
		Resources res = activity.getResources();
		int statusBarHeight = 0;
		// Looks up the platform status bar height by resource name. The height stays 0 when the
		// identifier is not found.
		int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
		if (statusBarId > 0) {
			statusBarHeight = res.getDimensionPixelSize(statusBarId);
		}

		// In multi-window mode the top is padded by the status bar height only when the visible
		// frame starts exactly below the status bar. Outside multi-window mode, every branch below
		// sets zero padding. isInMultiWindowMode needs API 24, which is why the method carries the
		// TargetApi annotation.
		if (activity.isInMultiWindowMode()) {
			Rect rect = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			if (rect.top == statusBarHeight) {
				setPadding(0, statusBarHeight, 0, 0);
			} else {
				setPadding(0, 0, 0, 0);
			}
		} else {
			boolean tabletLayout = (res.getConfiguration().smallestScreenWidthDp >= 600);
			ReadingEnums.ScreenOrientationEnum orientation = ReaderKitOrientationUtil.getScreenOrientation(activity);
			if (orientation == ReadingEnums.ScreenOrientationEnum.Landscape ||
				orientation == ReadingEnums.ScreenOrientationEnum.LandscapeReverse) {
				if (tabletLayout) {
					setPadding(0, 0, 0, 0);
				} else {
					if (LargeScreenHelper.isTabletLayout(activity)) {
						setPadding(0, 0, 0, 0);
					} else {
						setPadding(0, 0, 0, 0);
					}
				}
			} else {
				// portrait or reverse portrait
				setPadding(0, 0, 0, 0);
			}
		}
	}

	private void cancelSearch() {
        // Acts only while a batch runs and has not been cancelled, so repeated Cancel or Back
        // presses notify the listener once. searching stays true until completeSearching arrives.
        if(!searching || cancelled) {
            return;
        }
        cancelled = true;
        if(actionListener != null) {
            actionListener.onSearchCancelled();
        }
    }

    /**
     * Converts, color, cleans a string for DOM
     */
    private SpannableStringBuilder convertSearchResultText(final String resultText) {
        // Marks every case-insensitive occurrence of searchTerm as bold and in the search color.
        // previousIndex jumps past each match, so matches never overlap. For example, the term
        // "cat" in "Cat and cat" gives spans 0-3 and 8-11.
        String cleanedText = StringUtils.cleanForInternal(ReadingEnums.DocumentType.EPUB, resultText);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(cleanedText);
        String smallResultText = cleanedText.toLowerCase();
        String smallSearchTerm = searchTerm.toLowerCase();
        int index = 0;
        int previousIndex = 0;
        while(index != -1) {
            index = smallResultText.indexOf(smallSearchTerm, previousIndex);
            if(index != -1) {
                previousIndex = index + searchTerm.length();
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), index, previousIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(ColorResources.color_search_term)), index, previousIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return stringBuilder;
    }

	/**
	 * Builds a fake result whose prevText holds a marker, which is later read back through
	 * getTextBefore. Returns null if building the JSON or newInstance throws JSONException, and
	 * every caller skips a null tag.
	 */
	private EpubSearchResult createControlTag(CONTROL_TAG tag) {
		JSONObject json = new JSONObject();
		EpubSearchResult controlTag = null;
		try {
			// fake character
			switch (tag) {
			case TAG_NEXT:
				json.put("prevText", "<<NEXT>>");
				break;
			case TAG_PREV:
				json.put("prevText", "<<PREV>>");
				break;
			case TAG_CANCEL:
				json.put("prevText", "<<CANCELLED>>");
				break;
			}
			controlTag = EpubSearchResult.newInstance(json);
		} catch (JSONException e) {
		}		
		return controlTag;
	}

    private void handleItemClick(int position) {
        EpubSearchResult item = (EpubSearchResult) adapter.getItem(position);
        // Paging rows are handled before the debouncer, so paging taps are not gated by it.
        // Cancelled rows never arrive here, because the adapter disables them.
        if (item.getTextBefore().contains("<<NEXT>>")) {
            searchNextResult();
        } else if (item.getTextBefore().contains("<<PREV>>")) {
            searchPrevResult();
        } else if (clickDebouncer.checkState() == 0) {
            if (actionListener != null) {
                actionListener.onSelectedSearchResult(item.getStartCfiString());
            }
        }
    }

	/**
	 * The dialog cannot be dismissed by touch or by Back. The key listener instead turns Back into
	 * a search cancel and consumes the key.
	 */
	private void initDialog(Context context) {
        String message = context.getString(ResourceIds.STR_MSG_SEARCHING);
        Context ctx = LargeScreenHelper.getThemedContext(context);
        progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

        // This empty handler only makes the dialog create a positive button. showDialog replaces
        // that button's click handling after the dialog is shown.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(ResourceIds.STR_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    requestCancel(ReaderKitSearchResultPanel.this);
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Package-level entry point to the private cancel logic.
     */
    static void requestCancel(ReaderKitSearchResultPanel panel)
    {
        panel.cancelSearch();  
    }
	private void initList(Context context) {
		listView = (ListView) findViewById(ViewIds.list_content);
		// create a list
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(position);
			}
		});
		// The adapter starts empty and is filled by addSearchResult, nextSearch and
		// showSearchResultFromMemory.
		adapter = new SearchResultAdapter(context, LayoutIds.search_result_item,
                new ArrayList<EpubSearchResult>());
		listView.setAdapter(adapter);
		listView.setOverscrollFooter(null);
	}

	private void initialize(Context context) {
		// The layout must be inflated before initList, which looks up list_content inside this
		// view. The panel stays hidden until a search or a restore shows it.
		View.inflate(context, LayoutIds.reading_search_results, this);
        clickDebouncer = new ClickDebouncer(timeoutMillis);
		initList(context);
		initDialog(context);
		setVisibility(View.GONE);
	}

	private void searchNextResult() {
        // Example with 35 stored results at offset 0 and the search not exhausted: the next page
        // would hold only 15 results, so results 20-34 are dropped and a new batch starts at index
        // 20. With 40 stored results, the page 20-39 is full and is shown from memory.
        if(this.pageOffset + 20 <= allResults.size()) {
            if(this.pageOffset + 40 > allResults.size() && !searchExhausted) {
                // remove old search results from memory before loading new ones
                while(this.pageOffset + 20 < allResults.size()) {
                    allResults.remove(this.pageOffset + 20);
                }
                nextSearch(this.pageOffset + 20);
            } else {
                // Clears cancelled so showSearchResultFromMemory can offer a next row again.
                cancelled = false;
                showSearchResultFromMemory(this.pageOffset + 20, true);
            }
        }
	}

	private void searchPrevResult() {
        // Earlier pages stay in memory, because trimming only drops results after the current
        // page.
        if(this.pageOffset - 20 >= 0) {
            cancelled = false;
            showSearchResultFromMemory(this.pageOffset - 20, true);
        }
	}

    private void showDialog() {
        progressDialog.show();
        // Setting the button's own listener after show() replaces the dialog's default handling,
        // so Cancel does not dismiss the dialog. The button disables itself, and the dialog closes
        // in completeSearching.
        final Button cancelButton = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
                cancelButton.setEnabled(false);
            }
        });
    }

    // show search result from memory
    private void showSearchResultFromMemory(int offset, boolean showToast) {
        setVisibility(View.VISIBLE);

        int visibleCount = 0;
        this.pageOffset = offset;
        visibleResults.clear();
        adapter.clear();
        // Rebuilds the page: a previous row unless on the first page, up to 20 stored results
        // starting at offset, then a next row when more results are stored or the search can still
        // continue.
        if(pageOffset != 0) {
            EpubSearchResult controlTag = createControlTag(CONTROL_TAG.TAG_PREV);
            if(controlTag != null) {
                adapter.add(controlTag);
            }
        }
        for(int i = this.pageOffset; i < allResults.size() && i < this.pageOffset + 20; i++) {
            visibleCount++;
            visibleResults.add((IEpubSearchResult) allResults.get(i));
            adapter.add((EpubSearchResult) allResults.get(i));
        }
        // Example: offset 20 with 30 stored results and the search not exhausted gives 10 result
        // rows plus a next row. If the search is exhausted, no next row is added.
        if(this.pageOffset + 20 < allResults.size() || (!searchExhausted && !cancelled)) {
            EpubSearchResult controlTag = createControlTag(CONTROL_TAG.TAG_NEXT);
            if(controlTag != null) {
                adapter.add(controlTag);
            }
        }

        listView.setSelection(0);

        // action listener
        IEpubSearchResult[] results = (IEpubSearchResult[])visibleResults.toArray(new IEpubSearchResult[0]);
        // The toast count covers the result rows on this page only, never the control rows.
        String message = getContext().getString(ResourceIds.STR_SEARCH_RESULTS, visibleCount);
        if(actionListener != null) {
            actionListener.onShowHighlight(results, true);
            if (showToast) {
                actionListener.onShowToast(message);
            }
        }
        // The cancelled row is added to the adapter only, so it never appears in visibleResults,
        // the highlights or the snapshot.
        if(cancelled) {
            EpubSearchResult controlTag = createControlTag(CONTROL_TAG.TAG_CANCEL);
            if(controlTag != null) {
                adapter.add(controlTag);
            }
        }

        // update panel data at the end
        updateSearchResultPanelData();
    }

    private void updateSearchResultPanelData() {
        panelData.searchTerm = this.searchTerm;
        panelData.searching = this.searching;
        panelData.searchExhausted = this.searchExhausted;
        panelData.cancelled = this.cancelled;
        panelData.pageOffset = this.pageOffset;
        panelData.lastCfi = this.lastCfi;
        // cannot restore from same reference of list
        panelData.allResults = new ArrayList(this.allResults);
        panelData.visibleResults = new ArrayList(this.visibleResults);
    }

    /**
	 * Call this when a search result has been found
	 */
    public void addSearchResult(EpubSearchResult result) {
		// Hits that arrive outside a batch, for example after completeSearching, are ignored.
		if (! searching) {
			return;
		}

        // Only the first 20 hits of a batch are kept, but batchCount keeps rising. For example, 23
        // delivered hits leave batchCount at 23 and 20 stored results.
        if((++batchCount) > 20) {
            return;
        }

        allResults.add(result);
        visibleResults.add(result);
        adapter.add(result);
        totalCount++;
	}

	/**
	 * Call this when search is completed
	 */
	public void completeSearching(int hits) {

        // Clearing searching here makes any further completion calls no-ops.
        if(!searching) {
			return;
		}

        searching = false;
        // The search counts as exhausted only when the engine reports zero hits, the batch did not
        // overflow past 20, and the user did not cancel.
        if(hits == 0) {
            if(batchCount <= 20 && !cancelled) {
                searchExhausted = true;
            }
        }

        progressDialog.dismiss();

        // list
        if(cancelled) {
            EpubSearchResult controlTag = createControlTag(CONTROL_TAG.TAG_CANCEL);
            if(controlTag != null) {
                adapter.add(controlTag);
            }
        } else if(batchCount == 0) {
            String message = getContext().getString(ResourceIds.STR_NO_MATCH);
            if(actionListener != null) {
                actionListener.onShowToast(message);
            }
        } else {
            // Records where the batch ended, so a later nextSearch passes it to onSearchStart as
            // the resume point.
            lastCfi = ((EpubSearchResult) allResults.get(allResults.size() - 1)).getStartCfiString();
            if(!searchExhausted) {
                EpubSearchResult controlTag = createControlTag(CONTROL_TAG.TAG_NEXT);
                if(controlTag != null) {
                    adapter.add(controlTag);
                }
            }

            // action listener
            IEpubSearchResult[] results = (IEpubSearchResult[])visibleResults.toArray(new IEpubSearchResult[0]);

            // Reports the hits stored in this batch, which is at most 20.
            int visibleCount = totalCount;

            String message = getContext().getString(ResourceIds.STR_SEARCH_RESULTS, visibleCount);
            if(actionListener != null) {
                actionListener.onShowToast(message);
            }
        }

        // Highlights without animation, unlike page changes in showSearchResultFromMemory.
        if((actionListener != null) && (visibleResults.size() != 0)) {
            IEpubSearchResult[] results = (IEpubSearchResult[])visibleResults.toArray(new IEpubSearchResult[0]);
            actionListener.onShowHighlight(results, false);
        }

        // update panel data at the end
        updateSearchResultPanelData();
	}

    public SearchResultPanelData getSearchResultPanelData() {
        return this.panelData;
    }

    /**
     * Starts a follow-up batch whose hits are appended to allResults. searchNextResult trims the
     * list first, so the new hits start at startIndex. If the listener declines, the batch
     * completes at once with zero hits; with no listener, the batch counts as started.
     */
    public void nextSearch(final int startIndex) {
        this.pageOffset = startIndex;
        this.batchCount = 0;
        this.totalCount = 0;

        searching = true;
        visibleResults.clear();
        adapter.clear();
        setVisibility(View.VISIBLE);
        showDialog();

        boolean startSearch;
        // These three numbers are passed as the results, contextBefore and contextAfter arguments
        // of onSearchStart.
        startSearch = (actionListener != null) ? actionListener.onSearchStart(searchTerm, 5, 15, 21, lastCfi) : true;

        if (!startSearch) {
            completeSearching(0);
        }
        else {
            // Only a started batch gets the previous row at the top; incoming hits are appended
            // below it.
            EpubSearchResult controlTag = createControlTag(CONTROL_TAG.TAG_PREV);
            if(controlTag != null) {
                adapter.add(controlTag);
            }
        }
    }

	public void setSearchResultActionListener(SearchResultActionListener actionListener) {
		this.actionListener = actionListener;
	}

    /**
     * batchCount and totalCount are not part of the snapshot. The list is rebuilt from memory
     * without a toast.
     */
    public void setSearchResultPanelData(SearchResultPanelData panelData) {
        // restore data
        this.searchTerm = panelData.searchTerm;
        this.searching = panelData.searching;
        this.searchExhausted = panelData.searchExhausted;
        this.cancelled = panelData.cancelled;
        this.pageOffset = panelData.pageOffset;
        this.lastCfi = panelData.lastCfi;
        // cannot restore from same reference of list
        this.allResults = new ArrayList(panelData.allResults);
        this.visibleResults = new ArrayList(panelData.visibleResults);

        // refresh list
        showSearchResultFromMemory(this.pageOffset, false);
    }

    /**
     * Resets all paging and batch state. lastCfi is passed as null so the engine searches from the
     * start, while the field keeps its old value until this batch completes. The dialog stays open
     * until completeSearching.
     */
    public void startSearch(final String searchTerm) {
        this.searchTerm = searchTerm;
        this.pageOffset = 0;
        this.batchCount = 0;
        this.totalCount = 0;
        this.searching = true;
        this.searchExhausted = false;
        this.cancelled = false;

        allResults.clear();
        visibleResults.clear();

        adapter.clear();
        setVisibility(View.VISIBLE);
        showDialog();

        boolean startSearch = true;
        startSearch = (actionListener != null) ? actionListener.onSearchStart(searchTerm, 5, 15, 21, null) : true;

        if (!startSearch) {
            completeSearching(0);
            return;
	    }
	}

	private class SearchResultAdapter extends ArrayAdapter<EpubSearchResult> {

		public SearchResultAdapter(Context context, int resource, List<EpubSearchResult> objects) {
			super(context, resource, objects);
		}

		/**
		 * Cancelled rows are not clickable. areAllItemsEnabled returning false makes ListView
		 * check isEnabled for each row.
		 */
		@Override
		public boolean isEnabled(int position) {
			EpubSearchResult item = (EpubSearchResult) getItem(position);
			return !"<<CANCELLED>>".equals(item.getTextBefore());
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Reuses the recycled row view when one is supplied and inflates a new one only
			// otherwise.
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.search_result_item, parent, false);
			}

			TextView contentView = (TextView) convertView.findViewById(ViewIds.content);
			TextView pageNumView = (TextView) convertView.findViewById(ViewIds.page_num);
			EpubSearchResult searchResult = (EpubSearchResult) getItem(position);
			// Control rows hide the page number with GONE. Result rows use INVISIBLE, which hides
			// it but keeps its space.
			if ("<<PREV>>".equals(searchResult.getTextBefore())) {
				contentView.setText(ResourceIds.STR_PREVIOUS_RESULTS);
				pageNumView.setVisibility(View.GONE);
			} else if ("<<NEXT>>".equals(searchResult.getTextBefore())) {
				contentView.setText(ResourceIds.STR_NEXT_RESULTS);
				pageNumView.setVisibility(View.GONE);
			} else if ("<<CANCELLED>>".equals(searchResult.getTextBefore())) {
				contentView.setText(ResourceIds.STR_SEARCH_CANCELED);
				pageNumView.setVisibility(View.GONE);
			} else {
				// Joins the text before, the keyword and the text after into one snippet.
				// convertSearchResultText then highlights every occurrence of searchTerm in it,
				// not just the keyword.
				SpannableStringBuilder result = convertSearchResultText(searchResult.getTextBefore() + searchResult.getSearchKeyword() + searchResult.getTextAfter());
                contentView.setText(result);
				contentView.setVisibility(View.VISIBLE);
				pageNumView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

    /**
     * Package-level entry points that delegate to the private click handling and text styling.
     */
    static void onItemSelected(ReaderKitSearchResultPanel panel, int position)
    {
       panel.handleItemClick(position);
    }
    static SpannableStringBuilder styleResultText(ReaderKitSearchResultPanel panel, String resultText)
    {
       return panel.convertSearchResultText( resultText);
    }
}
