package app.library;

import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;

import java.util.ArrayList;

/**
 * Queues the item-detail fetch (task 25) for the aids of the new-publications (26) or free-books
 * (27) list; PublicationUpdateRequest stores the answer in that list's table.
 */
public final class ItemSyncScheduler {

    private ItemSyncScheduler() {
    }

    public static void schedule(int listType, ArrayList aids) {
        ExternalTask task = new ExternalTask(25);
        task.setObj(new PublicationUpdateRequest(aids, null, listType));
        ExternalTaskScheduler.getInstance().addTask(task);
    }
}
