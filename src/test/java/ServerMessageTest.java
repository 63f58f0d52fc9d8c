import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The notification lines as the service sends them, each ending in " \r\n", and lines of another form. */
public class ServerMessageTest {

    @Test
    public void commandIsTheFirstField() {
        assertEquals("P", new ServerMessage("P \r\n").getCommand());
        assertEquals("MSG", new ServerMessage("MSG ana@hotmail.com 7 Ana hola \r\n").getCommand());
        assertNull(new ServerMessage("<html>\n").getCommand());
    }

    @Test
    public void fieldsCountFromTheOneAfterTheCommand() {
        ServerMessage status = new ServerMessage("CE sara@hotmail.com PHN \r\n");
        assertEquals("sara@hotmail.com", status.getField(0));
        assertEquals("PHN", status.getField(1));
        // In "NLN NLN address nick" field 0 is the status, so the address is field 1.
        assertEquals("luis@hotmail.com", new ServerMessage("NLN NLN luis@hotmail.com Luis \r\n").getField(1));
        assertEquals("luis@hotmail.com", new ServerMessage("FLN luis@hotmail.com \r\n").getField(0));
    }

    @Test
    public void restIsTheTextFromTheFieldOn() {
        ServerMessage message = new ServerMessage("MSG ana@hotmail.com 7 Ana hola que tal \r\n");
        assertEquals("7", message.getField(1));
        // Fields 0 to 2 are address, id and nick, so the rest from 3 is the text with its inner
        // spaces kept.
        assertEquals("hola que tal", message.getRest(3));
        assertEquals("Unknown user: x@hotmail.com", new ServerMessage("ERR 2 Unknown user: x@hotmail.com \r\n").getRest(1));
    }

    @Test
    public void nokiaReaderReadsOnAfterABareLineBreak() throws Exception {
        Series40Session session = new Series40Session(null, "ana@hotmail.com", "ana1");
        session.input = new DataInputStream(new ByteArrayInputStream("\nEM 3 \r\n".getBytes()));
        session.readMessage();
        assertEquals("EM", session.readMessage().getCommand());
    }
}
