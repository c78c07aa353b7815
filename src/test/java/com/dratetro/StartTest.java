package com.dratetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.standin.StandInServer;
import com.dratetro.start.StartRunner;
import com.facebook.react.jsbridge.JsBridge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J1: the app starts from its manifest, MainActivity launches, DratetroCore starts and its events reach JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
        StartRunner.pointAppAt(server);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void coreStartsAndItsEventReachesJavaScript() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartRunner.startProviders(app);
        assertTrue(app instanceof MainApplication);
        assertEquals(server.unifiedBase(), DratetroManager.getInstance().getSettingsProvider().getConfigApiUri());

        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> events = new CopyOnWriteArrayList<>();
        JsBridge bridge = JsBridge.attach(app, new JsBridge.Listener() {
            public void onResolve(String call, String json) {}
            public void onReject(String call, String json, Throwable cause) {}
            public void onEvent(String name, String json) { events.add(name); }
            public void onFailure(String call, Throwable error) { throw new AssertionError(call, error); }
        });
        assertNotNull(bridge.getModule("DratetroCore"));

        bridge.call("DratetroCore", "start", "false {\"locationFallback\":\"GUIDE\"}");
        shadowMainLooper().idle();

        assertTrue(events.toString(), events.contains("Core started"));
    }
}
