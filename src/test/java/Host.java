import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * MicroEmulator headless with the service stand-in of stubs/, joined as the README's commands join
 * them; a key is pressed as the host passes a soft key on to the screen's listener.
 */
final class Host {
    static final MessengerService service;
    static Messenger midlet;

    static {
        try {
            service = new MessengerService(0, Path.of("stubs/accounts.txt"));
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
    }

    /** A start of the MIDlet after the host ends the one before; the record stores stay, as on a phone. */
    static Messenger start() throws Exception {
        if (midlet != null && !ended())
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Messenger"});
        } else {
            Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            start.setAccessible(true);
            start.invoke(MIDletBridge.getMicroEmulator(), Messenger.class, MIDletBridge.getMIDletAccess());
        }
        midlet = (Messenger) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** The first start on a phone: no record stores yet. */
    static Messenger firstStart() throws Exception {
        if (midlet != null)
            MIDletBridge.getRecordStoreManager().deleteStores();
        return start();
    }

    /** Chooses English on the Language form, then logs in on the Login form after the welcome. */
    static void login(String user, String password, int terminal) throws Exception {
        firstStart();
        service.requests.clear();
        showing("languageForm");
        choice("languageChoice").setSelectedIndex(1, true);
        press("cmdOk");
        waitFor(() -> current() instanceof Alert);
        press(Alert.DISMISS_COMMAND);
        showing("loginForm");
        text("userField").setString(user);
        text("passwordField").setString(password);
        choice("terminalChoice").setSelectedIndex(terminal, true);
        press("cmdSend");
    }

    /** Waits for the MIDlet's screen of this field to show. */
    static void showing(String screen) throws InterruptedException {
        waitFor(() -> current() == field(screen));
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 20 s for the alert that shows this text, and dismisses it. */
    static void dismissAlert(String text) throws Exception {
        waitFor(() -> alertText().contains(text));
        press(Alert.DISMISS_COMMAND);
        waitFor(() -> !alertText().contains(text));
    }

    /** The text of the alert shown, or "" when none is. */
    static String alertText() {
        Displayable shown = current();
        return shown instanceof Alert ? ((Alert) shown).getString() : "";
    }

    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static void press(String command) throws ReflectiveOperationException {
        press((Command) field(command));
    }

    /** Presses a soft key: only the commands on the screen shown have one, and a List's select. */
    static void press(Command command) throws ReflectiveOperationException {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        if (command != List.SELECT_COMMAND && !((java.util.Vector<?>) commands.invoke(current())).contains(command))
            throw new AssertionError(command.getLabel() + " is not on " + current().getTitle());
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
    }

    static Object field(String name) {
        try {
            Field field = Messenger.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static javax.microedition.lcdui.ChoiceGroup choice(String name) {
        return (javax.microedition.lcdui.ChoiceGroup) field(name);
    }

    static javax.microedition.lcdui.TextField text(String name) {
        return (javax.microedition.lcdui.TextField) field(name);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(20, condition);
    }

    static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not seen within " + seconds + " s; the screen shows " + current());
            Thread.sleep(50);
        }
    }
}
