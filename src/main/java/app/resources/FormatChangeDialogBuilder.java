/*
 * Builds the alert for the format-change notice: an inflated view holding a don't-show-again
 * checkbox, an OK button that only dismisses, and a more-info button handled by
 * FormatChangeFaqListener. Changes to the checkbox are passed to ShowAgainCheckListener.
 */
package app.resources;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.IconProvider;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

public final class FormatChangeDialogBuilder implements DialogBuilderFragment.DialogBuilder
{
    public final AppCompatActivity activity;
    public final FormatChangeDialog formatChangeManager;
    
    public FormatChangeDialogBuilder(final FormatChangeDialog formatChangeManager, final AppCompatActivity activity) {
        this.formatChangeManager = formatChangeManager;
        this.activity = activity;
    }
    
    @Override
    public Dialog createDialog(final Context context, final Bundle bundle) {
        final View view = this.activity.getLayoutInflater().inflate(LayoutIds.format_change_alert, null);
        // The view is inflated with the activity's inflater, but the dialog itself is built from
        // the context argument; the null negative listener means OK just dismisses.
        final AlertDialog create = new AlertDialog.Builder(context).setIcon(IconProvider.getDialogIcon(context)).setTitle(ResourceIds.STR_TITLE_FORMAT_CHANGE).setView(view).setNegativeButton(ResourceIds.STR_OK, null).setPositiveButton(ResourceIds.STR_MORE_INFO_FORMAT_CHANGE, new FormatChangeFaqListener(context)).create();
        final CompoundButton checkBox = (CheckBox)view.findViewById(ViewIds.dont_show_again);
        // Reset before the listener is attached, so this call does not write the show-again
        // preference.
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new ShowAgainCheckListener(this));
        return create;
    }
}
