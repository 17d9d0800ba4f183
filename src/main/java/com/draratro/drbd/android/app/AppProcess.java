package com.draratro.drbd.android.app;

/**
 * Which of the app's processes this code runs in: the reader service marks its own (remote)
 * process on create, and the region settings skip saving to preferences there.
 */
public class AppProcess {

    /**
     * volatile, so the value set in the service's onCreate is seen by every thread of that
     * process. Each process keeps its own copy.
     */
    private static volatile boolean remoteService = false;

    public static boolean isRemoteService() {
        return remoteService;
    }

    public static void setIsRemoteService(boolean isRemoteService) {
        remoteService = isRemoteService;
    }
}
