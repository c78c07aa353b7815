/*
 * Boots the app through RunningApp and checks the start path: the application is MainApplication,
 * the settings' config API URI is the unified base of the server RunningApp.server() runs, the
 * DratetroCore module is registered, and after DratetroCore.start JavaScript gets the "Core
 * started" event.
 */
package com.dratetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.start.RunningApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest, MainActivity launches, DratetroCore starts and its events reach JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private RunningApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before any app is started.
        RunningApp.server();
    }

    @After
    public void closeApp() throws Exception {
        app.close();
    }
    @Test
    public void coreStartsAndItsEventReachesJavaScript() throws Exception {
        app = RunningApp.start(null);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals(RunningApp.server().unifiedBase(), DratetroManager.getInstance().getSettingsProvider().getConfigApiUri());
        assertNotNull(app.bridge().getModule("DratetroCore"));

        app.run("DratetroCore.start false {\"locationFallback\":\"GUIDE\"}");

        // The lines JavaScript got serve as the failure message.
        assertTrue(app.lines().toString(), app.got("event Core started"));
    }
}
