/*
 * Starts one DiaryServer on an OS-chosen port (port 0) when the class is first touched, and
 * publishes its URL in both base-URL system properties before any test code reads them. A failed
 * start surfaces as an ExceptionInInitializerError.
 */
package com.welbero.mynotes;

import com.welbero.mynotes.server.DiaryServer;

/** Starts the stand-in server once per JVM and points the app's base URLs at it, so no test reaches the default hosts. */
public final class LocalServer {
    public static final DiaryServer SERVER;

    static {
        try {
            SERVER = DiaryServer.start(0, null);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("mynotes.api.url", SERVER.getUrl());
        System.setProperty("mynotes.service.url", SERVER.getUrl());
    }

    private LocalServer() {
    }
}
