package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.dratetro.start.RunningApp;
import com.facebook.react.jsbridge.JsPromise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Executors;

/** Accounts, live sharing and preferences through DratetroCore as JavaScript calls it, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private RunningApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningApp.server();
    }

    @Before
    public void startApp() throws Exception {
        app = RunningApp.start(null);
        app.run("DratetroCore.start false {\"locationFallback\":\"GUIDE\"}");
    }

    @After
    public void closeApp() throws Exception {
        app.close();
    }

    /** An account is created, activated by its link, read, altered and deleted; a login for an unknown email and a wrong link secret are refused. */
    @Test
    public void accountIsCreatedActivatedAlteredAndDeleted() throws Exception {
        JSONObject created = new JSONObject(app.run("DratetroCore.addAccount \"Ada\" \"Lovelace\" \"ada@example.org\" \"DEMO0001\"").getJson());
        String id = created.getString("account_id");
        assertFalse(app.run("DratetroCore.checkLinkUsage \"" + id + "\" \"wrong-secret\"").isResolved());
        assertFalse(app.run("DratetroCore.loginViaEmail \"nobody@example.org\"").isResolved());
        assertEquals(id, new JSONObject(app.run("DratetroCore.loginViaEmail \"ada@example.org\"").getJson()).getString("account_id"));
        assertTrue(app.run("DratetroCore.checkLinkUsage \"" + id + "\" \"" + created.getString("token") + "\"").isResolved());
        assertEquals("Ada", new JSONObject(app.run("DratetroCore.getAccount").getJson()).getString("firstname"));
        assertEquals("Augusta", new JSONObject(app.run("DratetroCore.alterAccount {\"firstname\":\"Augusta\"}").getJson()).getString("firstname"));
        assertEquals("true", app.run("DratetroCore.deleteAccount").getJson());
        assertFalse(app.run("DratetroCore.getAccount").isResolved());
    }

    /** The custom API user is kept until logout; a wrong password is refused and changes nothing. */
    @Test
    public void customApiAccountIsKeptUntilLogout() throws Exception {
        assertFalse(app.run("DratetroCore.updateApiConfiguration \"custom\" \"wrong\"").isResolved());
        assertEquals("false", app.run("DratetroCore.hasCustomApiAccount").getJson());
        assertTrue(app.run("DratetroCore.updateApiConfiguration \"custom\" \"custom-password\"").isResolved());
        assertEquals("true", app.run("DratetroCore.hasCustomApiAccount").getJson());
        assertEquals("true", app.run("DratetroCore.logoutFromCustomApiAccount").getJson());
        assertEquals("false", app.run("DratetroCore.hasCustomApiAccount").getJson());
    }

    /** An activated account, whose shares carry it. */
    private void activateAccount(String email) throws Exception {
        JSONObject created = new JSONObject(app.run("DratetroCore.addAccount \"Grace\" \"Hopper\" \"" + email + "\" \"DEMO0001\"").getJson());
        app.run("DratetroCore.checkLinkUsage \"" + created.getString("account_id") + "\" \"" + created.getString("token") + "\"");
    }

    /** The password dialog the app shows: answered with the password; says whether it asked again. */
    private boolean answerPasswordDialog(String password) throws Exception {
        app.run("wait 1500");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        boolean retry = shadowOf(dialog).getMessage().toString().contains("Wrong password");
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return retry;
    }

    /** A password guide asks the user for its password (getAuthenticationPassword) until the right one opens it. */
    @Test
    public void passwordGuideOpensWithTheUsersPassword() throws Exception {
        JsPromise opening = Executors.newSingleThreadExecutor().submit(() -> app.bridge().call("DratetroCore", "openGuide", "\"PRIV0001\"")).get();
        assertFalse(answerPasswordDialog("wrong"));
        assertTrue(answerPasswordDialog("annex"));
        app.run("wait 3000");
        assertTrue(opening.getJson(), opening.isResolved() && opening.getJson().contains("\"guideId\":2"));
    }

    /**
     * The live share runs in the ShareService and is followed, with its account, until
     * it stops; a pin is made for a location; the guide's asset arrives; an unknown share fails.
     */
    @Test
    public void liveShareIsSharedFollowedAndStopped() throws Exception {
        app.run("DratetroCore.openGuide \"DEMO0001\"");
        app.run("gps 51.96015 7.6263 5");
        app.run("wait 6000");
        assertTrue(app.got("event ASSET_UPDATED {\"asset\":{\"assetAlias\":\"trolley-7\""));
        activateAccount("grace@example.org");
        assertEquals("true", app.run("DratetroCore.liveLocationShareStart 5 \"ada\"").getJson());
        app.run("services");
        app.run("wait 1000");
        assertTrue(app.got("notification Live location sharing"));
        assertTrue(app.run("DratetroCore.liveLocationShareStart 0 null").getJson().contains("\"alias\":\"ada\""));
        app.run("DratetroCore.subscribeTo \"ada\"");
        assertTrue(app.got("event LOCATION_SHARE_UPDATED {\"share\":{\"alias\":\"ada\""));
        assertTrue(app.run("DratetroCore.subscribeStatus").getJson().contains("\"firstname\":\"Grace\""));
        assertTrue(app.run("DratetroCore.shareLocation {\"latitude\":51.96,\"longitude\":7.6265,\"floor\":0}").getJson().startsWith("\"!"));
        assertEquals("true", app.run("DratetroCore.liveLocationShareStop \"ada\"").getJson());
        app.run("wait 1000");
        assertTrue(app.got("event LOCATION_SHARE_DID_END {\"alias\":\"ada\"}"));
        assertEquals("[]", app.run("DratetroCore.liveLocationShareStatus").getJson());
        app.run("DratetroCore.subscribeTo \"nosuchshare\"");
        assertTrue(app.got("event LOCATION_SHARE_FAILED {\"alias\":\"nosuchshare\"}"));
        app.run("DratetroCore.unsubscribeFrom \"nosuchshare\"");
        assertFalse(app.run("DratetroCore.subscribeStatus").getJson().contains("nosuchshare"));
    }

    /**
     * A live share and a followed share go on after the app stopped and started again;
     * the last guide reopens at that start, with its positioning (a GNSS fix moves the user).
     */
    @Test
    public void sharesAreRestoredAtTheNextStart() throws Exception {
        activateAccount("grace.restored@example.org");
        app.run("DratetroCore.openGuide \"DEMO0001\"");
        app.run("DratetroCore.liveLocationShareStart 5 \"bob\"");
        app.run("services");
        app.run("DratetroCore.subscribeTo \"bob\"");
        app.close();
        app = RunningApp.start(null);
        app.run("DratetroCore.start false {\"locationFallback\":\"GUIDE\"}");
        assertTrue(app.got("event LOCATION_SHARE_UPDATED {\"share\":{\"alias\":\"bob\""));
        assertTrue(app.run("DratetroCore.liveLocationShareStatus").getJson().contains("\"alias\":\"bob\""));
        app.run("DratetroCore.liveLocationShareStop \"bob\"");
        app.run("gps 51.96 7.6263 5");
        assertTrue(app.run("DratetroCore.getUserPosition").getJson().contains("\"longitude\":7.6263,"));
    }

    /** A written preference is read back; an unknown key is refused. */
    @Test
    public void writtenPreferenceIsReadBack() throws Exception {
        assertFalse(new JSONObject(app.run("DratetroCore.loadPreference \"map_tilt\"").getJson()).getBoolean("value"));
        assertTrue(new JSONObject(app.run("DratetroCore.writePreference \"map_tilt\" {\"value\":true}").getJson()).getBoolean("value"));
        assertTrue(app.run("DratetroCore.loadPreferences").getJson().contains("\"key\":\"map_tilt\",\"value\":true"));
        assertFalse(app.run("DratetroCore.loadPreference \"nonsense\"").isResolved());
    }
}
