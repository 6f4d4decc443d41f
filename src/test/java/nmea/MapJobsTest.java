package nmea;

import static nmea.Harness.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Base64Decoder;
import unnamed.GameCanvas;
import unnamed.MapCanvas;
import unnamed.MapScreen;
import unnamed.MenuCanvas;
import unnamed.RecordStoreUtil;

/** The map and what hangs off it. */
public class MapJobsTest {
    /**
     * Base64 image payload, served as the image for item 100; the image test expects it to decode
     * to an image 16 pixels wide.
     */
    static final String RED = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mO4Iyf3nxLMMGrAqAGjBgwXAwDHMhcffG1+xAAAAABJRU5ErkJggg==";
    /**
     * Three entity records of six fields each, in reply-script syntax (b: one byte, i: a four-byte
     * int); field 3 carries entity ids 7, 8, 9 and field 4 item ids 100, 101, 102.
     */
    static final String OBJECTS = "b:50 b:30 b:1 i:7 i:100 b:1 b:20 b:60 b:1 i:8 i:101 b:1 b:80 b:60 b:1 i:9 i:102 b:0";

    /**
     * Logs in; once the game screen shows, a request (32) is answered by turning the GPS on and
     * sending the map with the given entity records.
     */
    static Harness map(String records, String script) throws Exception {
        // The script answers login with frame 0 and the "32" request with two frames, 243 then 161
        // carrying the records; the caller's script is added after a newline so its first line
        // starts a new script line.
        final Harness h = new Harness(FrontJobsTest.HELLO + "02 0 \"Auth_OK100:80:120:90:1:1\"\n32 243 \"True\" | 161 "
            + records + "\n" + script);
        h.login();
        until(() -> h.current() == h.starter.gameCanvas);
        // The request this sends is the one the "32" script line answers, which carries the entity
        // records the map needs before it shows.
        h.starter.syncBPHP();
        until(() -> h.starter.gameCanvas.isMapShown());
        return h;
    }

    /**
     * Takes one field from every row, so every row must have more than column fields; an empty
     * rows array gives an empty result.
     */
    static int[] column(int[][] rows, int column) {
        int[] values = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            values[i] = rows[i][column];
        }
        return values;
    }

    @Test
    public void mapShowsObjectsAndTheJoystickPicksTheTargetToEnterOrLookAt() throws Exception {
        // The A1 reply is a message followed by id:name options; the paint check expects the
        // options listed as " * Gold" and " * Sword" above the message.
        final Harness h = map(OBJECTS, "A1 31 \"A chest;200:Gold;201:Sword\"\n");
        final MapScreen map = h.starter.gameCanvas.mapScreen;
        int[][] objects = h.starter.gameCanvas.entities;
        assertArrayEquals(new int[] {7, 8, 9}, column(objects, 3));
        assertArrayEquals(new int[] {88, 35, 140}, column(objects, 5));
        assertArrayEquals(new int[] {66, 132, 132}, column(objects, 6));
        h.paint();
        // Each look or enter request is its prefix plus the chosen entity id, so targeting entity
        // 8 sends "A0" + "8" = "A08".
        h.key(-2, -6);
        assertEquals("A08", h.request("A0"));
        h.key(-4, -6);
        assertEquals("A07", h.request("A0"));
        h.key(-1, -7);
        assertEquals("A17", h.request("A1"));
        until(() -> map.message.equals("A chest") && map.optionImages[1] != null);
        String shown = h.paint();
        assertTrue(shown.contains(" * Gold\n * Sword\nA chest"));
        // This key clears the message that the A1 reply set.
        h.key(-5);
        assertEquals("", map.message);
    }

    @Test
    public void menuEntriesAndNumberKeysSendTheirRequests() throws Exception {
        final Harness h = map(OBJECTS, "");
        MenuCanvas menu = h.starter.gameCanvas.mapScreen.menu;
        // The six menu entries in order with the request each sends. The loop presses down only
        // once per round, so the menu must reopen on the entry chosen last time.
        String[] requests = {"301", "61", "11", "29", "20", "E8"};
        for (int entry = 0; entry < requests.length; entry++) {
            h.key(-5);
            assertTrue(menu.active);
            if (entry > 0) {
                h.key(-2);
            }
            h.key(-5);
            assertEquals(requests[entry], h.request(requests[entry]));
            h.key(-7);
        }
        // Character codes of the digits 1 to 5 and 7; they send the same requests as the menu
        // entries, except that 3 sends "16" where its entry sends "11".
        int[] keys = {49, 50, 51, 52, 53, 55};
        requests[2] = "16";
        for (int i = 0; i < keys.length; i++) {
            h.key(keys[i]);
            assertEquals(requests[i], h.request(requests[i]));
            h.key(-7);
        }
        // Opens the menu, moves down once and fires, which brings up the quit question; the next
        // key answers yes, and the MIDlet stops being current.
        h.key(-5, -2, -5);
        assertEquals("Quit game?\nYes\nNo\n", h.paint());
        h.key(-6);
        until(() -> MIDletBridge.getCurrentMIDlet() != h.starter);
    }

    @Test
    public void missingImagesAreAskedForOneAtATimeStoredAndDrawn() throws Exception {
        // One entity with item id 100 and no stored image, so the client asks "f1" + "2048100";
        // frame 153 returns entity 7, the image name and the image data.
        final Harness h = map("b:50 b:30 b:1 i:7 i:100 b:1",
            "f12048100 153 i:7 \"2048100\" \"" + RED + "\"\nA1 31 \"Pick one;200:Gold;201:Sword\"\n");
        assertEquals("f12048100", h.request("f1"));
        final MapScreen map = h.starter.gameCanvas.mapScreen;
        // Painting is repeated because the image slot only fills once the reply has been handled.
        until(() -> {
            h.paint();
            return map.itemIds[0] == 100 && map.itemImages[0].getWidth() == 16;
        });
        // The image was saved to the record store under its name, so the imagePos lookup no longer
        // gives -1.
        assertNotEquals(-1, RecordStoreUtil.readLongRecord("imagePos", "2048100"));
        // The look reply lists items 200 and 201, and only the image for 200 is asked for first.
        h.starter.lookObject(7);
        assertEquals("f11024200", h.request("f1"));
        Thread.sleep(300);
        // From "f12048100" on, exactly three lines arrived: that request, the look request and
        // "f11024200". So after 300 ms no request for item 201 has been sent, because the first
        // image request was never answered.
        assertEquals(3, h.server.received.size() - h.server.received.indexOf("f12048100"));
    }

    @Test
    public void directionsSendTheTargetDrawTheArrowAndCancel() throws Exception {
        // The three E8 lines answer the three direction requests in turn: two places, then an
        // empty list, then one place. E9 returns heading 45.
        final Harness h = map(OBJECTS, "E8 232 \"1:Old church;2:Market;\"\nE8 232 \"\"\nE8 232 \"3:Harbour;\"\n"
            + "E9 233 \"45\"\n");
        final GameCanvas game = h.starter.gameCanvas;
        final MapScreen map = game.mapScreen;
        h.key(55);
        h.request("E8");
        until(() -> h.current() == game.directionsScreen);
        assertTrue(h.paint().contains("Old church\nMarket\n"));
        // The second entry is chosen and the list left; with an empty list, fire does nothing.
        h.key(-2, -7, 55);
        h.request("E8");
        until(() -> h.current() == game.directionsScreen && !game.requestPending);
        h.key(-5);
        assertFalse(game.requestPending);
        // A new, shorter list starts at its first entry.
        h.key(-7, 55);
        h.request("E8");
        until(() -> h.current() == game.directionsScreen && !game.requestPending);
        h.key(-5);
        // Firing on the first entry of the one-entry list sends "E9" plus its id 3.
        assertEquals("E93", h.request("E9"));
        until(() -> map.heading == 45 && map.isShown());
        // While a heading is set, menu entry 5 offers cancelling. Cancelling sends "EA", resets
        // heading to -1 and restores the "(7)Get Directions" label.
        assertEquals("Cancel direction", map.menu.getItem(5));
        h.key(-5, -5, -2, -2, -2, -2, -2, -5);
        assertEquals("EA", h.request("EA"));
        assertEquals(-1, map.heading);
        assertEquals("(7)Get Directions", map.menu.getItem(5));
    }

    @Test
    public void worldMapShowsTheMarkerUnderTheCursor() throws Exception {
        // Frame 244 lists markers as id and four numbers and a name, split by ';'. The field after
        // the empty one names the current marker, "1".
        final Harness h = map(OBJECTS, "20 244 \"0:10:20:30:40:Town;1:60:80:80:100:Forest;;1\"\n");
        final MapCanvas world = h.starter.gameCanvas.worldMapScreen;
        // Key '5' opens the world map.
        h.key(53);
        until(() -> h.current() == world && world.currentMarkerId.equals("1"));
        assertTrue(!h.paint().contains("Forest"));
        // Moves the cursor until it is over the Forest marker, whose name is drawn only then.
        h.key(-4, -4, -4, -4, -4, -4, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2);
        assertTrue(h.paint().contains("Forest"));
        h.request("20");
        h.key(-7);
        until(() -> h.starter.gameCanvas.isMapShown());
        h.request("D");
    }

    @Test
    public void crosshairPlacesAnObjectWhereTheJoystickMovedIt() throws Exception {
        // The A0 reply, frame 208 with no payload, puts the map into crosshair mode 1. The D8
        // reply sets the message and ends crosshair mode (-1).
        final Harness h = map(OBJECTS, "A0 208\nD8 209 \"Seed planted\"\n");
        final MapScreen map = h.starter.gameCanvas.mapScreen;
        h.paint();
        h.key(-6);
        until(() -> map.crosshairMode == 1);
        h.key(-4, -4, -1, -6);
        // The placement request is "D8" followed by the crosshair position after the joystick
        // moves.
        assertEquals("D8108:100", h.request("D8"));
        until(() -> map.message.equals("Seed planted"));
        assertEquals(-1, map.crosshairMode);
    }

    @Test
    public void healthAndManaRegenerateUpToTheMaximaAndFrame60SetsThem() throws Exception {
        // The login text differs from map()'s, and the test waits for hp and mana to reach 120 and
        // 90. The "20" reply, frame 60 with two ints, later sets hp to 33 and mana to 44.
        final Harness h = new Harness(FrontJobsTest.HELLO + "02 0 \"Auth_OK118:85:120:90:5:3\"\n20 60 i:33 i:44\n");
        h.login();
        final GameCanvas game = h.starter.gameCanvas;
        until(() -> game.mana == 90 && game.hp == 120);
        // After 2.5 s of regeneration, mana must still be 90, not past the maximum.
        Thread.sleep(2500);
        assertEquals(90, (int) game.mana);
        h.starter.getStats();
        until(() -> game.hp == 33 && game.mana == 44);
    }

    @Test
    public void aDroppedLinkShowsSocketIsDeadAndTheLoggedOffForm() throws Exception {
        // Key '3' sends a request starting with "16", and the script drops the link in answer to
        // it.
        final Harness h = map(OBJECTS, "16 close\n");
        h.key(51);
        until(() -> h.starter.gameCanvas.socketDead);
        assertTrue(h.paint().startsWith("Socket is dead!\n"));
        until(() -> "You have been logged off".equals(h.title()));
        assertTrue(FrontJobsTest.text(h, 1).startsWith("java.io.IOException: invalid message length"));
        h.command("Exit");
        until(() -> MIDletBridge.getCurrentMIDlet() != h.starter);
    }

    @Test
    public void entityListsShiftDropAndUpdate() throws Exception {
        // 26 records with entity ids 200 to 225 and item ids 300 to 325. A second frame, 165,
        // follows on the same line, so a background of 0x123456 shows that the whole line has been
        // handled.
        StringBuilder many = new StringBuilder("16 161");
        for (int i = 0; i < 26; i++) {
            many.append(" b:" + i * 3 + " b:50 b:1 i:" + (200 + i) + " i:" + (300 + i) + " b:1");
        }
        // heal, refillMana and refillMana2 lead to the 61, 11 and 16 replies, as the waits after
        // each call show: frame 177 with entity 10, frame 19 with "9:55", then the long list.
        final Harness h = map(OBJECTS, "61 177 b:75 b:100 b:40 b:40 b:1 i:10 i:103 b:1\n11 19 \"9:55\"\n" + many
            + " | 165 \"123456\"\n");
        final GameCanvas game = h.starter.gameCanvas;
        h.starter.heal();
        until(() -> game.entities[game.entities.length - 1][3] == 10);
        // After frame 177, entity 8 is gone and entity 10 is appended after 7 and 9.
        assertArrayEquals(new int[] {7, 9, 10}, column(game.entities, 3));
        assertArrayEquals(new int[] {25, 55, 40}, column(game.entities, 0));
        assertArrayEquals(new int[] {44, 96, 70}, column(game.entities, 5));
        h.starter.refillMana();
        // The "9:55" update sets field 4 of entity 9 to 55.
        until(() -> game.entities[1][4] == 55);
        assertArrayEquals(new int[] {100, 55, 103}, column(game.entities, 4));
        // More new item ids than the image cache holds: it fills up and the link goes on.
        h.starter.refillMana2();
        until(() -> game.mapScreen.backgroundColor == 0x123456);
        // All 26 entities are kept, while the item list stops at 25.
        assertEquals(26, game.entities.length);
        assertEquals(25, game.mapScreen.itemCount);
    }

    @Test
    public void routesFillTileSlotsAndReuseFreedOnes() throws Exception {
        // Frame 224 with two ints and then twelve (x, 30) pairs.
        StringBuilder twelve = new StringBuilder("16 224 i:0 i:0");
        for (int x = 0; x < 12; x++) {
            twelve.append(" i:" + x + " i:30");
        }
        // The 61 reply carries two ints and four pairs, and the test then expects 4 tiles in 3
        // slots. The 11 reply carries two pairs, leaving 2 tiles and the slot count unchanged.
        final Harness h = map(OBJECTS, "61 224 i:100 i:-40 i:10 i:20 i:11 i:20 i:10 i:21 i:11 i:21\n"
            + "11 224 i:0 i:0 i:11 i:20 i:12 i:20 | 165 \"88CC88\"\n" + twelve + " | 165 \"112233\"\n");
        final MapScreen map = h.starter.gameCanvas.mapScreen;
        h.starter.heal();
        until(() -> map.tileCount == 4);
        assertEquals(3, map.tileSlotCount);
        h.starter.refillMana();
        until(() -> map.backgroundColor == 0x88CC88);
        assertEquals(2, map.tileCount);
        assertEquals(3, map.tileSlotCount);
        // A route of twelve tiles, sent again, finds every tile in its slot.
        for (int i = 0; i < 3; i++) {
            // Resetting the colour makes the next wait depend on the fresh frame 165, not the one
            // from the round before.
            map.backgroundColor = 0;
            h.starter.refillMana2();
            until(() -> map.backgroundColor == 0x112233);
            assertEquals(11, map.tileSlotCount);
        }
    }

    @Test
    public void menuSelectionWrapsAndReplaceItemChangesOnlyTheFirstMatch() throws Exception {
        new Harness(FrontJobsTest.HELLO);
        MenuCanvas menu = new MenuCanvas();
        menu.addItem("a", "1");
        menu.addItem("b", "2");
        menu.addItem("a", "3");
        // From index 0, moveSelection(0) wraps to the last index, 2. From 2, moveSelection(1)
        // wraps back to 0.
        menu.moveSelection(0);
        assertEquals(2, menu.selectedIndex);
        menu.moveSelection(1);
        assertEquals(0, menu.selectedIndex);
        // Only the first "a" becomes "c". Replacing "x", which is absent, leaves all three items
        // as they were.
        menu.replaceItem("a", "c");
        menu.replaceItem("x", "y");
        assertEquals("c", menu.getItem(0));
        assertEquals("a", menu.getItem(2));
        assertEquals(3, menu.items.size());
    }

    @Test
    public void base64DecodesPaddingAndRefusesOtherCharacters() {
        assertEquals("Man", new String(Base64Decoder.decode("TWFu")));
        assertEquals("Ma", new String(Base64Decoder.decode("TWE=")));
        // Padding and line breaks are accepted: "TQ==\n" decodes to one byte, and a line break in
        // the middle joins the groups.
        assertEquals("M", new String(Base64Decoder.decode("TQ==\n")));
        assertEquals("Many", new String(Base64Decoder.decode("TWFu\neQ==")));
        try {
            Base64Decoder.decode("TW*u");
            // Fails the test if decoding the '*' did not throw.
            assertTrue(false);
        } catch (RuntimeException e) {
            assertEquals("unexpected code: *", e.getMessage());
        }
    }

    @Test
    public void imageCacheFindsImagesByNameAndEvictsMapTilesFirst() throws Exception {
        Starter s = new Harness(FrontJobsTest.HELLO).starter;
        // One name with an underscore and one plain name. Only the first is returned by
        // findImageRecordId, and after it is deleted the method returns -1 while the plain-named
        // record is kept.
        s.saveByteImage("614410_20", new byte[] {2, 3});
        s.saveByteImage("2048100", new byte[] {4});
        // A name never saved gives -1.
        assertEquals(-1, RecordStoreUtil.readLongRecord("imagePos", "2048101"));
        int item = (int) RecordStoreUtil.readLongRecord("imagePos", "2048100");
        assertArrayEquals(new byte[] {4}, RecordStoreUtil.readBytesRecord("hej", item));
        int tile = RecordStoreUtil.findImageRecordId();
        assertEquals(RecordStoreUtil.readLongRecord("imagePos", "614410_20"), tile);
        RecordStoreUtil.deleteRecord(tile);
        assertNull(RecordStoreUtil.readBytesRecord("hej", tile));
        assertEquals(-1, RecordStoreUtil.findImageRecordId());
        assertArrayEquals(new byte[] {4}, RecordStoreUtil.readBytesRecord("hej", item));
        // An image stored again is found in its latest form.
        s.saveByteImage("2048100", new byte[] {5});
        assertArrayEquals(new byte[] {5}, RecordStoreUtil.readBytesRecord("hej", (int) RecordStoreUtil.readLongRecord("imagePos", "2048100")));
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtEachHash() throws Exception {
        GameCanvas game = new Harness(FrontJobsTest.HELLO).starter.gameCanvas;
        int width = game.font.stringWidth("aaaa bbbb ");
        // A '#' forces a line break, and each word keeps a trailing space. With the width set
        // exactly to "aaaa bbbb ", the same two words no longer share a line, so the line must be
        // narrower than the width.
        assertArrayEquals(new String[] {"aaaa bbbb ", "cc "}, game.wrapText("aaaa bbbb#cc", width + 1, game.font));
        assertArrayEquals(new String[] {"aaaa ", "bbbb "}, game.wrapText("aaaa bbbb", width, game.font));
        // A word wider than the width still gets a line of its own, and the trailing '#' adds a
        // line holding just a space.
        assertArrayEquals(new String[] {"aaaaaaaaaaaa ", "b ", " "}, game.wrapText("aaaaaaaaaaaa b#", width, game.font));
    }
}
