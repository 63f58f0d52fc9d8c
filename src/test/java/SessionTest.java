import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Login on both terminals, presence, e-mail count and errors. */
public class SessionTest {

    /** The contacts as "address status", top first; the status read from the icon's placeholder size. */
    static String contacts() {
        List list = (List) Host.field("contactList");
        StringBuilder shown = new StringBuilder();
        try {
            for (int i = 0; i < list.size(); i++) {
                // Icon width 16 reads as online, 15 as phone, 14 as busy, any other as offline.
                int size = list.getImage(i).getWidth();
                shown.append(list.getString(i)).append(size == 16 ? " online" : size == 15 ? " phone" : size == 14 ? " busy" : " offline").append('\n');
            }
        } catch (IndexOutOfBoundsException moved) {
            return "(a contact was moving)";
        }
        return shown.toString();
    }

    static final String ANA_CONTACTS = "sara@hotmail.com online\nmarta@hotmail.com phone\npedro@hotmail.com busy\n"
            + "luis@hotmail.com offline\nold@hotmail.com offline\n";

    @Test
    public void genericLoginShowsTickerContactsAndEmailCount() throws Exception {
        Host.login("ana@hotmail.com", "ana1", 0);
        Host.dismissAlert("Tiene 3 emails.");
        assertEquals(Host.field("contactList"), Host.current());
        assertEquals("Welcome to the messenger service", ((List) Host.current()).getTicker().getString());
        assertEquals(ANA_CONTACTS, contacts());
        assertTrue(Host.service.requests.contains("ana@hotmail.com isen"));
    }

    @Test
    public void nokiaLoginBringsTheSameByPollingUntilExit() throws Exception {
        Host.login("ana@hotmail.com", "ana1", 1);
        Host.dismissAlert("Tiene 3 emails.");
        assertEquals(ANA_CONTACTS, contacts());
        assertTrue(Host.service.requests.contains("ana@hotmail.com isn"));
        // getb shows the Nokia terminal polls instead of holding a stream.
        assertTrue(Host.service.requests.contains("ana@hotmail.com getb"));
        Host.press("cmdExit");
        Host.waitFor(Host::ended);
        Host.service.requests.clear();
        // With the log cleared, no getb in the 11 s after Exit is taken to mean polling stopped.
        Thread.sleep(11000);
        assertFalse("polls after Exit", Host.service.requests.contains("ana@hotmail.com getb"));
    }

    @Test
    public void contactsMoveWhenTheirStatusChanges() throws Exception {
        Host.login("marta@hotmail.com", "marta1", 0);
        Host.dismissAlert("Tiene 1 emails.");
        assertEquals("ana@hotmail.com offline\n", contacts());
        // Ana's login through Peer sends Marta an NLN line, and her bye an FLN line; neither may
        // leave an alert showing.
        Peer ana = new Peer("ana@hotmail.com", "ana1");
        Host.waitFor(() -> contacts().equals("ana@hotmail.com online\n"));
        ana.request("bye");
        Host.waitFor(() -> contacts().equals("ana@hotmail.com offline\n"));
        assertFalse(Host.current() instanceof Alert);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndLogsOut() throws Exception {
        Host.login("luis@hotmail.com", "wrong", 0);
        Host.dismissAlert("Error al introducir el nombre de usuario y/o contrase\u00f1a.");
        Host.waitFor(() -> Host.service.requests.contains("luis@hotmail.com bye"));
    }

    @Test
    public void otherErrorsShowTheServiceText() throws Exception {
        Host.login("ana@hotmail.com", "ana1", 0);
        Host.dismissAlert("Tiene 3 emails.");
        List list = (List) Host.field("contactList");
        list.setSelectedIndex(list.size() - 1, true);
        assertEquals("old@hotmail.com", list.getString(list.getSelectedIndex()));
        Host.press(List.SELECT_COMMAND);
        Host.showing("messageBox");
        ((TextBox) Host.current()).setString("hola");
        Host.press("cmdSend");
        Host.dismissAlert("Unknown user: old@hotmail.com");
    }
}
