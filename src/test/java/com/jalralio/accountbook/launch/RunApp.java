package com.jalralio.accountbook.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import server.StubServer;

/**
 * main(): starts stubs/server on 127.0.0.1, points the app's API setting at it and starts the app
 * under Robolectric outside the test suite. Arg 0 (optional): an activity class to start instead
 * of the launcher.
 */
public final class RunApp {
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("app.activity", args[0]);
        // Set to false unless already given with -D, in which case the given value wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        StubServer server = StubServer.start(Integer.getInteger("stub.server.port", 0));
        System.setProperty("api.base.url", server.baseUrl());
        System.out.println("Server: " + server.baseUrl());
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        // Exits with 1 if the launch failed; exit also ends any threads the server or app left
        // running.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
