package com.draratro.drbd.epubreader2.griffin;

/**
 * Receiver registered under the "tocLoaded" authority: the viewer reports that the table of contents has been laid out.
 */
public class GriffinTocLoaded extends GriffinEventNotification {

    private GriffinTocLoaded(Listener listener) {
        super(listener);
    }

    public static GriffinTocLoaded newInstance(Listener listener) {
        return new GriffinTocLoaded(listener);
    }

    @Override
    public String authority() {
        return "tocLoaded";
    }

    /**
     * A separate type, so newInstance here takes no other event's listener. The body sent with
     * this report is never read.
     */
    public interface Listener extends GriffinEventNotification.Listener {
    }
}
