package com.jalnoria.akelbety;

public class Constants {
    public static final String GLOBAL_URL = "https://app-host.example/";
    /**
     * 20000 ms is 20 seconds, the same delay HeadsUpNotificationService posts as a literal.
     */
    public static final long CANCEL_TIME_MS = 20000L;
}
