import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Messages, contacts, nick, key, keep-alive, reconnection and exit: Ana on the MIDlet (Generic terminal), Luis on the stand-in beside it. */
public class MessagingTest {

    /**
     * Luis logs in only after Ana's alert is dismissed, so his NLN line reaches her live session;
     * the wait passes once the first entry of her list is his address.
     */
    static Peer loginBoth() throws Exception {
        Host.login("ana@hotmail.com", "ana1", 0);
        Host.dismissAlert("Tiene 3 emails.");
        Peer luis = new Peer("luis@hotmail.com", "luis1");
        Host.waitFor(() -> ((List) Host.field("contactList")).getString(0).equals("luis@hotmail.com"));
        return luis;
    }

    /** Under MicroEmulator, closing the stream waits for its next line: short keep-alive lines make it quick. */
    @Before
    public void shortKeepAlive() {
        // Also undoes the 65 s interval that the reconnection test sets on the shared service.
        Host.service.keepAliveMillis = 500;
    }

    @Test
    public void receivedMessagesShowInOneAlert() throws Exception {
        Peer luis = loginBoth();
        luis.request("msg", "usrd", "ana@hotmail.com", "msg", "hola Ana");
        Host.waitFor(() -> Host.alertText().startsWith("luis@hotmail.com dice: hola Ana"));
        luis.request("msg", "usrd", "ana@hotmail.com", "msg", "que tal");
        Host.waitFor(() -> Host.alertText().contains("luis@hotmail.comsays:que tal"));
        assertTrue(Host.alertText().contains("hola Ana"));
    }

    @Test
    public void messageTypedToAContactReachesIt() throws Exception {
        Peer luis = loginBoth();
        // SELECT opens the message box for the selected entry, Luis at index 0.
        Host.press(List.SELECT_COMMAND);
        Host.showing("messageBox");
        assertEquals("Message to: luis@hotmail.com", Host.current().getTitle());
        ((TextBox) Host.current()).setString("hola Luis");
        Host.press("cmdSend");
        assertTrue(luis.expect("MSG ana@hotmail.com").endsWith(" hola Luis"));
    }

    @Test
    public void addedContactAppearsWithItsStatus() throws Exception {
        Host.login("luis@hotmail.com", "luis1", 0);
        Host.dismissAlert("Tiene 0 emails.");
        Host.press("cmdAddContact");
        Host.showing("addUserForm");
        Host.text("newUserField").setString("marta@hotmail.com");
        Host.press("cmdSend");
        Host.showing("contactList");
        // contacts may return "(a contact was moving)" while the list changes; waitFor simply
        // polls again.
        Host.waitFor(() -> SessionTest.contacts().equals("marta@hotmail.com phone\nana@hotmail.com offline\n"));
    }

    @Test
    public void newNickWithSpacesReachesTheContacts() throws Exception {
        Peer luis = loginBoth();
        Host.press("cmdChangeNick");
        Host.showing("changeNickForm");
        Host.text("nickField").setString("Ana de las Flores");
        Host.press("cmdSend");
        Host.showing("contactList");
        assertEquals("NLN NLN ana@hotmail.com Ana%20de%20las%20Flores", luis.expect("NLN NLN ana@hotmail.com"));
        Host.press(List.SELECT_COMMAND);
        Host.showing("messageBox");
        ((TextBox) Host.current()).setString("soy yo");
        Host.press("cmdSend");
        assertTrue(luis.expect("MSG ana@hotmail.com").endsWith(" Ana%20de%20las%20Flores soy yo"));
    }

    @Test
    public void everyKeyIsRefused() throws Exception {
        loginBoth();
        Host.press("cmdInsertKey");
        Host.showing("insertKeyForm");
        Host.text("keyField").setString("1234-5678");
        Host.press("cmdSend");
        Host.dismissAlert("Key not valid...");
        assertTrue(Host.service.requests.contains("ana@hotmail.com clave"));
    }

    @Test
    public void keepAliveLinesKeepTheSessionAndEveryFewAPingGoesBack() throws Exception {
        loginBoth();
        // With 500 ms keep-alive lines the stream stays busy; a ping must appear within 20 s and
        // no rec2, so the session was never reopened.
        Host.waitFor(() -> Host.service.requests.contains("ana@hotmail.com ping"));
        assertFalse(Host.service.requests.stream().anyMatch(r -> r.startsWith("ana@hotmail.com rec2")));
    }

    @Test
    public void cableThenYesReconnectsAndMessagesArriveOnce() throws Exception {
        Peer luis = loginBoth();
        // cmdCable is expected to cut the connection and show the error form; a message sent
        // meanwhile still shows in an alert, after which the form returns.
        Host.press("cmdCable");
        Host.showing("connectionErrorForm");
        assertEquals("Connection error", Host.current().getTitle());
        luis.request("msg", "usrd", "ana@hotmail.com", "msg", "me oyes");
        Host.dismissAlert("me oyes");
        Host.showing("connectionErrorForm");
        Host.press("cmdYes");
        Host.waitFor(() -> Host.service.requests.stream().anyMatch(r -> r.matches("ana@hotmail.com rec2 [1-9][0-9]*")));
        Host.showing("contactList");
        luis.request("msg", "usrd", "ana@hotmail.com", "msg", "ya te oigo");
        Host.waitFor(() -> Host.alertText().contains("ya te oigo"));
        assertFalse(Host.alertText().contains("me oyes"));
    }

    @Test
    public void cableThenNoEndsTheMidlet() throws Exception {
        loginBoth();
        Host.press("cmdCable");
        Host.showing("connectionErrorForm");
        Host.press("cmdNo");
        // ended compares the current MIDlet with Host.midlet.
        Host.waitFor(Host::ended);
    }

    @Test
    public void genericSessionReconnectsAfterAMinuteWithoutKeepAlive() throws Exception {
        // With 65 s the stream's first P is more than a minute away, so the Generic session is
        // expected to reconnect with rec2 0; 80 s leaves room beyond the minute.
        Host.service.keepAliveMillis = 65000;
        Peer luis = loginBoth();
        // the stream's first P comes after 65 s; from then on they come often, so the blocked close ends
        Host.service.keepAliveMillis = 500;
        Host.waitFor(80, () -> Host.service.requests.contains("ana@hotmail.com rec2 0"));
        luis.request("msg", "usrd", "ana@hotmail.com", "msg", "sigues ahi");
        Host.waitFor(() -> Host.alertText().contains("sigues ahi"));
    }

    @Test
    public void exitLogsOutAndTheContactsSeeItGo() throws Exception {
        Peer luis = loginBoth();
        Host.press("cmdExit");
        assertEquals("FLN ana@hotmail.com", luis.expect("FLN "));
        Host.waitFor(Host::ended);
    }
}
