/*
 * Maps a saved state id to a new state object bound to the given context; BS_INIT is served by
 * WidgetStateBannerNone. An id with no case is logged and null is returned.
 */
package com.draratro.drbd.reader.widget.readerstore.widgetstates;

import com.draratro.drbd.java.util.logging.Log;

public abstract class WidgetStateFactory {
    public static WidgetState get(WidgetState.WidgetStateId id, WidgetStateContext context) {
        switch (id) {
            case BS_INIT:
                return new WidgetStateBannerNone(context);
            case BS_RETRYING:
                return new WidgetStateBannerRetrying(context);
            case BS_PENDING:
                return new WidgetStateBannerUpdatePending(context);
            case BS_UPDATED:
                return new WidgetStateBannerUpdated(context);
            default:
                Log.e("WidgetStateFactory", "Unknown widget state: " + id);
                return null;
        }
    }
}
