package com.draratro.drbd.reader.widget.readerstore.widgetstates;

import com.draratro.drbd.reader.widget.readerstore.model.BannerItemModel;
import com.draratro.drbd.reader.widget.readerstore.widget.ReaderWidgetInterface;

import java.util.List;

/**
 * This is the state encapsulation class interface.
 */
public abstract class WidgetState {

    protected WidgetStateContext stateContext;

    public WidgetState(WidgetStateContext context) {
        // The context is not checked for null, so a null context fails only later, in
        // setNextState.
        this.stateContext = context;
    }

    /**
     * Returns the banners to show for the given widget.
     *
     * @param widget The widget
     * @return Banners for the widget
     */
    public abstract List<BannerItemModel> getBanners(ReaderWidgetInterface widget);

    /**
     * Changes state to the next one.
     * Calls setWidgetState() of context object with argument.
     *
     * @param nextState The next state id
     * @throws WidgetStateException If state change failed.
     */
    public void setNextState(WidgetStateId nextState) throws WidgetStateException {
        // The state change is made by the context. This object does not track which state comes
        // next.
        stateContext.setWidgetState(nextState);
    }

    /**
     * Widget state identifiers.
     */
    public enum WidgetStateId {
        /**
         * BS_UNKNOWN is the fallback that toStateEnum returns for unparseable input.
         */
        BS_UNKNOWN,
        BS_INIT,
        BS_UPDATED,
        BS_RETRYING,
        BS_PENDING;

        /**
         * Converts String to WidgetStateId.
         *
         * @param str State name
         * @return Matching state, or BS_UNKNOWN if none matches
         */
        static public WidgetStateId toStateEnum(String str) {
            try {
                // valueOf throws for null or for any name that does not exactly match a constant
                // (case-sensitive). Both cases yield BS_UNKNOWN instead of propagating.
                return WidgetStateId.valueOf(str);
            } catch (Exception e) {
                return BS_UNKNOWN;
            }
        }
    }

}
