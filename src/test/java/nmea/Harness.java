package nmea;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

import standin.GameServer;

/** Runs nmea.Starter in headless MicroEmulator against the game-server stand-in, as a user would. */
public class Harness {
    public final GameServer server;
    public final Starter starter;
    public final DisplayAccess display;
    private int seen = 0;

    static {
        try {
            // The record stores are files under user.home: a fresh one for each test JVM.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a client with empty record stores, as on a new phone; see {@link #Harness(String, boolean)}. */
    public Harness(String script) throws Exception {
        this(script, false);
    }

    /**
     * Ends the last client, then starts a stand-in with the script and a client pointed at it,
     * and waits for the greeting; with no script, only the client, at the address gameserver.url
     * already names. With nextStart the record stores of the last client stay, as on a phone
     * started again.
     */
    public Harness(String script, boolean nextStart) throws Exception {
        // The last client is ended so that Headless starts a new one and getCurrentMIDlet returns
        // it.
        if (MIDletBridge.getCurrentMIDlet() instanceof Starter) {
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
        // listFiles gives null when no store directory exists yet; with nextStart nothing is
        // deleted.
        File[] stores = new File(Config.getConfigPath(), "suite-null").listFiles();
        for (int i = 0; !nextStart && stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        server = script == null ? null : new GameServer(0, new StringReader(script)).start();
        if (server != null) {
            System.setProperty("gameserver.url", "socket://127.0.0.1:" + server.getPort());
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "nmea.Starter"});
        starter = (Starter) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(starter).getDisplayAccess();
        settle();
        if (server != null) {
            // The link's thread titles the greeting before it adds the command and then the listener.
            until(() -> (hasCommand("Continue") || hasCommand("Update")) && listener() != null);
        }
    }

    private Object listener() throws Exception {
        // getCommandListener is not public, so it is reached by reflection; commands pressed
        // before the listener is set would be lost.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return listener.invoke(current());
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public Displayable current() {
        return display.getCurrent();
    }

    public String title() {
        return current() == null ? "" : current().getTitle();
    }

    /**
     * Waits until the phone has handled every event queued so far, screen changes among them; an
     * ended MIDlet handles none.
     */
    public void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(() -> done.countDown());
        // A timeout here does not fail, because an ended MIDlet never runs the callback.
        done.await(2, TimeUnit.SECONDS);
    }

    /** Presses the soft key of the current screen's command with this label. */
    public void command(String label) throws Exception {
        Command command = findCommand(label);
        if (command == null) {
            fail("no command " + label + " on " + title());
        }
        display.commandAction(command, current());
        settle();
    }

    public boolean hasCommand(String label) {
        return findCommand(label) != null;
    }

    private Command findCommand(String label) {
        // The first command with this label on the current screen wins.
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    public void key(int... codes) throws Exception {
        for (int code : codes) {
            display.keyPressed(code);
            settle();
        }
    }

    /**
     * Paints the current screen once on the phone's event thread, as the phone does after a
     * repaint request; returns the text drawn.
     */
    public String paint() throws Exception {
        final StringBuilder text = new StringBuilder();
        // drawString is overridden so each drawn string is recorded as one line, in drawing order.
        final J2SEMutableImage screen = new J2SEMutableImage(starter.gameCanvas.getWidth(), starter.gameCanvas.getHeight());
        final Graphics2D graphics = (Graphics2D) screen.getImage().getGraphics();
        graphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(() -> {
            try {
                display.paint(new J2SEDisplayGraphics(graphics, screen) {
                    public void drawString(String string, int x, int y, int anchor) {
                        text.append(string).append('\n');
                        super.drawString(string, x, y, anchor);
                    }
                });
            } finally {
                done.countDown();
            }
        });
        // The paint must finish within 8 seconds; the settle after it lets events queued while
        // painting run.
        assertTrue(done.await(8, TimeUnit.SECONDS));
        settle();
        return text.toString();
    }

    /** Waits for the next request, after the last one waited for, that starts with prefix. */
    public String request(String prefix) throws Exception {
        final String[] found = new String[1];
        until(() -> {
            // Scanning starts after the last request matched, so none is returned twice and the
            // ones skipped before a match are never matched later.
            for (int i = seen; i < server.received.size(); i++) {
                if (server.received.get(i).startsWith(prefix)) {
                    found[0] = server.received.get(i);
                    seen = i + 1;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Continue, Existing Player, Login with what the form holds; waits for the game screen. */
    public void login() throws Exception {
        command("Continue");
        command("Ok");
        command("Login");
        request("02");
        until(() -> starter.clientLoggedIn);
        assertTrue(starter.clientLoggedIn);
    }
}
