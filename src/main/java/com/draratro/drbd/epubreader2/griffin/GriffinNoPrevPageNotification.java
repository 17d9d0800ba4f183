package com.draratro.drbd.epubreader2.griffin;

/**
 * Receiver registered under the "noPrevPage" authority: the viewer reports that there is no page before the first one.
 */
public class GriffinNoPrevPageNotification extends GriffinEventNotification {

    private GriffinNoPrevPageNotification(Listener listener) {
        super(listener);
    }

    public static GriffinNoPrevPageNotification newInstance(Listener listener) {
        return new GriffinNoPrevPageNotification(listener);
    }

    @Override
    public String authority() {
        return "noPrevPage";
    }

    /**
     * A separate type, so newInstance here takes no other event's listener. The body sent with
     * this report is never read.
     */
    public interface Listener extends GriffinEventNotification.Listener {
    }
}
