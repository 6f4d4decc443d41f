/*
 * Drives the client's front screens against scripted game-server replies: the greeting and update
 * prompt, the main menu, account creation, login with its remembered fields, and key
 * configuration. It also covers the record-store wrapper, the framed socket reader and the line
 * writer. Each test starts a fresh Harness, which ends the previous client. Passing true keeps the
 * record stores, so a second Harness sees what the first saved.
 */
package nmea;

import static nmea.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import unnamed.KeyConfigCanvas;
import unnamed.OutputWriter;
import unnamed.PersistentStore;

/** Connect and greet, main menu, create account, log in, key configuration. */
public class FrontJobsTest {
    /**
     * A greeting with version 005, a download address and the message of the day; a greeting with
     * 004 makes the client ask for an update instead.
     */
    static final String HELLO = "connect 0 \"Hello:005:wap.example/client.jad:Walk to find monsters\"\n";
    /**
     * A login reply whose Auth_OK fields give hp 110, mana 95, max hp 120, max mana 90, hp regen 2
     * and mana regen 3, as the login test checks.
     */
    static final String AUTH = "02 0 \"Auth_OK110:95:120:90:2:3\" | 161 b:50 b:40 b:1 i:7 i:100 b:1\n";

    /**
     * Reads the text of a StringItem on the current screen; the screen must be a Form, or the cast
     * throws ClassCastException.
     */
    static String text(Harness h, int item) {
        return ((StringItem) ((Form) h.current()).get(item)).getText();
    }

    @Test
    public void greetingShowsTheMessageOfTheDayOrAsksForAnUpdate() throws Exception {
        Harness h = new Harness(HELLO);
        assertEquals("Message of the day", h.title());
        assertEquals("Walk to find monsters", text(h, 0));
        assertTrue(h.hasCommand("Continue"));

        final Vector<String> shown = new Vector<String>();
        Message.addListener((level, title, text, e) -> shown.add(text));
        Harness old = new Harness("connect 0 \"Hello:004:wap.example/new.jad:Old news\"\n");
        assertEquals("Download the latest client!", old.title());
        old.command("Update");
        until(() -> shown.toString().contains("http://wap.example/new.jad"));
    }

    @Test
    public void mainMenuShowsHelpAndExitEndsTheMidlet() throws Exception {
        final Harness h = new Harness(HELLO);
        h.command("Continue");
        List menu = (List) h.current();
        assertEquals("Main menu", h.title());
        assertEquals("Existing Player", menu.getString(0));
        assertEquals("Key configuration", menu.getString(3));
        assertTrue(h.hasCommand("Ok") && h.hasCommand("Exit"));
        // Index 2 of the main menu is Help, and Back returns to the menu.
        menu.setSelectedIndex(2, true);
        h.command("Ok");
        assertEquals("Help", h.title());
        h.command("Back");
        assertEquals("Main menu", h.title());
        h.command("Exit");
        // Exit ends the MIDlet, so the emulator's current MIDlet changes.
        until(() -> MIDletBridge.getCurrentMIDlet() != h.starter);
        // The link is closed, so its receive loop ends.
        until(() -> h.starter.gameCanvas.socketDead);
    }

    @Test
    public void createAccountMarksRefusedFieldsThenOpensTheFilledLogin() throws Exception {
        // There are two create-account replies, one for each Ok. 101 accepts the name and email
        // but refuses the password; 111 accepts all three and moves on to the filled login form.
        final Harness h = new Harness(HELLO + "03 0 \"101\"\n03 0 \"111\"\n");
        h.command("Continue");
        ((List) h.current()).setSelectedIndex(1, true);
        h.command("Ok");
        h.starter.tf_charname.setString("alice");
        h.starter.tf_password.setString("pw");
        h.starter.tf_email.setString("alice@mail.example");
        h.command("Ok");
        // The request joins name, password and email with colons after 03.
        assertEquals("03alice:pw:alice@mail.example", h.request("03"));
        until(() -> h.current() == h.starter.newplayerform);
        assertEquals("Character name (OK)", h.starter.tf_charname.getLabel());
        assertEquals("Password has to be atleast 6 characters long", h.starter.tf_password.getLabel());
        assertEquals("Email (OK)", h.starter.tf_email.getLabel());

        h.starter.tf_password.setString("secret1");
        h.command("Ok");
        // Only this prefix is matched, so the email field is not checked a second time.
        h.request("03alice:secret1:");
        until(() -> h.current() == h.starter.f);
        assertEquals("alice", h.starter.tf_account.getString());
        assertEquals("secret1", h.starter.tf_password_existing.getString());
    }

    @Test
    public void loginRefusedThenAcceptedAndRememberedOnTheNextStart() throws Exception {
        // The first 02 reply, Check lol, refuses the login, and the second, AUTH, accepts it.
        String script = HELLO + "02 0 \"Check lol\"\n" + AUTH;
        final Harness h = new Harness(script);
        h.command("Continue");
        h.command("Ok");
        h.starter.tf_account.setString("bob");
        h.starter.tf_password_existing.setString("secret1");
        ((ChoiceGroup) h.starter.f.get(2)).setSelectedIndex(2, true);
        h.command("Login");
        // Account and password come first, separated by colons, and the fields the client adds
        // itself follow them.
        assertEquals("02bob:secret1:176:220:MicroEmulator-2.0", h.request("02"));
        until(() -> h.current() == h.starter.f);
        assertEquals("Wrong account or password", h.starter.tf_account.getLabel());
        assertEquals("Wrong account or password", h.starter.tf_password_existing.getLabel());

        h.command("Login");
        h.request("02");
        until(() -> h.starter.clientLoggedIn);
        assertEquals(110, (int) h.starter.gameCanvas.hp);
        assertEquals(95, (int) h.starter.gameCanvas.mana);
        assertEquals(120, h.starter.gameCanvas.maxHp);
        assertEquals(90, h.starter.gameCanvas.maxMana);
        assertEquals(2.0, h.starter.gameCanvas.hpRegen, 0);
        assertEquals(3.0, h.starter.gameCanvas.manaRegen, 0);
        // The login's entity list has its screen positions before any angle is set.
        until(() -> h.starter.gameCanvas.isMapShown());
        assertEquals(88, h.starter.gameCanvas.entities[0][5]);

        // Started again with the stores kept, the login form comes back filled with the saved
        // account, password and choice.
        Harness next = new Harness(script, true);
        next.command("Continue");
        assertEquals("bob", next.starter.tf_account.getString());
        assertEquals("secret1", next.starter.tf_password_existing.getString());
        assertEquals(2, ((ChoiceGroup) next.starter.f.get(2)).getSelectedIndex());
    }

    @Test
    public void keyConfigurationIsSavedAndUsedFromTheNextStart() throws Exception {
        Harness h = new Harness(HELLO);
        h.command("Continue");
        ((List) h.current()).setSelectedIndex(3, true);
        h.command("Ok");
        assertTrue(h.current() instanceof KeyConfigCanvas);
        // Seven codes are assigned in order. From the next start the third code, -23, opens the
        // map menu and -5 no longer does.
        h.key(-21, -22, -23, -24, -25, -26, -27);
        h.paint();
        assertEquals("Main menu", h.title());

        final Harness next = new Harness(HELLO + AUTH, true);
        next.login();
        until(() -> next.starter.gameCanvas.mapScreen.isShown());
        next.key(-5);
        assertFalse(next.starter.gameCanvas.mapScreen.menu.active);
        next.key(-23);
        assertTrue(next.starter.gameCanvas.mapScreen.menu.active);
    }

    @Test
    public void persistentStoreSavesAndLoadsItsEntries() throws Exception {
        new Harness(HELLO);
        PersistentStore store = new PersistentStore("rules");
        // A missing key reads as 0, and a null value reads back as an empty string. Saving twice
        // still keeps one record per key, three here.
        assertEquals("0", store.get("missing"));
        store.put("url", "a|b");
        store.put("account", "bob");
        store.put("empty", null);
        store.save();
        store.put("account", "carol");
        store.save();
        PersistentStore loaded = new PersistentStore("rules");
        assertEquals("a|b", loaded.get("url"));
        assertEquals("carol", loaded.get("account"));
        assertEquals("", loaded.get("empty"));
        assertEquals(3, RecordStore.openRecordStore("rules", false).getNumRecords());
    }

    /**
     * The length word is 4 + length - 1, then comes a zero word, then the low byte of each char.
     * Hello:005:u:first has 17 chars, so it gives length 20 and a 25-byte frame.
     */
    static byte[] frame(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(4 + text.length() - 1);
        data.writeInt(0);
        data.writeBytes(text);
        return bytes.toByteArray();
    }

    @Test
    public void framesSplitAcrossPacketsAreJoinedAndAClosedLinkIsReported() throws Exception {
        ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("gameserver.url", "socket://127.0.0.1:" + raw.getLocalPort());
        final Harness h = new Harness(null);
        assertEquals("Connecting to game server", h.title());
        Socket link = raw.accept();
        OutputStream out = link.getOutputStream();
        byte[] first = frame("Hello:005:u:first");
        // Six bytes hold the length word and part of the next word, so the screen must not change
        // until the rest arrives.
        out.write(first, 0, 6);
        out.flush();
        Thread.sleep(300);
        assertEquals("Connecting to game server", h.title());
        out.write(first, 6, first.length - 6);
        // The rest of the first frame and all of the second arrive together, and the test waits
        // until the second frame's message is shown.
        out.write(frame("Hello:005:u:second"));
        out.flush();
        until(() -> "Message of the day".equals(h.title()) && "second".equals(text(h, 0)));
        link.close();
        // Closing the socket from this side must end the client's receive loop, which sets
        // socketDead.
        until(() -> h.starter.gameCanvas.socketDead);

        // Requests sent before the writer takes the first are all written, in order.
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        OutputWriter writer = new OutputWriter(written);
        // Both sends happen while the test holds the writer's lock; each request is then written
        // with CR LF after it.
        synchronized (writer) {
            writer.send("61");
            writer.send("11");
        }
        until(() -> written.toString().equals("61\r\n11\r\n"));
    }
}
