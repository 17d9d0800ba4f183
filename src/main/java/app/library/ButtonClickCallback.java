/*
 * Callback for three button choices: continue, settings and cancel.
 */
package app.library;

public interface ButtonClickCallback {
   void onButtonClickContinue();

   void onButtonClickSettings();

   void onButtonClickCancel();
}
