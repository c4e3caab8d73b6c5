/*
 * Tests of the login flow. DispatchActivity routes to Login without an open session and to
 * MainActivity with one, and Login requires "I Agree" before it starts the web login. A cookie the
 * site does not accept leaves the session closed, and logging out in settings closes the session,
 * clears cookies and returns to Login.
 */
package in.lorrorio.buddybuzzer;

import android.content.Intent;
import android.webkit.CookieManager;

import io.github.fendalor.anarch.Session;
import io.github.fendalor.anarch.WebViewLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start dispatches by session, logging in opens one, logging out closes it.
 */
public class LoginTest extends AppTestBase {

    /**
     * Builds the launcher, checks that it finished, and returns the class it started, which
     * follows the stored session state.
     */
    private String dispatchedTo() {
        DispatchActivity start = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void logInFromTheStartOpensTheSessionAndTheMainScreen() throws Exception {
        assertEquals(Login.class.getName(), dispatchedTo());

        Login login = logIn();

        Session session = Session.getActiveSession();
        assertTrue(session.isOpen());
        // 100001 is the id that the site data gives for the signed-in account.
        assertEquals("100001", session.getId());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Dispatching again now goes to MainActivity, because the open flag persists in shared
        // preferences.
        assertEquals(MainActivity.class.getName(), dispatchedTo());
    }

    @Test
    public void loginWaitsForIAgree() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.button1).performClick();
        assertEquals("Click 'I Agree' to continue", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aCookieTheSiteRefusesLeavesTheSessionClosed() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((android.widget.CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        login.findViewById(R.id.button1).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewLogin.class.getName(), web.getComponent().getClassName());
        // With a cookie the site data does not recognize, the page read lacks an id and a name, so
        // the session stays closed and Login starts nothing.
        CookieManager.getInstance().setCookie("https://wwww.facebook.com/", "c_user=999");

        shadowOf(login).receiveResult(web, android.app.Activity.RESULT_OK, null);
        idle();

        assertFalse(Session.getActiveSession().isOpen());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logOutInSettingsReturnsToLoginForGood() throws Exception {
        logIn();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();

        setting.findViewById(R.id.logoutfb).performClick();

        assertFalse(Session.getActiveSession().isOpen());
        // logoutSession removed all cookies, so none remain for the site.
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com/"));
        assertEquals(Login.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Login.class.getName(), dispatchedTo());
    }
}
