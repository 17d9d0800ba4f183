package com.draratro.drbd.epubreader2;

import android.view.TextureView;

import org.chromium.content.browser.RenderCoordinates;

/**
 * The inner parts of the web view the page view needs: its texture, its coordinates and its
 * selection state.
 */
public interface IXvInternal {
    RenderCoordinates getRenderCoordinates();

    TextureView getTextureView();

    /**
     * An insertion, a caret, and a selection, a range, are reported apart.
     */
    boolean hasInsertion();

    boolean hasSelection();

    boolean isSelectorActivated();

    void setSelectionListener(IXvSelectionListener listener);
}
