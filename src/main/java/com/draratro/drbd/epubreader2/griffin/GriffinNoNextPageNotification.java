package com.draratro.drbd.epubreader2.griffin;

/**
 * Receiver registered under the "noNextPage" authority: the viewer reports that there is no page after the last one.
 */
public class GriffinNoNextPageNotification extends GriffinEventNotification {

    private GriffinNoNextPageNotification(Listener listener) {
        super(listener);
    }

    public static GriffinNoNextPageNotification newInstance(Listener listener) {
        return new GriffinNoNextPageNotification(listener);
    }

    @Override
    public String authority() {
        return "noNextPage";
    }

    /**
     * A separate type, so newInstance here takes no other event's listener. The body sent with
     * this report is never read.
     */
    public interface Listener extends GriffinEventNotification.Listener {
    }
}
