/*
 * Contract for one page of a book as the reader displays it. It exposes the page's bookmarks,
 * links, highlights, images, masks, regions, search results and text selection, both as full lists
 * and as point lookups by (x, y). It also covers page numbering and navigation, the size, viewport
 * and zoom state, and separate flags for a requested load, an ongoing load, populated content,
 * rendering and hidden state. Listeners registered here receive the IPageModelListener callbacks
 * when bookmarks, highlights, masks, rendering or search results change.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces;

import android.graphics.RectF;
import android.os.Handler;

import com.draratro.drbd.mobile.reader.librarycode.reading2.model.ExternalLinkModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.HighlightAreaModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.ImageModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.InternalLinkModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.MaskAreaModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.MaskLinkAreaModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.RegionModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.SearchResultAreaModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.model.TextSelectionModel;

import java.util.Collection;
import java.util.List;

public interface IPageModel {
    void assign(IPageModel page);

    boolean canNext();

    boolean canPrevious();

    List<IBookmarkModel> getBookmarks();

    /**
     * Each (x, y) lookup returns a single model for a point and sits next to a getter for the
     * page's full list of that kind.
     */
    ExternalLinkModel getExternalLink(float x, float y);

    List<ExternalLinkModel> getExternalLinks();

    HighlightAreaModel getHighlight(float x, float y);

    /**
     * This overload finds a highlight's on-page area by its model rather than by a point.
     */
    HighlightAreaModel getHighlight(IHighlightModel highlight);

    Collection<HighlightAreaModel> getHighlights();

    ImageModel getImage(float x, float y);

    List<ImageModel> getImages();

    InternalLinkModel getInternalLink(float x, float y);

    List<InternalLinkModel> getInternalLinks();

    int getJumpId();

    int getJumpOffset();

    ILocationModel getLocationEnd();

    ILocationModel getLocationStart();

    MaskLinkAreaModel getMaskLink(float x, float y);

    List<MaskLinkAreaModel> getMaskLinks();

    List<MaskAreaModel> getMasks();

    /**
     * Unlike getHighlight(x, y), this lookup also takes a tolerance, so a match does not have to
     * lie exactly on the point.
     */
    HighlightAreaModel getNearestHighlight(float x, float y, float tolerance);

    int getPageNumber();

    int getPagesTotal();

    RegionModel getRegion(float x, float y);

    List<RegionModel> getRegions();

    SearchResultAreaModel getSearchResult(float x, float y);

    Collection<SearchResultAreaModel> getSearchResults();

    RectF getSize();

    TextSelectionModel getTextSelection();

    RectF getViewportSize();

    RectF getZoomArea();

    float getZoomScale();

    boolean hasBookmark();

    boolean hasViewport();

    boolean isCentered();

    boolean isFirstPage();

    boolean isHidden();

    boolean isLastPage();

    boolean isLoadRequested();

    boolean isLoading();

    boolean isPopulated();

    boolean isRendered();

    /**
     * Each listener is registered together with a Handler, while unregisterListener takes only the
     * listener.
     */
    void registerListener(IPageModelListener listener, Handler handler);

    void releaseZoomTexture();

    void setExternalLinks(List<ExternalLinkModel> links);

    void setHidden(boolean hidden);

    void setInternalLinks(List<InternalLinkModel> links);

    /**
     * setLoadRequested and setLoading set two separate flags, which are read back through
     * isLoadRequested and isLoading.
     */
    void setLoadRequested(boolean requested);

    void setLoading(boolean loading);

    void setViewportSize(float width, float height);

    void unregisterListener(IPageModelListener listener);

    /**
     * Addresses the mask by its id string and sets its visibility, without needing a mask model.
     */
    void updateMask(String maskId, boolean visible);
}
