package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.resources.ResourceIds;

/**
 * The bar shown over a text selection in the reading screen: highlight, delete highlight, search
 * in the book and search the web. Its buttons are built in code, one per action.
 */
public class ReaderKitTextSelectionBar extends LinearLayout {

    /**
     * Receives the button presses of the bar.
     */
    public interface OnSelectionBarPressedListener {
        void onAddHighlight();

        void onRemoveHighlight();

        void onSearchBook();

        void onSearchGoogle();
    }

    private OnSelectionBarPressedListener listener;
    private Button addHighlightButton;
    private Button removeHighlightButton;

    public ReaderKitTextSelectionBar(Context context) {
        super(context);
        // Both constructors call init, so the buttons exist however the bar is created. The
        // setShow methods rely on this.
        init(context);
    }

    public ReaderKitTextSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // Only the two highlight buttons are kept in fields, since only they change visibility.
        // Both search buttons always show.
        addHighlightButton = addButton(context, ResourceIds.STR_HIGHLIGHT, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses before a listener is set, or after it is set to null, do nothing.
                if (listener != null) {
                    listener.onAddHighlight();
                }
            }
        });
        removeHighlightButton = addButton(context, ResourceIds.STR_DELETE_HIGHLIGHT, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemoveHighlight();
                }
            }
        });
        addButton(context, ResourceIds.STR_SEARCH, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchBook();
                }
            }
        });
        addButton(context, ResourceIds.STR_GOOGLE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchGoogle();
                }
            }
        });
    }

    private Button addButton(Context context, int textId, OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(textId);
        button.setOnClickListener(onClick);
        // Buttons appear left to right in the order they are added.
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setOnSelectionBarPressedListener(OnSelectionBarPressedListener listener) {
        this.listener = listener;
    }

    /**
     * The highlight button is shown only where the selection is not highlighted yet.
     */
    public void setShowAddHighlight(boolean show) {
        // GONE rather than INVISIBLE, so the remaining buttons close up the gap.
        addHighlightButton.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * The delete button is shown only on a selection that is already highlighted.
     */
    public void setShowRemoveHighlight(boolean show) {
        removeHighlightButton.setVisibility(show ? VISIBLE : GONE);
    }
}
