package com.draratro.drbd.reader.servicejniif;

/**
 * This class defines event listener interface used in drbd project.
 */
public interface EventListener {
    /**
     * Command returned by a listener to control the running event.
     */
    enum Command {
        /**
         * This indicates to continue the event.
         */
        C_CONTINUE,
        /**
         * This indicates to pause the event.
         */
        C_PAUSE,
        /**
         * This indicates to cancel the event.
         */
        C_CANCEL
    }

    /**
     * Reports an error occurred during event processing.
     *
     * @param ev            Error code
     * @param path          Path to the entity this error is for, e.g. eBook
     * @param errLevel      Level of the error
     * @param errDescriptor Description of the error
     * @return Command.C_CONTINUE, Command.C_PAUSE or Command.C_CANCEL
     */
    Command onErrorEvent(
            int ev,
            String path,
            int errLevel,
            String errDescriptor);

    /**
     * Reports the amount of work completed at that point.
     *
     * @param written Bytes written so far.
     * @param total   number of bytes to be written.
     * @param descriptor      type of progress to report.
     * @return Command.C_CONTINUE, Command.C_PAUSE or Command.C_CANCEL
     */
    Command onProgressEvent(
            int written,
            int total,
            String descriptor);

    /**
     * Reports start of an event.
     *
     * @param ev     Event code
     * @param source Path to the entity this event relates to, e.g. eBook
     * @return Command.C_CONTINUE, Command.C_PAUSE or Command.C_CANCEL
     */
    Command onStartEvent(
            int ev,
            String source);

    /**
     * Reports completion of an event.
     *
     * @param ev          Event code
     * @param full_name   Full name of the entity this event is for, e.g. eBook
     * @param drm_caption DRM caption for the entity in full_name
     * @param desc        description
     * @param asset_type  asset type of the entity
     */
    void onFinishedEvent(
            int ev,
            String full_name,
            String drm_caption,
            String desc,
            int asset_type);
}
