/*
 * Checks the in-game screens through scripted server replies. Each test reaches the map through
 * map(), presses keys or calls starter methods, then matches the requests sent, the text painted,
 * and screen fields that it waits on. The last test calls the screens' parsing and key methods
 * directly to pin their data layouts and how selection moves and wraps.
 */
package nmea;

import static nmea.Harness.until;
import static nmea.MapJobsTest.OBJECTS;
import static nmea.MapJobsTest.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import unnamed.BattleCanvas;
import unnamed.EquipmentCanvas;
import unnamed.GameCanvas;
import unnamed.InventoryCanvas;
import unnamed.NpcCanvas;
import unnamed.ShopCanvas;
import unnamed.SkillCanvas;

/** Battle, loot and inventory, equipment, NPC dialogue, shop, skills. */
public class GameScreensTest {
    @Test
    public void battleSendsItsKeysAndEndsInVictoryAndLoot() throws Exception {
        // A death (20) comes before the battle; the battle screen must not show it.
        final Harness h = map(OBJECTS, "A0 20 | 9 b:80 b:70 b:0 b:5 | 14 \"55\"\n61 9 b:60 b:60 b:20 b:3\n"
            + "13 15 i:120\n15 16 \":Sword;Sharp;x;55\t\t\t\"\n");
        final BattleCanvas battle = h.starter.gameCanvas.battleScreen;
        h.paint();
        h.key(-6);
        until(() -> h.current() == battle && battle.monsterId.equals("55"));
        // Health is the first byte of the 9 reply, 80.
        assertEquals(80, (int) battle.health);
        assertTrue(h.paint().endsWith("Heal\nBerzerk!\nRetreat\n"));
        h.key(-6);
        h.request("61");
        // The 61 reply, 9 b:60 b:60 b:20 b:3, sets heal to its third byte, 20.
        until(() -> battle.heal == 20);
        h.key(-7);
        h.request("09");
        h.key(-5);
        h.request("13");
        // The 13 reply, 15 i:120, carries the experience gained.
        until(() -> battle.expGained.equals("120"));
        assertTrue(h.paint().contains("120 exp gained!\nYou won the battle!"));
        h.key(-5);
        h.request("15");
        // The 15 reply lists the loot, which opens the inventory screen with Sword's name,
        // description and Take.
        until(() -> h.current() == h.starter.gameCanvas.inventoryScreen && h.paint().contains("Sword\nSharp\nTake"));
    }

    @Test
    public void levelUpIsShownAndOpensSkillsAndDeathIsShown() throws Exception {
        // Attacking with 09 brings reply 20, death; the 13 reply, 18 i:250 i:4, gives 250
        // experience and level 4.
        final Harness h = map(OBJECTS, "A0 9 b:80 b:70 b:0 b:5\n09 20\n13 18 i:250 i:4\n");
        final GameCanvas game = h.starter.gameCanvas;
        h.paint();
        h.key(-6);
        until(() -> h.current() == game.battleScreen);
        h.key(-7);
        until(() -> game.battleScreen.dead);
        assertTrue(h.paint().endsWith("You are dead....\n"));
        h.key(-5);
        until(() -> game.ready);
        assertTrue(h.paint().contains("250 exp gained!\nYou advanced to level 4\n"));
        // After a level up, showing the map leads on to the skill screen once a paint has run.
        game.showMapScreen();
        h.settle();
        h.paint();
        until(() -> h.current() == game.skillScreen);
    }

    @Test
    public void lootIsTakenAndTheInventoryUsesLooksAndWrapsItsTabs() throws Exception {
        final Harness h = map(OBJECTS, "15 16 \":Sword;Sharp;x;55:Shield;Round;x;56\t\t\t\"\n81 17\n"
            + "301 30 \":Sword;Sharp;x;55\t:Wood;Log;x;60\t\t:Scroll;Quest;x;80\"\nA3 11\n");
        final InventoryCanvas inventory = h.starter.gameCanvas.inventoryScreen;
        // Each loot item is name;description;x;id, and colons separate the items.
        h.starter.requestLoot();
        until(() -> h.current() == inventory);
        assertTrue(h.paint().contains("Sword\nSharp\nShield\nRound\nTake\nLook\nContinue\n"));
        h.key(-2, -6);
        // Down selects the second item, so taking it sends 81 with Shield's id, 56.
        assertEquals("8156", h.request("81"));
        until(() -> inventory.noItems);
        assertTrue(h.paint().contains("No items"));
        h.key(-7);
        until(() -> h.starter.gameCanvas.isMapShown());
        h.key(-5, -5);
        h.request("301");
        until(() -> inventory.itemCount == 2);
        assertTrue(h.paint().contains("Sword\nSharp\nUse\nLook\nExit\n"));
        h.key(-6);
        // Use sends 40 with the selected item's id, Sword's 55.
        assertEquals("4055", h.request("40"));
        // Misc is empty: up, then fire finds no item, and the tabs still answer.
        h.key(-3, -3, -1, -5, -4);
        assertEquals(4, inventory.category);
        h.key(-5);
        // Back on tab 4, fire sends A3 with Scroll's id, 80.
        assertEquals("A380", h.request("A3"));
        until(() -> h.starter.gameCanvas.isMapShown());
        h.key(-5, -5);
        h.request("301");
        until(() -> inventory.itemCount == 2);
        // Reopened, the inventory shows the tab holding Sword first again.
        assertEquals("Sword", inventory.itemNames[0]);
    }

    @Test
    public void equipmentShowsTheSlotsAndUnequipsTheSelectedOne() throws Exception {
        // The reply holds six ids, one of them empty, then the six slot labels; the screen opens
        // on Chest.
        final Harness h = map(OBJECTS, "29 29 \"55:56::57:58:59:Boots:Legs:Chest:Head:Left:Right\"\n");
        final EquipmentCanvas equipment = h.starter.gameCanvas.equipmentScreen;
        h.key(52);
        h.request("29");
        until(() -> h.current() == equipment && equipment.imagesLoaded);
        assertEquals("Chest\nUnequip\nExit\n", h.paint());
        h.key(-1);
        assertTrue(h.paint().startsWith("Head\n"));
        h.key(-6);
        // Unequip on Head, slot index 3, sends 284; on the slot reached by -3 it sends 285.
        assertEquals("284", h.request("28"));
        h.key(-3, -6);
        assertEquals("285", h.request("28"));
    }

    @Test
    public void npcDialogueShowsTheNodeAndSendsTheChosenOption() throws Exception {
        final Harness h = map(OBJECTS, "A1 90 i:3 \"Welcome, traveller\tYes please\tNo thanks\"\n"
            + "911 90 i:4 \"Good choice\tGo on\tLeave\"\n912 92\n");
        final NpcCanvas npc = h.starter.gameCanvas.npcScreen;
        h.paint();
        h.key(-7);
        // The A1 reply gives node 3, then the tab-separated text, left option and right option.
        until(() -> h.current() == npc && npc.nodeId == 3);
        assertEquals("Welcome, traveller \nYes please\nNo thanks\n", h.paint());
        h.key(-6);
        // -6 picks option 1 and sends 911; -7 picks option 2 and sends 912, whose reply 92 brings
        // back the map.
        assertEquals("911", h.request("91"));
        until(() -> npc.nodeId == 4 && npc.rightOption.equals("Leave"));
        h.key(-7);
        assertEquals("912", h.request("91"));
        until(() -> h.starter.gameCanvas.isMapShown());
    }

    @Test
    public void shopSellsBuysAndCountsWhatIsOwned() throws Exception {
        // Shop items are id;name;price;owned, separated by colons. C1 sells, C2 buys and A3 looks.
        final Harness h = map(OBJECTS, "20 193 \"55;Sword;10;2:56;Shield;15;1:\"\nC1 195 \"56\"\n"
            + "11 194 \"60;Wood;2;0:\"\nC2 196 \"60\"\n16 194 \"\"\n");
        final ShopCanvas shop = h.starter.gameCanvas.shopScreen;
        h.starter.getStats();
        until(() -> h.current() == shop && shop.itemCount == 2);
        assertTrue(h.paint().contains("Sword\n10\n2\nShield\n15\n1\nSell\nLook\nExit\n"));
        h.key(-2, -5);
        assertEquals("C156", h.request("C1"));
        // Selling Shield brings its owned count from 1 to 0; buying Wood later raises its count
        // from 0 to 1.
        until(() -> shop.itemOwned[1].equals("0"));
        h.key(-6);
        assertEquals("A356", h.request("A3"));
        h.key(-7);
        until(() -> h.starter.gameCanvas.isMapShown());
        h.starter.refillMana();
        until(() -> h.current() == shop && shop.itemIds[0].equals("60"));
        h.key(-5);
        assertEquals("C260", h.request("C2"));
        until(() -> shop.itemOwned[0].equals("1"));
        // An empty shop is drawn; down, fire and the left key find no item and leave it working.
        h.starter.refillMana2();
        until(() -> shop.itemCount == 0 && !shop.loading);
        assertTrue(h.paint().endsWith("Buy\nLook\nExit\n"));
        h.key(-2, -5, -6, -7);
        assertEquals(0, shop.selected);
        until(() -> h.starter.gameCanvas.isMapShown());
    }

    @Test
    public void skillsAskForTheirStatsAddPointsAndGiveInfo() throws Exception {
        // The E1 reply starts with 3 unused points; the E2 reply starts with 0, which clears
        // ready.
        final Harness h = map(OBJECTS, "16 225\nE1 226 b:3 b:20 b:30 b:40 b:50 b:0 b:0\n"
            + "E2 226 b:0 b:21 b:30 b:40 b:50 b:0 b:0\nE3 1 \"Agility strikes first\"\n");
        final GameCanvas game = h.starter.gameCanvas;
        h.key(51);
        until(() -> game.ready);
        h.paint();
        until(() -> h.current() == game.skillScreen);
        h.paint();
        h.request("E1");
        until(() -> !game.requestPending && h.paint().startsWith("You have 3 unused skillpoints\n"));
        h.key(-6);
        // Adding a point sends E2 with the selected stat's index, 0.
        assertEquals("E20", h.request("E2"));
        until(() -> !game.ready);
        h.key(-5);
        h.request("E1");
        h.key(-5);
        assertEquals("E30", h.request("E3"));
        until(() -> h.paint().contains("Agility strikes first \nOk\n"));
        h.key(-5, -2, -2, -2, -2, -5);
        assertTrue(h.paint().contains("WARRIOR = STR+AGI \nBonus:BATTLE STANCE \n"));
    }

    @Test
    public void screenRulesParseTheirDataAndMoveTheirSelection() throws Exception {
        GameCanvas game = new Harness(FrontJobsTest.HELLO).starter.gameCanvas;
        // From the fifth byte on come health, mana, heal and damage, read as signed bytes, so
        // (byte) 200 reads as -56.
        game.battleScreen.setStats(new byte[] {0, 0, 0, 9, 45, (byte) 200, 3, 4});
        assertArrayEquals(new double[] {45, -56, 3, 4}, new double[] {game.battleScreen.health,
            game.battleScreen.mana, game.battleScreen.heal, game.battleScreen.damage}, 0);

        InventoryCanvas inventory = game.inventoryScreen;
        // Tabs split categories, colons split items and semicolons split name;description;x;id.
        // The first tab holds A and B, in an array of three.
        inventory.setItemData(":A;a;x;1:B;b;x;2\t\t:C;c;x;3\t");
        assertEquals(3, inventory.itemCount);
        assertArrayEquals(new String[] {"A", "B", null}, inventory.itemNames);
        // Up from the first item wraps to the last, index 1.
        inventory.keyPressed(-1);
        assertEquals(1, inventory.selectedIndex);
        // Left from the first tab wraps to tab 4, and the next left reaches the tab holding C.
        inventory.keyPressed(-3);
        assertEquals(4, inventory.category);
        assertEquals(1, inventory.itemCount);
        inventory.keyPressed(-3);
        assertEquals("C", inventory.itemNames[0]);
        try {
            // Item data this short ends in an ArrayIndexOutOfBoundsException.
            inventory.setItemData(":A;a;x;1\t\t");
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        EquipmentCanvas equipment = game.equipmentScreen;
        // Starting on Chest, slot 2: up reaches 3 and stops there, and down goes to 0 and stops
        // there. Left from 0 goes to 4, right from 4 goes to 2 and from 2 to 5, and left from 5
        // goes back to 2.
        int[] keys = {-1, -1, -2, -2, -2, -2, -3, -4, -4, -3};
        int[] slots = {3, 3, 2, 1, 0, 0, 4, 2, 5, 2};
        for (int i = 0; i < keys.length; i++) {
            equipment.keyPressed(keys[i]);
            assertEquals(slots[i], equipment.selected);
        }

        ShopCanvas shop = game.shopScreen;
        shop.loadItems("55;Sword;10;2:56;Shield;15;1:");
        assertEquals(2, shop.itemCount);
        shop.decrementOwned("55");
        shop.incrementOwned("56");
        // Shield's count rises from 1 to 2, and id 99 matches no row and changes nothing.
        shop.incrementOwned("99");
        assertArrayEquals(new String[] {"2", "2"}, shop.itemOwned);

        try {
            game.handleMessage(new byte[] {0, 0});
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        assertTrue(game.processing);

        SkillCanvas skills = game.skillScreen;
        game.ready = true;
        // The fifth byte is the count of unused skill points: 2 leaves ready set, and 0 clears it.
        skills.updateStats(new byte[] {0, 0, 0, 0, 2, 1, 2, 3, 4, 5, 6});
        assertTrue(game.ready);
        skills.updateStats(new byte[] {0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6});
        assertFalse(game.ready);
    }
}
