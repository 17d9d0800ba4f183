/*
 * Dialog click listener with an empty body, for buttons that need a listener but run no code.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

class ActionModeMultiSelectHandlerClosure17 implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }

    public ActionModeMultiSelectHandlerClosure17()
    {
    }
}
