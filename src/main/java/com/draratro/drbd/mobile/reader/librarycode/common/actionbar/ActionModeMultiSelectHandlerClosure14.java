/*
 * Dialog click listener with an empty onClick; a button given it triggers no work beyond what the
 * dialog does itself.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

class ActionModeMultiSelectHandlerClosure14 implements DialogInterface.OnClickListener
{

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // do nothing
    }

    public ActionModeMultiSelectHandlerClosure14()
    {
    }
}
