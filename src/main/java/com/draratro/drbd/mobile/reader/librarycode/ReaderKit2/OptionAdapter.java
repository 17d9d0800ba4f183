/*
 * Supplies spinner drop-down rows from Option objects, each pairing a string-resource label with
 * an int value; the adapter displays the label through toString.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.widget.ArrayAdapter;

public class OptionAdapter extends ArrayAdapter<OptionAdapter.Option> {
    public OptionAdapter(Context context, Option[] values){
        super(context, android.R.layout.simple_spinner_dropdown_item, values);
    }

    public static class Option {
        public final String label;
        public final int value;

        /**
         * The label is resolved once here, so it will not follow a later change of locale.
         */
        public Option(Context context, int labelId, int value) {
            this.label = context.getResources().getString(labelId);
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
