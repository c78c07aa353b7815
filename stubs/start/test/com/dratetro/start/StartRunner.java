// The start command's runner (test scope: Android is hosted by Robolectric, which runs only inside a
// JUnit runner). It starts the app as RunningApp does (the stand-in server on this machine, the
// Application from the manifest, the launcher Activity, the JavaScript side of the React Native
// stand-in) and runs the call lines of a file
// (-Dcalls=<file>; "-" reads standard input where the JVM has one):
//   DratetroCore.openGuide "DEMO0001"     a module method, its arguments as JSON values
//   render DratetroMapview {"zoom":17}    a view with its props;  props {...}  sets props of the last one
//   event ROUTE_STARTED {...}             an event JavaScript sends to the native side
//   intent https://tags.example/DEMO0001  a link delivered to the running Activity
//   gps 51.96 7.6265 [accuracy]           a GNSS fix
//   beacon <uuid> <major> <minor> <rssi>  an iBeacon seen by Bluetooth LE scans
//   sensor ACCELEROMETER 0 0 9.81         a sensor reading (Sensor.TYPE_ name)
//   broadcast android.intent.action.BOOT_COMPLETED   a system broadcast to the app's receivers
//   wait 2000                             lets time pass (ms)
// It prints each line, every promise result ("->" resolved, "!!" rejected, "pending" when unsettled
// after -Dtimeout seconds, default 20), every event sent to JavaScript, every notification or toast
// the app shows, and failures, one line each. The device grants the app its permissions, as a user
// would, and runs the jobs the app schedules (WorkManager's, ACRA's, beacon scans) when they fall due.
// -Dlog shows the app's log.
// Without -Dcalls it does nothing, so plain test runs skip it.
package com.dratetro.start;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    /** The server runs, and the settings point at it, before Robolectric creates the Application. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("calls") != null) RunningApp.server();
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        Assume.assumeTrue("no -Dcalls", file != null);
        if (System.getProperty("log") != null) ShadowLog.stream = System.err;
        RunningApp app = RunningApp.start(System.out);
        try (BufferedReader in = new BufferedReader(file.equals("-") ? new InputStreamReader(System.in) : new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) app.run(line);
            }
        }
    }
}
