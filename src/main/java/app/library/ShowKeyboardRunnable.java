package app.library;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Posted (delayed) on a text field that has just been shown: focuses it and opens the soft
 * keyboard on it.
 */
public class ShowKeyboardRunnable implements Runnable {

    private final EditText editText;

    public ShowKeyboardRunnable(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void run() {
        // Focus first: showSoftInput only opens the keyboard for the view that has input focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without the service the field is left focused, with no keyboard.
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
