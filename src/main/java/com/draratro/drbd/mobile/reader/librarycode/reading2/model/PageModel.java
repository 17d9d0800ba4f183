/*
 * Holds the state of one book page: its identity as a jump id plus offset, layout size, viewport,
 * zoom, navigation flags, locations, and the overlay lists (images, regions, links, masks,
 * highlights, bookmarks, search results) that the hit-test getters search by point. Methods that
 * change bookmarks, highlights, search results or masks notify the registered listeners through
 * the matching emit method. `assign` and `reset` fire a rendering-changed notification. Each
 * listener is called on the calling thread when it has no Handler, or posted to its Handler
 * otherwise. `reset` restores defaults while keeping or replacing the page identity, and the
 * constructors build on `reset` and `assign`.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;
import android.os.Handler;

import com.draratro.drbd.mobile.reader.librarycode.reading2.Utility;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IBookmarkModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IHighlightModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.ILocationModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IMaskModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IPageLayoutModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IPageModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.IPageModelListener;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.ISearchResultModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.EventListener;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.EventListenerCollection;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PageModel implements IPageModel {
	private static final String LOG_TAG = "PageModel";

	/**
	 * Listener/Handler pairs notified by the emit methods; the emit methods lock on this
	 * collection while they iterate it.
	 */
	public final EventListenerCollection<IPageModelListener> listeners = new EventListenerCollection<IPageModelListener>();

	/**
	 * Set only through setPopulated or assign; cleared by reset. The model itself never sets it to
	 * true.
	 */
	public boolean populated;

	public boolean loadRequested;
	public boolean loading;

	/**
	 * Null until setZoomArea first runs. After that the same RectF is reused, and
	 * releaseZoomTexture empties it instead of nulling it.
	 */
	public RectF zoomArea;
	public float zoomScale;

	/**
	 * jumpId and jumpOffset together identify the page for equals and hashCode.
	 */
	public int jumpId;
	public int jumpOffset;
	/**
	 * reset sets this to Integer.MAX_VALUE until a real page number is assigned.
	 */
	public int pageNumber;
	public int pagesTotal;
	/**
	 * Both rectangles are final and changed in place with set, so their origin stays at 0,0 when
	 * set by setPageLayout or setViewportSize.
	 */
	public final RectF size = new RectF();
	public final RectF viewportSize = new RectF();

	public boolean firstPage;
	public boolean lastPage;
	public boolean canNext;
	public boolean canPrevious;
	public boolean rendered;

	public ILocationModel locationStart;
	public ILocationModel locationEnd;

	/**
	 * images and regions are only replaced by their setters or assign. reset leaves them as they
	 * are, while the link and mask lists are set back to null.
	 */
	public List<ImageModel> images;
	public List<RegionModel> regions;
	public List<InternalLinkModel> internalLinks;
	public List<ExternalLinkModel> externalLinks;
	public List<MaskAreaModel> masks;
	public List<MaskLinkAreaModel> maskLinks;
	public List<HighlightAreaModel> highlights;
	public List<IBookmarkModel> bookmarks;
	public List<SearchResultAreaModel> searchResults;

	public TextSelectionModel textSelection;

	public boolean hidden;
	public boolean centered;

	/**
	 * reset already sets jumpOffset to 0 and creates the overlay lists. It emits before any
	 * listener is registered, so nobody is notified.
	 */
	public PageModel(int jumpId) {
		reset(jumpId, 0);
		this.highlights = new ArrayList<HighlightAreaModel>();
		this.bookmarks = new ArrayList<IBookmarkModel>();
		this.searchResults = new ArrayList<SearchResultAreaModel>();
		this.textSelection = new TextSelectionModel();
	}

	/**
	 * The new copy starts with an empty listener collection, since assign does not copy listeners.
	 */
	public PageModel(IPageModel model) {
		assign(model);
	}

	/**
	 * Casts the argument to PageModel, so passing another IPageModel implementation throws
	 * ClassCastException. List fields and location/zoomArea references are shared with the source,
	 * not copied. Size and viewport values are copied into this page's own rectangles, and the
	 * text selection gets a fresh copy. The rendering-changed event fires even when assigning to
	 * itself.
	 */
	@Override
	public void assign(IPageModel in) {
		PageModel pm = (PageModel) in;
		if (this != in) {
			this.jumpId = pm.jumpId;
			this.jumpOffset = pm.jumpOffset;
			this.firstPage = pm.firstPage;
			this.lastPage = pm.lastPage;
			this.canNext = pm.canNext;
			this.canPrevious = pm.canPrevious;
			this.locationStart = pm.locationStart;
			this.locationEnd = pm.locationEnd;
			this.populated = pm.populated;
			this.rendered = pm.rendered;
			this.hidden = pm.hidden;
			this.centered = pm.centered;

			this.zoomScale = pm.zoomScale;
			this.zoomArea = pm.zoomArea;

			this.images = pm.images;

			this.regions = pm.regions;
			this.internalLinks = pm.internalLinks;
			this.externalLinks = pm.externalLinks;

			this.highlights = pm.highlights;
			this.bookmarks = pm.bookmarks;
			this.searchResults = pm.searchResults;

			this.masks = pm.masks;
			this.maskLinks = pm.maskLinks;

			this.size.set(pm.size);
			this.viewportSize.set(pm.viewportSize);
			this.pageNumber = pm.pageNumber;
			this.pagesTotal = pm.pagesTotal;
			this.textSelection = new TextSelectionModel();
			this.textSelection.assign(pm.textSelection);

			this.loadRequested = pm.loadRequested;
			this.loading = pm.loading;

		}
		emitRenderingChangedEvent();
	}

	@Override
	public boolean canNext() {
		return canNext;
	}

	@Override
	public boolean canPrevious() {
		return canPrevious;
	}

	/**
	 * Replaces the list instead of clearing it, so a list already returned by getBookmarks, or
	 * shared through assign, keeps its old entries. The event fires only when there was something
	 * to clear.
	 */
	public synchronized void clearBookmarks() {
		if (this.bookmarks.size() > 0) {
			this.bookmarks = new ArrayList<IBookmarkModel>();
			emitBookmarkChangedEvent();
		}
	}

	public synchronized void clearHighlights() {
		if (!this.highlights.isEmpty()) {
			this.highlights = new ArrayList<HighlightAreaModel>();
			emitHighlightChangedEvent();
		}
	}

	public synchronized void clearSearchResults() {
		if (!searchResults.isEmpty()) {
			searchResults = new ArrayList<SearchResultAreaModel>();
			emitSearchResultsChangedEvent();
		}
	}

	public void destroy() {
		reset();
	}

	/**
	 * Any IPageModel with the same jumpId and jumpOffset is equal, whatever its class or other
	 * state.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj instanceof IPageModel) {
			IPageModel model = (IPageModel) obj;
			if (this.jumpId == model.getJumpId() && this.jumpOffset == model.getJumpOffset()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized List<IBookmarkModel> getBookmarks() {
		return this.bookmarks;
	}

	/**
	 * Returns the first link in list order whose area contains the point, or null when the list is
	 * unset or nothing matches. getImage, getInternalLink and getRegion work the same way.
	 */
	@Override
	public ExternalLinkModel getExternalLink(float x, float y) {
		if (externalLinks == null) {
			return null;
		}
		for (ExternalLinkModel tm : externalLinks) {
			if (tm.contains(x, y)) {
				return tm;
			}
		}
		return null;
	}

	@Override
	public List<ExternalLinkModel> getExternalLinks() {
		return externalLinks;
	}

	@Override
	public synchronized HighlightAreaModel getHighlight(float x, float y) {
		if (highlights == null) {
			return null;
		}
		// Also locks the list itself, so code that syncs on the list instance is excluded while
		// iterating.
		synchronized (this.highlights) {
			for (HighlightAreaModel area : highlights) {
				if (area.contains(x, y)) {
					return area;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by reference identity, not equals, so only the exact highlight object that was added
	 * is found.
	 */
	@Override
	public synchronized HighlightAreaModel getHighlight(IHighlightModel highlight) {
		if (highlights == null) {
			return null;
		}
		synchronized (this.highlights) {
			for (HighlightAreaModel area : highlights) {
				if (area.getHighlightModel() == highlight) {
					return area;
				}
			}
		}
		return null;
	}

	@Override
	public Collection<HighlightAreaModel> getHighlights() {
		return highlights;
	}

	@Override
	public ImageModel getImage(float x, float y) {
		if (images == null) {
			return null;
		}
		for (ImageModel im : images) {
			if (im.contains(x, y)) {
				return im;
			}
		}
		return null;

	}

	@Override
	public List<ImageModel> getImages() {
		return images;
	}

	@Override
	public InternalLinkModel getInternalLink(float x, float y) {
		if (internalLinks == null) {
			return null;
		}
		for (InternalLinkModel tm : internalLinks) {
			if (tm.contains(x, y)) {
				return tm;
			}
		}
		return null;
	}

	@Override
	public List<InternalLinkModel> getInternalLinks() {
		return internalLinks;
	}

	@Override
	public int getJumpId() {
		return jumpId;
	}

	@Override
	public int getJumpOffset() {
		return jumpOffset;
	}

	@Override
	public ILocationModel getLocationEnd() {
		return locationEnd;
	}

	@Override
	public ILocationModel getLocationStart() {
		return locationStart;
	}

	@Override
	public MaskLinkAreaModel getMaskLink(float x, float y) {
		if (maskLinks == null) {
			return null;
		}
		synchronized (maskLinks) {
			for (MaskLinkAreaModel mlam : maskLinks) {
				if (mlam.contains(x, y)) {
					return mlam;
				}
			}
		}
		return null;
	}

	@Override
	public List<MaskLinkAreaModel> getMaskLinks() {
		return maskLinks;
	}

	@Override
	public List<MaskAreaModel> getMasks() {
		return masks;
	}

	/**
	 * A highlight that contains the point wins at once. Otherwise each of its text rectangles is
	 * measured by the gap outside the rectangle on each axis. For a rect spanning x 10..20, y
	 * 0..10 and the point (23, 14), dx=3, dy=4 and the distance is 5. The smallest distance at
	 * most maxDistance wins, and ties keep the earlier highlight. Null is returned when nothing is
	 * within range.
	 */
	@Override
	public synchronized HighlightAreaModel getNearestHighlight(float x, float y, float maxDistance) {
		if (highlights == null) {
			return null;
		}

		synchronized (this.highlights) {
			float distance = Float.MAX_VALUE;
			HighlightAreaModel nearestRegion = null;
			for (HighlightAreaModel highlightArea : highlights) {
				if (highlightArea.contains(x, y)) {
					return highlightArea;
				}

				for (RectF area : highlightArea.getTextAreas()) {
					// A coordinate inside the rectangle's span on an axis contributes 0 on that
					// axis.
					float dx = 0;
					if (x < area.left) {
						dx = area.left - x;
					} else if (x > area.right) {
						dx = x - area.right;
					}

					float dy = 0;
					if (y < area.top) {
						dy = area.top - y;
					} else if (y > area.bottom) {
						dy = y - area.bottom;
					}

					float d = (float) Math.sqrt(dy * dy + dx * dx);
					// Strict less-than keeps the first of equally near highlights; maxDistance
					// itself counts as in range.
					if ((d < distance) && (d <= maxDistance)) {
						distance = d;
						nearestRegion = highlightArea;
					}
				}
			}
			return nearestRegion;
		}
	}

	@Override
	public int getPageNumber() {
		return pageNumber;
	}

	@Override
	public int getPagesTotal() {
		return pagesTotal;
	}

	@Override
	public RegionModel getRegion(float x, float y) {
		if (regions == null) {
			return null;
		}
		for (RegionModel tm : regions) {
			if (tm.contains(x, y)) {
				return tm;
			}
		}
		return null;
	}

	@Override
	public List<RegionModel> getRegions() {
		return regions;
	}

	@Override
	public synchronized SearchResultAreaModel getSearchResult(float x, float y) {
		if (searchResults == null) {
			return null;
		}

		synchronized (this.searchResults) {
			for (SearchResultAreaModel area : searchResults) {
				if (area.contains(x, y)) {
					return area;
				}
			}
		}
		return null;
	}

	@Override
	public RectF getSize() {
		return size;
	}

	@Override
	public synchronized List<SearchResultAreaModel> getSearchResults() {
		return searchResults;
	}

	@Override
	public TextSelectionModel getTextSelection() {
		return textSelection;
	}

	@Override
	public synchronized RectF getViewportSize() {
		return this.viewportSize;
	}

	@Override
	public synchronized RectF getZoomArea() {
		return this.zoomArea;
	}

	@Override
	public synchronized float getZoomScale() {
		return zoomScale;
	}

	@Override
	public synchronized boolean hasBookmark() {
		synchronized (this.bookmarks) {
			return !this.bookmarks.isEmpty();
		}
	}

	public synchronized boolean hasHighlight() {
		return !this.highlights.isEmpty();
	}

	/**
	 * Returns false only when both internal and external link lists are null or empty.
	 */
	public synchronized boolean hasLink() {
		if ((internalLinks == null) || (internalLinks.isEmpty()))
			if ((externalLinks == null) || (externalLinks.isEmpty()))
				return false;
		return true;
	}

	/**
	 * True only when both width and height are positive, so a zero or negative viewport counts as
	 * absent.
	 */
	@Override
	public synchronized boolean hasViewport() {
		boolean result = viewportSize.width() > 0 && viewportSize.height() > 0;
		return result;
	}

	/**
	 * Equal jumpId/offset pairs give equal hashes, matching equals. For example, jumpId 3 and
	 * offset 5 give (3 << 16) + 5 = 196613.
	 */
	@Override
	public int hashCode() {
		return (this.jumpId << 16) + this.jumpOffset;
	}

	/**
	 * Truncates the float height toward zero; width() does the same.
	 */
	public int height() {
		return (int) size.height();
	}

	@Override
	public boolean isCentered() {
		return centered;
	}

	@Override
	public boolean isFirstPage() {
		return firstPage;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public boolean isLastPage() {
		return lastPage;
	}

	@Override
	public boolean isLoadRequested() {
		return loadRequested;
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	@Override
	public boolean isPopulated() {
		return this.populated;
	}

	@Override
	public boolean isRendered() {
		return this.rendered;
	}

	@Override
	public void registerListener(IPageModelListener listener, Handler handler) {
		this.listeners.add(listener, handler);
	}

	/**
	 * Keeps the RectF instance but empties it, so getZoomArea returns an empty rectangle rather
	 * than null afterwards.
	 */
	@Override
	public void releaseZoomTexture() {
		if (zoomArea != null) {
			zoomArea.setEmpty();
		}
	}

	/**
	 * List.remove matches by equals and removes only the first match. The event fires only when an
	 * element was removed.
	 */
	public synchronized void removeBookmark(IBookmarkModel bookmark) {
		synchronized (this.bookmarks) {
			if (this.bookmarks.remove(bookmark)) {// only if something was removed
				emitBookmarkChangedEvent();
			}
		}
	}

	public synchronized void removeBookmarks(List<IBookmarkModel> bookmarkList) {
		synchronized (this.bookmarks) {
			if (this.bookmarks.removeAll(bookmarkList)) {// only if something was removed
				emitBookmarkChangedEvent();
			}
		}
	}

	/**
	 * Walks backwards so removing by index does not shift unvisited elements; every area wrapping
	 * this exact highlight object is removed.
	 */
	public synchronized void removeHighlight(IHighlightModel highlight) {
		boolean changed = false;
		synchronized (this.highlights) {
			for (int i = this.highlights.size() - 1; i >= 0; i--) {
				if (this.highlights.get(i).getHighlightModel() == highlight) {
					this.highlights.remove(i);
					changed = true;
				}
			}
		}
		if (changed) {
			emitHighlightChangedEvent();
		}
	}

	/**
	 * Each removeHighlight call may emit its own event, and one more is emitted at the end
	 * whenever the list was non-empty on entry. Listeners can therefore receive several highlight
	 * events for one call.
	 */
	public synchronized void removeHighlights(List<IHighlightModel> highlightsToRemove) {
		if (!this.highlights.isEmpty()) {
			for (IHighlightModel highlight : highlightsToRemove) {
				removeHighlight(highlight);
			}
			emitHighlightChangedEvent();
		}
	}

	/**
	 * Compares by reference and removes every area for that search result, iterating backwards for
	 * the same reason as removeHighlight.
	 */
	public synchronized void removeSearchResult(SearchResultModel searchResults) {
		boolean changed = false;
		synchronized (this.searchResults) {
			for (int i = this.searchResults.size() - 1; i >= 0; i--) {
				if (this.searchResults.get(i).getSearchResultModel() == searchResults) {
					this.searchResults.remove(i);
					changed = true;
				}
			}
		}
		if (changed) {
			emitSearchResultsChangedEvent();
		}
	}

	public void reset() {
		reset(this.jumpId, this.jumpOffset);
	}

	public void setCanNext(boolean canNext) {
		this.canNext = canNext;
	}

	public void setCanPrevious(boolean canPrevious) {
		this.canPrevious = canPrevious;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
	}

	@Override
	public void setExternalLinks(List<ExternalLinkModel> externalLinks) {
		this.externalLinks = externalLinks;
	}

	public void setFirstPage(boolean firstPage) {
		this.firstPage = firstPage;
	}

	@Override
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setImages(List<ImageModel> images) {
		this.images = images;
	}

	@Override
	public void setInternalLinks(List<InternalLinkModel> internalLinks) {
		this.internalLinks = internalLinks;
	}

	public void setLastPage(boolean lastPage) {
		this.lastPage = lastPage;
	}

	@Override
	public void setLoadRequested(boolean loadRequested) {
		this.loadRequested = loadRequested;
	}

	@Override
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setLocationEnd(ILocationModel locationEnd) {
		this.locationEnd = locationEnd;
	}

	public void setLocationStart(ILocationModel locationStart) {
		this.locationStart = locationStart;
	}

	/**
	 * Always notifies, even when the list is unchanged or null.
	 */
	public void setMaskLinks(List<MaskLinkAreaModel> maskLinks) {
		this.maskLinks = maskLinks;
		emitMaskChangedEvent();
	}

	/**
	 * No event when the previous list is null, for example on the first set after reset, or when
	 * both old and new lists are empty. When the old list is non-null and empty, the new list must
	 * not be null, because its size is read.
	 */
	public void setMasks(List<MaskAreaModel> masks) {
		boolean triggerEvent = this.masks != null && (this.masks.size() != 0 || masks.size() != 0);
		this.masks = masks;
		if (triggerEvent) {
			emitMaskChangedEvent();
		}
	}

	/**
	 * Only width and height are taken from the layout; the origin is fixed at 0,0.
	 */
	public void setPageLayout(IPageLayoutModel pageLayout) {
		float width = pageLayout.getWidth();
		float height = pageLayout.getHeight();
		size.set(0, 0, width, height);
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setPagesTotal(int pagesTotal) {
		this.pagesTotal = pagesTotal;
	}

	public void setPopulated(boolean populated) {
		this.populated = populated;
	}

	public void setRegions(List<RegionModel> regions) {
		this.regions = regions;
	}

	public void setRendered(boolean rendered) {
		this.rendered = rendered;
	}

	@Override
	public synchronized void setViewportSize(float width, float height) {
		viewportSize.set(0, 0, width, height);
	}

	/**
	 * Creates the rectangle lazily and then copies values into it, so later calls reuse the same
	 * instance.
	 */
	public synchronized void setZoomArea(float left, float top, float right, float bottom) {
		if (zoomArea == null) {
			zoomArea = new RectF();
		}
		zoomArea.set(left, top, right, bottom);
	}

	/**
	 * Copies the values, so later changes to the caller's rectangle do not affect this page.
	 */
	public synchronized void setZoomArea(RectF area) {
		if (zoomArea == null) {
			zoomArea = new RectF();
		}
		zoomArea.set(area);
	}

	public synchronized void setZoomScale(float zoomScale) {
		this.zoomScale = zoomScale;
	}

	@Override
	public String toString() {
		return "PageModel - jumpId: " + this.getJumpId() + " offset:" + this.getJumpOffset() + " pageNumber:"
				+ this.getPageNumber() + " texture: populated:" + this.populated;
	}

	@Override
	public void unregisterListener(IPageModelListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Marks the masks whose id matches. visible=true sets each to the opposite of its initial
	 * visibility, and false restores the initial value. Mask models must be MaskModel instances
	 * for the cast. One mask-changed event is emitted if any id matched.
	 */
	@Override
	public void updateMask(String maskId, boolean visible) {
		if (this.masks != null) {
			boolean triggerEvent = false;
			synchronized (this.masks) {
				for (MaskAreaModel mam : this.masks) {
					IMaskModel mm = mam.getMaskModel();
					if (mm.getId().equals(maskId)) {
						triggerEvent = true;
						if (visible) {
							((MaskModel) mm).setVisible(!mm.wasInitiallyVisible());
						} else {
							((MaskModel) mm).setVisible(mm.wasInitiallyVisible());
						}
					}
				}
			}
			if (triggerEvent) {
				emitMaskChangedEvent();
			}
		}
	}

	public int width() {
		return (int) size.width();
	}

	public void destroy(int jumpId, int jumpOffset) {
		reset(jumpId, jumpOffset);
	}

	public void reset(int jumpOffset) {
		reset(this.jumpId, jumpOffset);
	}

	/**
	 * Clears navigation flags, locations, link and mask lists and load/render flags, and gives
	 * fresh highlight, bookmark, search-result and selection objects. Lists held elsewhere keep
	 * their contents. Size, viewport, zoom scale, images and regions are not touched.
	 */
	public void reset(int jumpId, int jumpOffset) {

		this.pageNumber = Integer.MAX_VALUE;
		this.jumpId = jumpId;
		this.jumpOffset = jumpOffset;

		this.firstPage = false;
		this.lastPage = false;
		this.canNext = false;
		this.canPrevious = false;
		this.locationStart = null;
		this.locationEnd = null;
		this.hidden = false;
		this.centered = false;

		this.internalLinks = null;
		this.externalLinks = null;
		this.masks = null;
		this.maskLinks = null;

		this.highlights = new ArrayList<HighlightAreaModel>();
		this.bookmarks = new ArrayList<IBookmarkModel>();
		this.searchResults = new ArrayList<SearchResultAreaModel>();
		this.textSelection = new TextSelectionModel();

		this.populated = false;
		this.rendered = false;
		this.loading = false;
		this.loadRequested = false;

		// Empties any zoom rectangle, then notifies listeners that rendering state changed.
		releaseZoomTexture();
		emitRenderingChangedEvent();
	}

	/**
	 * Runs inside the listeners lock. It usually also runs inside this page's monitor, because the
	 * calling mutators are synchronized. A listener without a Handler is called at once on this
	 * thread under both locks. A listener with a Handler gets a posted Runnable that runs later on
	 * that Handler's thread.
	 */
	private void emitBookmarkChangedEvent() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					EventListener<IPageModelListener> element = this.listeners.get(i);
					if (element != null) {
						Handler handler = element.getHandler();
						final IPageModelListener listener = element.getListener();

						if (handler == null) {
							listener.onBookmarkChangedEvent(this);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onBookmarkChangedEvent(PageModel.this);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(LOG_TAG, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Same dispatch as emitBookmarkChangedEvent, calling onHighlightChangedEvent.
	 */
	private void emitHighlightChangedEvent() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					EventListener<IPageModelListener> element = this.listeners.get(i);
					if (element != null) {
						Handler handler = element.getHandler();
						final IPageModelListener listener = element.getListener();

						if (handler == null) {
							listener.onHighlightChangedEvent(this);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onHighlightChangedEvent(PageModel.this);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(LOG_TAG, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Same dispatch as emitBookmarkChangedEvent, calling onMaskChangedEvent.
	 */
	private void emitMaskChangedEvent() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					EventListener<IPageModelListener> element = this.listeners.get(i);
					if (element != null) {
						Handler handler = element.getHandler();
						final IPageModelListener listener = element.getListener();

						if (handler == null) {
							listener.onMaskChangedEvent(this);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onMaskChangedEvent(PageModel.this);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(LOG_TAG, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Same dispatch as emitBookmarkChangedEvent, calling onRenderingChangedEvent; used by assign
	 * and reset.
	 */
	private void emitRenderingChangedEvent() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					EventListener<IPageModelListener> element = this.listeners.get(i);
					if (element != null) {
						Handler handler = element.getHandler();
						final IPageModelListener listener = element.getListener();

						if (handler == null) {
							listener.onRenderingChangedEvent(this);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onRenderingChangedEvent(PageModel.this);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(LOG_TAG, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Same dispatch as emitBookmarkChangedEvent, calling onSearchResultsChangedEvent.
	 */
	private void emitSearchResultsChangedEvent() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				try {
					EventListener<IPageModelListener> element = this.listeners.get(i);
					if (element != null) {
						Handler handler = element.getHandler();
						final IPageModelListener listener = element.getListener();

						if (handler == null) {
							listener.onSearchResultsChangedEvent(this);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onSearchResultsChangedEvent(PageModel.this);
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.e(LOG_TAG, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * A bookmark is treated as a duplicate only when both ids are non-null and equal. Bookmarks
	 * with a null id are always added. A duplicate returns early without an event.
	 */
	public synchronized void addBookmark(IBookmarkModel bookmark) {
		synchronized (this.bookmarks) {
			boolean found = false;
			// skip if ids are equal
			for (IBookmarkModel b : this.bookmarks) {
				if (b.getId() != null && bookmark.getId() != null) {
					if (b.getId().equals(bookmark.getId())) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				this.bookmarks.add(bookmark);
			} else {
				return;
			}
		}
		emitBookmarkChangedEvent();
	}

	/**
	 * Uses the same duplicate rule as addBookmark, applied to highlight ids. A new highlight is
	 * wrapped with its text rectangles in a HighlightAreaModel, which the hit-test and
	 * nearest-highlight lookups later search.
	 */
	public synchronized void addHighlight(IHighlightModel highlight, List<RectF> areas) {
		Logger.v(LOG_TAG, "addHighlight()\n highlight : " + highlight + "\n pageNumber: "
				+ this.getPageNumber());
		synchronized (this.highlights) {
			boolean found = false;
			// skip if ids are equal
			for (HighlightAreaModel a : this.highlights) {
				IHighlightModel h = a.getHighlightModel();
				if (h.getId() != null && highlight.getId() != null) {
					if (h.getId().equals(highlight.getId())) {
						Logger.v(LOG_TAG, "skip ! ID is same");
						found = true;
						break;
					}
				}
			}
			if (!found) {
				this.highlights.add(new HighlightAreaModel(highlight, areas));
			} else {
				return;
			}
		}
		emitHighlightChangedEvent();
	}

	/**
	 * No duplicate check: every call appends a new area and emits the event.
	 */
	public synchronized void addSearchResult(ISearchResultModel sm, List<RectF> areas) {
		synchronized (this.searchResults) {
			this.searchResults.add(new SearchResultAreaModel(sm, areas));
		}
		emitSearchResultsChangedEvent();
	}

}
