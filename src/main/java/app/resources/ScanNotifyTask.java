package app.resources;

/**
 * Shows a scan status message in the scan notification.
 */
public final class ScanNotifyTask implements Runnable {
    public final GuiOperations guiOperations;
    public final int messageId;

    public ScanNotifyTask(GuiOperations guiOperations, int messageId) {
        this.guiOperations = guiOperations;
        this.messageId = messageId;
    }

    /**
     * It has no state besides its two final fields, so the same task can be posted more than once.
     */
    @Override
    public void run() {
        guiOperations.showScanNotification(messageId);
    }
}
