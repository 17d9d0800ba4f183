/*
 * Builds and shows a dialog with a single text field for naming a collection, either to create one
 * or, when mode is 2, to rename one. Results are not returned directly. Instead, the OK button and
 * every edit post Messages to the supplied Handler: what 7 carries the final name and what 12
 * carries the current text. The created AlertDialog is kept in alertDialog so that isShowing and
 * hideDialog can act on it. Those two report or do nothing until showDialog has run.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.ShowKeyboardRunnable;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class ModifyCollectionDialog extends AlertDialog.Builder {

	/**
	 * Null until showDialog runs and again after hideDialog. Each showDialog call replaces it.
	 */
	public AlertDialog alertDialog = null;
	public final Context context;
	public final int mode;
	public final Handler handler;

	public ModifyCollectionDialog(Context cont, int md, Handler hdl) {
		super(cont);
		context = cont;
		mode = md;
		handler = hdl;
	}

	/**
	 * Dismisses and forgets the current dialog, and does nothing when none is held.
	 */
	public void hideDialog() {
		LogAdapter.error("ModifyCollectionDialog", "hideDialog()");
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	public boolean isShowing() {
		return alertDialog != null && alertDialog.isShowing();
	}

	public void showDialog(String strName) {
		String strPositive;
		String strDialogTitle;
		final LayoutInflater editInflater = LayoutInflater.from(context);
		final View parent = editInflater.inflate(LayoutIds.modify_collection_dialog, null);
		final EditText editName = (EditText) parent.findViewById(ViewIds.collectionNameInput);

		// A non-empty name is prefilled with the cursor placed at its end.
		if (strName == null || strName.isEmpty()) {
			editName.setText("");
		} else {
			editName.setText(strName);
			editName.setSelection(strName.length());
		}

		// The soft keyboard is requested 200 ms after posting rather than at once.
		editName.postDelayed(new ShowKeyboardRunnable(editName), 200);

		// The defaults describe creating a collection, and mode 2 overrides both strings below.
		strPositive = context.getResources().getString(ResourceIds.STR_CREATE);
		strDialogTitle = context.getResources().getString(ResourceIds.STR_CREATE_COLLECTION);
		// Mode 2 renames an existing collection
		if (mode == 2) {
			// In rename mode the name is set again, so strName must be non-null here.
			editName.setText(strName);
			editName.setSelection(strName.length());
			strPositive = context.getResources().getString(ResourceIds.STR_OK);
			strDialogTitle = context.getResources().getString(ResourceIds.STR_RENAME_COLLECTION);
		}
		final String strNegative = context.getResources().getString(
				ResourceIds.STR_CANCEL);

		// A separate builder creates the dialog, and the builder that this object extends is not
		// used for it.
		AlertDialog.Builder newAlertDialog = new AlertDialog.Builder(context);
		newAlertDialog.setTitle(strDialogTitle);
		newAlertDialog.setView(parent);

		newAlertDialog.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
			private void hideIME(EditText editText) {
				InputMethodManager ime = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (ime != null && editText != null)
					ime.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is read before the keyboard is hidden and is sent as it is, without
				// trimming.
				String inputText = editName.getText().toString();
				hideIME(editName);
				if (handler != null) {
					Message msg = new Message();
					// collection name entered
					msg.what = 7;
					msg.obj = inputText;
					handler.sendMessage(msg);
				}
			}
		});

		// Cancel only closes the dialog and sends nothing to the handler.
		newAlertDialog.setNegativeButton(strNegative,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog = newAlertDialog.create();
		alertDialog.show();

		// The positive button is available only once the dialog has been created and shown, which
		// is why this lookup comes after show().
		final Button okButton = ((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);

		// OK starts disabled when the field is empty, for example in create mode with a null or
		// empty name.
		if (editName.getText().toString().length() == 0) {
			okButton.setEnabled(false);
		} else {
			okButton.setEnabled(true);
		}

		// The watcher is added after the initial text is set, so the prefilled name triggers
		// neither a message 12 nor a button update.
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int length = s.length();

				// Any non-empty text, even only spaces, enables OK.
				if (length > 0) {
					okButton.setEnabled(true);
					s.toString();
				} else {
					okButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Message 12 is sent on every edit; like the OK path, a null handler drops it
				// silently.
				if (handler != null) {
					Message msg = new Message();
					// text changed in the name field
					msg.what = 12;
					msg.obj = s.toString();
					handler.sendMessage(msg);
				}
			}
		});
	}
}
