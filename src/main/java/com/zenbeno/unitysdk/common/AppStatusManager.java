package com.zenbeno.unitysdk.common;

/**
 * The app's start state. It is -1 in a fresh process, so an SDK activity that Android restores
 * after killing the process knows the game has not started; SDKProxyHelper.onCreate sets 2.
 */
public class AppStatusManager {
    private static AppStatusManager INSTANCE;

    /**
     * This stays -1 until set, and each new process starts at -1 again.
     */
    private int appStatus = -1;

    /**
     * It is made lazily once per process, and synchronized so that two threads never make two
     * instances.
     */
    public static synchronized AppStatusManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppStatusManager();
        }
        return INSTANCE;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
