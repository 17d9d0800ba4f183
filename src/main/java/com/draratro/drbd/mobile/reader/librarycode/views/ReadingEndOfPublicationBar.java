package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

import app.resources.ResourceIds;

/**
 * The bar shown on the last page of a book: back to the top page, read the next volume, share,
 * the store, and close. Its buttons are built in code, one per action.
 */
public class ReadingEndOfPublicationBar extends LinearLayout {

    /**
     * Receives the button presses of the bar.
     */
    public interface ButtonClickHandler {
        void onDismissed();

        void onJump();

        void onReadNext();

        void onShare();

        void onStore();
    }

    /**
     * Stays null until setButtonClickHandler is called. Every click listener checks it, so presses
     * made before then are dropped.
     */
    private ButtonClickHandler handler;
    private Button readNextButton;
    private Button shareButton;
    private Button storeButton;

    public ReadingEndOfPublicationBar(Context context) {
        super(context);
        init(context);
    }

    public ReadingEndOfPublicationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Buttons are added top to bottom in this order: top page, read next, share, store, close.
     * Only the three whose visibility can change are kept in fields.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        addButton(context, ResourceIds.STR_EOP_TOPPAGE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.onJump();
                }
            }
        });
        readNextButton = addButton(context, ResourceIds.STR_EOP_READNEXT, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.onReadNext();
                }
            }
        });
        shareButton = addButton(context, ResourceIds.STR_EOP_SHARE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.onShare();
                }
            }
        });
        storeButton = addButton(context, ResourceIds.STR_EOP_STORE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.onStore();
                }
            }
        });
        addButton(context, ResourceIds.STR_CLOSE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.onDismissed();
                }
            }
        });
    }

    /**
     * Each button fills the bar's width and is as tall as its text. textId is a string resource
     * id.
     */
    private Button addButton(Context context, int textId, OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(textId);
        button.setOnClickListener(onClick);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Null is allowed. Presses are then ignored.
     */
    public void setButtonClickHandler(ButtonClickHandler handler) {
        this.handler = handler;
    }

    /**
     * Read next is offered for purchased books, whose series the reader can follow; share and
     * store need the book's store page.
     */
    public void setButtonVisibility(Book book) {
        // book must not be null. GONE rather than INVISIBLE, so a hidden button leaves no gap in
        // the column.
        readNextButton.setVisibility(book.isIs_purchased() ? VISIBLE : GONE);
        // A null or empty store page hides share and store together.
        boolean hasStorePage = !TextUtils.isEmpty(book.getWeb_detail());
        shareButton.setVisibility(hasStorePage ? VISIBLE : GONE);
        storeButton.setVisibility(hasStorePage ? VISIBLE : GONE);
    }
}
