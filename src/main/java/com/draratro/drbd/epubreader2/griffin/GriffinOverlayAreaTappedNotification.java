package com.draratro.drbd.epubreader2.griffin;

/**
 * Receiver registered under the "overlayAreaTapped" authority: the viewer reports a tap in the middle of the page, which toggles the overlay.
 */
public class GriffinOverlayAreaTappedNotification extends GriffinEventNotification {

    private GriffinOverlayAreaTappedNotification(Listener listener) {
        super(listener);
    }

    public static GriffinOverlayAreaTappedNotification newInstance(Listener listener) {
        return new GriffinOverlayAreaTappedNotification(listener);
    }

    @Override
    public String authority() {
        return "overlayAreaTapped";
    }

    /**
     * A separate type, so newInstance here takes no other event's listener. The body sent with
     * this report is never read.
     */
    public interface Listener extends GriffinEventNotification.Listener {
    }
}
