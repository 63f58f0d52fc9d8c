import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The language and the account, stored for the next start. */
public class StartTest {

    @Test
    public void languageChosenOnTheFirstStartIsUsedFromThenOn() throws Exception {
        Host.firstStart();
        Host.showing("languageForm");
        Host.choice("languageChoice").setSelectedIndex(1, true);
        Host.press("cmdOk");
        Host.waitFor(() -> Host.current() instanceof Alert);
        assertEquals("Welcome", Host.current().getTitle());
        Host.press(Alert.DISMISS_COMMAND);
        Host.showing("loginForm");
        assertEquals("Login", Host.current().getTitle());
        // a call pauses the MIDlet before the login; after it, the Login form is still there
        MIDletBridge.getMIDletAccess(Host.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Host.midlet).startApp();
        Thread.sleep(1000);
        assertEquals(Host.field("loginForm"), Host.current());

        startToTheLoginForm();
        assertEquals("Login", Host.current().getTitle());
    }

    @Test
    public void exitOnTheLanguageFormEndsTheMidlet() throws Exception {
        Host.firstStart();
        Host.showing("languageForm");
        Host.press("cmdLanguageExit");
        Host.waitFor(Host::ended);
    }

    @Test
    public void accountSentOnTheLoginFormIsFilledInOnTheNextStart() throws Exception {
        // Send pressed before the password was typed: refused; the next start fills in what is sent then
        Host.login("sara@hotmail.com", "", 0);
        Host.waitFor(() -> Host.service.requests.contains("sara@hotmail.com bye"));
        startToTheLoginForm();
        Host.text("passwordField").setString("sara1");
        Host.choice("terminalChoice").setSelectedIndex(1, true);
        Host.service.requests.clear();
        Host.press("cmdSend");
        Host.waitFor(() -> Host.service.requests.contains("sara@hotmail.com isn"));

        startToTheLoginForm();
        assertEquals("sara@hotmail.com", Host.text("userField").getString());
        assertEquals("sara1", Host.text("passwordField").getString());
        assertEquals(1, Host.choice("terminalChoice").getSelectedIndex());
    }

    /** A later start: the welcome in the language stored, then the Login form. */
    static void startToTheLoginForm() throws Exception {
        Host.start();
        Host.waitFor(() -> Host.current() instanceof Alert);
        assertEquals("Welcome", Host.current().getTitle());
        Host.press(Alert.DISMISS_COMMAND);
        Host.showing("loginForm");
    }
}
