package com.jalnoria.akelbety;

public class Constants {
    public static final String GLOBAL_URL = "https://app-host.example/";
    /**
     * The backend that accepts and rejects calls. The system property akelbety.backendUrl points it
     * elsewhere, such as a stand-in on this machine.
     */
    public static final String BACKEND_URL = System.getProperty("akelbety.backendUrl", "https://app-backend.example/");
    /**
     * 20000 ms is 20 seconds: how long CallActivity waits for an answer, and how long
     * HeadsUpNotificationService keeps the call notification in the foreground.
     */
    public static final long CANCEL_TIME_MS = 20000L;
}
