/*
 * Draws a full-screen map view and turns key presses into requests on starter or screen changes on
 * game. The view is built from 256-pixel tiles, object images, the player's figure, an optional
 * heading arrow and crosshair, and a bottom area that shows a message, the menu or an action bar.
 * setTiles and updateObjects take new tile and object arrays, assign tiles to a fixed pool of
 * image slots and cache item images, starting background threads that fill tileImages and
 * itemImages. paint reads that shared state and may draw before a thread has stored its image. The
 * painting and needsRepaint flags let a repaint requested mid-paint run once paint finishes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

/**
 * Canvas in full-screen mode; its size, read once in the constructor, fixes centerX, centerY and
 * the starting cursor.
 */
public final class MapScreen extends Canvas {
    public GameCanvas game;
    public Starter starter;
    /**
     * Objects and the target mark are drawn only when this equals 161; nothing in this class
     * assigns it.
     */
    public int mode;
    /**
     * One row per object, set by updateObjects: column 3 is the id used for targeting, 4 the item
     * id keyed into the image cache, 5 and 6 the screen x and y, and 7 a value stored with the
     * item that must equal 1 for the object to be chosen as a target.
     */
    private int[][] objects;
    /**
     * Image per tile slot, indexed like tileSlots; entries are written by background threads, so a
     * slot can still be null or hold its previous image when paint reads it.
     */
    public Image[] tileImages = new Image[20];
    /**
     * Tile keys as last passed to setTiles, each row holding x and y; their order decides the grid
     * layout in setTiles.
     */
    private int[][] tiles;
    /**
     * Pool of 15 slots, each holding the key x and y of the tile whose image sits at the same
     * index of tileImages; -1 in both means free.
     */
    private int[][] tileSlots = new int[15][3];
    /**
     * Highest slot index in use, not a count: findTileSlot and loadTileImages scan slots 0 through
     * this value, so it starts at 0 with slot 0 already in range.
     */
    public int tileSlotCount = 0;
    /**
     * Each entry holds a tile slot index, then screen x and y. An entry with slot -1 is empty,
     * so the tile in slot 0 can be drawn at 0,0.
     */
    private int[][] visibleTiles = new int[15][3];
    /**
     * 0xFFFFFF, white, until setBackgroundColor is called.
     */
    public int backgroundColor = 16777215;
    public boolean gpsEnabled = false;
    public boolean quitPrompt = false;
    /**
     * Item image cache as parallel arrays: entry i pairs an id with its image and value, and the
     * first itemCount entries are in use.
     */
    public Image[] itemImages = new Image[25];
    public int[] itemIds = new int[25];
    public int[] itemValues = new int[25];
    public int itemCount = 0;
    public int tileCount = 0;
    public MenuCanvas menu;
    public String message = "";
    /**
     * True while paint runs; repaintIfNeeded holds off a new repaint until it is false again.
     */
    public boolean painting = false;
    /**
     * Screen centre, fixed at construction; drawHeading rotates the arrow about this point.
     */
    private int centerX;
    private int centerY;
    public int offsetY = 0;
    public int offsetX = 0;
    /**
     * Heading in degrees for the arrow, -1 for none; paint converts it to radians.
     */
    public int heading = -1;
    /**
     * 1 shows the crosshair and lets the joystick move the cursor; -1 hides it and the joystick
     * picks targets instead.
     */
    public int crosshairMode = -1;
    /**
     * Crosshair position in screen pixels, starting at the centre and moved 10 pixels per joystick
     * press.
     */
    private int cursorX;
    private int cursorY;
    private Image crossImage;
    /**
     * Id from column 3 of the targeted object, -1 for none; in mode 161 paint picks the first
     * object when it is -1 and clears it when the id is no longer in objects.
     */
    private int targetId = -1;
    /**
     * Set when a repaint is wanted; repaintIfNeeded clears it as it issues the repaint.
     */
    public boolean needsRepaint = false;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int lineHeight = this.font.getHeight();
    public Image markImage;
    public Image[] optionImages = new Image[3];
    public Image noGpsImage;
    public Image gotGpsImage;
    public Image heroImage;
    public Image placeholderImage;
    /**
     * Every part of the last showMessage text split on semicolons; index 0 is the message body and
     * each later part an option of the form key:label.
     */
    public String[] messageLines;

    /**
     * Full-screen mode is set before the size is read so the centre and cursor use the full
     * screen. The menu items are added in the order keyPressed expects: selectedIndex 0 to 6 map
     * to inventory, heal, mana, equipment, stats, directions and quit.
     */
    public MapScreen(Starter starter, GameCanvas game) {
        this.starter = starter;
        this.game = game;
        this.setFullScreenMode(true);
        this.centerX = this.getWidth() / 2;
        this.centerY = this.getHeight() / 2;
        this.cursorX = this.getWidth() / 2;
        this.cursorY = this.getHeight() / 2;
        this.menu = new MenuCanvas();
        this.menu.addItem("(1)Inventory", "123");
        this.menu.addItem("(2)Heal", "98989");
        this.menu.addItem("(3)Refill Mana", "3455");
        this.menu.addItem("(4)Equipments", "31323");
        this.menu.addItem("(5)Stats", "12");
        this.menu.addItem("(7)Get Directions", "14322");
        this.menu.addItem("Quit game", "51235");
        // A missing resource ends the block early, so the images after it in this list stay null.
        try {
            this.markImage = Image.createImage("/res/mark.png");
            this.placeholderImage = Image.createImage("/res/noimage.png");
            this.crossImage = Image.createImage("/res/cross.PNG");
            this.noGpsImage = Image.createImage("/res/nogps.png");
            this.gotGpsImage = Image.createImage("/res/gotgps.png");
            this.heroImage = Image.createImage("/res/hero.png");
        } catch (IOException e) {
        }

        // Mark every slot and visible entry free. The new int arrays start at 0,0, which would
        // otherwise match a real tile at key 0,0.
        for(int i = 0; i < 15; ++i) {
            this.tileSlots[i][0] = -1;
            this.tileSlots[i][1] = -1;
            this.visibleTiles[i][0] = -1;
        }

    }

    /**
     * Reads a hexadecimal RGB string; for example "FF0000" gives 16711680. Integer.parseInt throws
     * NumberFormatException for a string that is not hexadecimal.
     */
    public final void setBackgroundColor(String color) {
        this.backgroundColor = Integer.parseInt(color, 16);
    }

    /**
     * Scans all 25 entries rather than only the first itemCount, so any entry still holding a
     * matching id counts.
     */
    private boolean containsItem(int id) {
        for (int i = 0; i < this.itemImages.length; ++i) {
            if (id == this.itemIds[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends at itemCount with placeholderImage as its image; callers must keep itemCount below
     * 25, which updateObjects checks. loadItemImages later fetches a replacement for any image
     * measuring 35 by 34.
     */
    private void addItem(int id, int val) {
        this.itemIds[this.itemCount] = id;
        this.itemImages[this.itemCount] = this.placeholderImage;
        this.itemValues[this.itemCount] = val;
        ++this.itemCount;
    }

    /**
     * Returns the index of the first of the 25 entries whose id matches, or -1 when none does;
     * paint uses it to find an object's image.
     */
    private int indexOfItem(int id) {
        for (int i = 0; i < this.itemImages.length; ++i) {
            if (id == this.itemIds[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Called from paint when game reports a new map image. The first loop runs over slots 0
     * through tileSlotCount, and the second gives a slot and a fetch to each current tile that has
     * none, the same way setTiles does.
     */
    private void loadTileImages() {
        // Fetch again every tile still at the 35x34 size
        for (int slot = 0; slot < this.tileSlotCount + 1; ++slot) {
            try {
                // A slot whose image is still null throws here, and the catch skips it until a
                // later call.
                if (this.tileSlots[slot][0] != -1 && this.tileSlots[slot][1] != -1 && this.tileImages[slot].getHeight() == 34 && this.tileImages[slot].getWidth() == 35) {
                    this.reloadTileImage(slot, "6144" + this.tileSlots[slot][0] + "_" + this.tileSlots[slot][1]);
                }
            } catch (Exception e) {
            }
        }

        // Only the first tileCount rows of tiles are checked, which setTiles sets to the full
        // length.
        for (int t = 0; t < this.tileCount; ++t) {
            try {
                if (!this.hasTile(this.tiles[t][0], this.tiles[t][1])) {
                    int slot;
                    // findTileSlot(-1, -1) finds a free slot; when none is free within the scanned
                    // range, the range grows by one and the new last slot is used.
                    if ((slot = this.findTileSlot(-1, -1)) == -1) {
                        ++this.tileSlotCount;
                        slot = this.tileSlotCount;
                    }

                    // The fetch runs on its own thread, so the key is stored before the image
                    // arrives; paint catches a draw of a null image.
                    this.loadTileImage(slot, "6144" + this.tiles[t][0] + "_" + this.tiles[t][1]);
                    this.tileSlots[slot][0] = this.tiles[t][0];
                    this.tileSlots[slot][1] = this.tiles[t][1];
                }
            } catch (Exception e) {
                System.out.println("Damaged tile: 6144" + this.tiles[t][0] + "_" + this.tiles[t][1]);
            }
        }

    }

    /**
     * Starts a fetch for each cached item whose image is 35 by 34; each fetch runs on its own
     * thread, and an entry with a null image throws inside the try and is logged.
     */
    public final void loadItemImages() {
        for (int i = 0; i < this.itemCount; ++i) {
            try {
                if (this.itemImages[i].getHeight() == 34 && this.itemImages[i].getWidth() == 35) {
                    this.loadItemImage(i, "2048" + this.itemIds[i]);
                }
            } catch (Exception e) {
                System.out.println("Damaged image: " + this.itemIds[i]);
            }
        }

    }

    /**
     * True when any of the 15 slots holds this key, free slots included in the scan; passing -1,
     * -1 tests for a free slot.
     */
    private boolean hasTile(int xpos, int ypos) {
        boolean found = false;

        for(int i = 0; i < this.tileSlots.length; ++i) {
            if (this.tileSlots[i][0] == xpos && this.tileSlots[i][1] == ypos) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Scans slots 0 through tileSlotCount and returns the last one whose key matches, or -1. With
     * -1, -1 it finds a free slot: for example, with tileSlotCount 0 and slot 0 taken it returns
     * -1, and the caller moves tileSlotCount to 1 and uses slot 1.
     */
    private int findTileSlot(int xpos, int ypos) {
        int slot = -1;

        for (int i = 0; i < this.tileSlotCount + 1; ++i) {
            if (this.tileSlots[i][0] == xpos && this.tileSlots[i][1] == ypos) {
                slot = i;
            }
        }

        return slot;
    }

    /**
     * Resets ids and values to -1 so containsItem and indexOfItem stop matching the old entries,
     * and drops the images.
     */
    public final void clearItems() {
        for (int i = 0; i < this.itemCount; ++i) {
            this.itemImages[i] = null;
            this.itemIds[i] = -1;
            this.itemValues[i] = -1;
        }

        this.itemCount = 0;
    }

    /**
     * Takes the tile keys for the current view. It frees the slots of tiles no longer listed, then
     * gives each new tile a slot and starts its image fetch, then lays the tiles out as a grid to
     * find the ones on screen. The layout relies on array order: tiles sharing a y key form a row,
     * and a change of y key starts the next row.
     */
    public final void setTiles(int[][] array) {
        int rowY = -1;
        int column = -1;
        int row = 0;
        int visibleCount = 0;
        this.tiles = array;
        this.tileCount = 0;
        int length = this.tiles.length;

        // Free the slots whose tiles are no longer listed
        for (int slot = 0; slot < 15; ++slot) {
            int found = 0;

            for (int t = 0; t < length; ++t) {
                if (this.tileSlots[slot][0] == this.tiles[t][0] && this.tileSlots[slot][1] == this.tiles[t][1]) {
                    found = 1;
                }
            }

            if (found == 0) {
                this.tileSlots[slot][0] = -1;
                this.tileSlots[slot][1] = -1;
            }
        }

        // A tile already in a slot keeps its image and is not fetched again.
        for (int t = 0; t < length; ++t) {
            if (!this.hasTile(this.tiles[t][0], this.tiles[t][1])) {
                int slot;
                if ((slot = this.findTileSlot(-1, -1)) == -1) {
                    ++this.tileSlotCount;
                    slot = this.tileSlotCount;
                }

                this.loadTileImage(slot, "6144" + this.tiles[t][0] + "_" + this.tiles[t][1]);
                this.tileSlots[slot][0] = this.tiles[t][0];
                this.tileSlots[slot][1] = this.tiles[t][1];
            }

            ++this.tileCount;
        }

        int count = this.tiles.length;
        // Only six visible entries are kept; paint reads exactly these six.
        this.visibleTiles = new int[6][3];
        for (int i = 0; i < 6; ++i) {
            this.visibleTiles[i][0] = -1;
        }

        // Example with offsetX and offsetY 0: keys (3,7), (4,7), (3,8) give column 0 row 0 at 0,0,
        // then column 1 row 0 at 256,0, then column 0 row 1 at 0,256.
        for (int t = 0; t < count; ++t) {
            if (rowY == -1) {
                rowY = this.tiles[t][1];
            }

            try {
                if (rowY == this.tiles[t][1]) {
                    ++column;
                } else {
                    rowY = this.tiles[t][1];
                    column = 0;
                    ++row;
                }

                // A tile is visible when any part of its 256-pixel square overlaps the screen. A
                // seventh visible tile overruns the six entries, and the outer catch logs an error
                // line and skips it.
                int x = column * 256 - this.offsetX;
                int y = row * 256 + this.offsetY;
                if (x > -256 && x < this.getWidth() && y > -256 && y < this.getHeight()) {
                    try {
                        this.visibleTiles[visibleCount][0] = this.findTileSlot(this.tiles[t][0], this.tiles[t][1]);
                        this.visibleTiles[visibleCount][1] = x;
                        this.visibleTiles[visibleCount][2] = y;
                        ++visibleCount;
                    } catch (NullPointerException e) {
                        System.out.println("cant find tile....... NullPointerException" + this.tiles[t][0] + " : " + this.tiles[t][1] + " : " + visibleCount);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("----------------------------- ERROR --------------------------------");
            }
        }

    }

    /**
     * Stores the new objects and adds a cache entry for each unseen item id, then starts image
     * fetches and repaints.
     */
    public final void updateObjects(int[][] array) {
        this.objects = array;
        boolean added = false;
        // The cache is dropped before adding once more than 20 entries are held. New ids past the
        // 25 entries are not cached, and their objects show no image.
        if (this.itemCount > 20) {
            this.clearItems();
            this.itemCount = 0;
            added = true;
        }

        for (int i = 0; i < this.objects.length; ++i) {
            // Duplicate ids among the objects add only one entry, since containsItem sees the
            // entry added for an earlier row.
            if (!this.containsItem(this.objects[i][4]) && this.itemCount < this.itemIds.length) {
                this.needsRepaint = false;
                this.addItem(this.objects[i][4], this.objects[i][7]);
                added = true;
            }
        }

        // Fetches run only when the cache changed, so repeated calls with known ids start no new
        // loads.
        if (added) {
            this.loadItemImages();
        }

        // needsRepaint is set true here even when adding an item cleared it above, so every call
        // ends in a repaint request.
        this.needsRepaint = true;
        this.repaintIfNeeded();
    }

    /**
     * Example: "Pick one;12:Sword;15:Shield" sets message to "Pick one" and loads one option image
     * per later part from the key before its colon, 12 and 15 here. optionImages has room for
     * three option parts.
     */
    public final void showMessage(String text) {
        this.message = this.starter.split(text, ";")[0];
        this.messageLines = this.starter.split(text, ";");
        for (int line = 1; line != this.messageLines.length; line++) {
            String[] numNameArr = this.starter.split(this.messageLines[line], ":");
            this.optionImages[line - 1] = this.starter.getImage("1024" + numNameArr[0], this.placeholderImage);
        }

    }

    /**
     * Compares against exactly "True", case included; any other string, "true" as well, turns GPS
     * off.
     */
    public final void setGpsEnabled(String value) {
        if (value.equals("True")) {
            this.starter.speed = 45;
            this.starter.setAngle(1.0D);
            this.gpsEnabled = true;
        } else {
            this.gpsEnabled = false;
            this.starter.forcesendLongLat();
        }

    }

    public final void hideMenu() {
        this.menu.active = false;
    }

    /**
     * Use this instead of repaint so a request made during paint is held until paint finishes.
     */
    public final void requestRepaint() {
        this.needsRepaint = true;
        this.repaintIfNeeded();
    }

    /**
     * While paint runs the flag stays set, and paint calls this again at its end so the request is
     * not lost.
     */
    private void repaintIfNeeded() {
        if (!this.painting && this.needsRepaint) {
            this.needsRepaint = false;
            this.repaint();
        }

    }

    /**
     * Moves targetId to the nearest object below the current target. It first reads the current
     * target's x and y, then among other objects whose column 7 is 1 and whose x lies strictly
     * within targetRange of the current x, picks the one with the smallest y greater than the
     * current y. Example with the target at 100,50 and range 40: objects at 120,80 and 90,70
     * qualify and 90,70 wins; one at 200,60 is outside the band.
     */
    private void selectTargetBelow(int targetRange, int retryCount) {
        if (targetRange <= 300) {
            int currentX = 0;
            int currentY = 0;
            int currentId = 0;
            // Starting at 1000 means objects at y 1000 or more are never chosen.
            int bestY = 1000;
            int foundId = 0;

            int i;
            for (i = 0; i < this.objects.length; ++i) {
                // When targetId matches no object, the search starts from 0,0 with currentId 0.
                if (this.targetId == this.objects[i][3]) {
                    currentX = this.objects[i][5];
                    currentY = this.objects[i][6];
                    currentId = this.objects[i][3];
                }
            }

            for (i = 0; i < this.objects.length; ++i) {
                if (currentId != this.objects[i][3] && this.objects[i][7] == 1) {
                    int y = this.objects[i][6];
                    int x = this.objects[i][5];
                    if (currentX > x - targetRange && currentX < x + targetRange && y > currentY && y < bestY) {
                        bestY = y;
                        foundId = this.objects[i][3];
                        this.targetId = foundId;
                    }
                }
            }

            // When nothing qualified, the band widens by 40 and the search repeats; the range
            // check stops it after 280, so from 40 the tries are 40, 80 and so on up to 280, seven
            // in all.
            if (foundId == 0 && retryCount < 10) {
                this.selectTargetBelow(targetRange + 40, retryCount);
            }
        }

    }

    /**
     * Mirror of selectTargetBelow: the same band on x, but it picks the largest y still smaller
     * than the current y, starting from -1000 so objects at y -1000 or less are never chosen.
     */
    private void selectTargetAbove(int targetRange, int retryCount) {
        if (targetRange <= 300) {
            int currentX = 0;
            int currentY = 0;
            int currentId = 0;
            int bestY = -1000;
            int foundId = 0;

            int i;
            for (i = 0; i < this.objects.length; ++i) {
                if (this.targetId == this.objects[i][3]) {
                    currentX = this.objects[i][5];
                    currentY = this.objects[i][6];
                    currentId = this.objects[i][3];
                }
            }

            for (i = 0; i < this.objects.length; ++i) {
                if (currentId != this.objects[i][3] && this.objects[i][7] == 1) {
                    int y = this.objects[i][6];
                    int x = this.objects[i][5];
                    if (currentX > x - targetRange && currentX < x + targetRange && y < currentY && y > bestY) {
                        bestY = y;
                        foundId = this.objects[i][3];
                        this.targetId = foundId;
                    }
                }
            }

            if (foundId == 0 && retryCount < 10) {
                this.selectTargetAbove(targetRange + 40, retryCount);
            }
        }

    }

    /**
     * The same search turned sideways: the band of targetRange applies to y, and the winner is the
     * largest x below the current x. Example with the target at 100,50 and range 40: objects at
     * 60,60 and 80,20 both qualify and 80,20 wins.
     */
    private void selectTargetLeft(int targetRange, int retryCount) {
        if (targetRange <= 300) {
            int currentX = 0;
            int currentY = 0;
            int currentId = 0;
            int bestX = -1000;
            int foundId = 0;

            int i;
            for (i = 0; i < this.objects.length; ++i) {
                if (this.targetId == this.objects[i][3]) {
                    currentX = this.objects[i][5];
                    currentY = this.objects[i][6];
                    currentId = this.objects[i][3];
                }
            }

            for (i = 0; i < this.objects.length; ++i) {
                if (currentId != this.objects[i][3] && this.objects[i][7] == 1) {
                    int y = this.objects[i][6];
                    int x = this.objects[i][5];
                    if (currentY > y - targetRange && currentY < y + targetRange && x < currentX && x > bestX) {
                        bestX = x;
                        foundId = this.objects[i][3];
                        this.targetId = foundId;
                    }
                }
            }

            if (foundId == 0 && retryCount < 10) {
                this.selectTargetLeft(targetRange + 40, retryCount);
            }
        }

    }

    /**
     * Right-hand counterpart of selectTargetLeft: the smallest x above the current x within the y
     * band, starting from 1000.
     */
    private void selectTargetRight(int targetRange, int retryCount) {
        if (targetRange <= 300) {
            int currentX = 0;
            int currentY = 0;
            int currentId = 0;
            int bestX = 1000;
            int foundId = 0;

            int i;
            for (i = 0; i < this.objects.length; ++i) {
                if (this.targetId == this.objects[i][3]) {
                    currentX = this.objects[i][5];
                    currentY = this.objects[i][6];
                    currentId = this.objects[i][3];
                }
            }

            for (i = 0; i < this.objects.length; ++i) {
                if (currentId != this.objects[i][3] && this.objects[i][7] == 1) {
                    int y = this.objects[i][6];
                    int x = this.objects[i][5];
                    if (currentY > y - targetRange && currentY < y + targetRange && x > currentX && x < bestX) {
                        bestX = x;
                        foundId = this.objects[i][3];
                        this.targetId = foundId;
                    }
                }
            }

            if (foundId == 0 && retryCount < 10) {
                this.selectTargetRight(targetRange + 40, retryCount);
            }
        }

    }

    /**
     * Draws in layers: error text if game reports a dead link; otherwise the quit prompt or a
     * spinner alone; otherwise background, visible tiles, heading arrow, objects, hero, crosshair,
     * GPS icon, bars and finally one bottom element. Each early exit returns before the later
     * layers, so a pending request, for example, hides the map entirely.
     */
    public final void paint(Graphics screen) {
        this.painting = true;
        boolean targetVisible = false;
        screen.setFont(this.font);
        // Both dead-link cases draw their text and call restartClient on every paint while the
        // flag stays set.
        if (this.game.bluetoothDead) {
            screen.setColor(15993611);
            screen.drawString("No Bluetooth connection.", 5, 35, Graphics.TOP | Graphics.LEFT);
            screen.drawString("Please restart the game.", 5, 65, Graphics.TOP | Graphics.LEFT);
            this.starter.restartClient();
            this.painting = false;
        } else if (this.game.socketDead) {
            screen.setColor(15993611);
            screen.drawString("Socket is dead!", 5, 35, Graphics.TOP | Graphics.LEFT);
            screen.drawString("Please restart the game.", 5, 65, Graphics.TOP | Graphics.LEFT);
            this.painting = false;
            this.starter.restartClient();
        } else {
            // The quit prompt is a separate full view; while it shows, keyPressed treats LEFT_KEY
            // as yes and RIGHT_KEY as no.
            if (this.quitPrompt) {
                screen.drawImage(this.game.createFilledImage(this.getWidth() - 10, this.getHeight() - 30, 0xEE581010), 5, 5, Graphics.TOP | Graphics.LEFT);
                screen.setColor(255, 255, 255);
                screen.drawString("Quit game?", this.getWidth() / 2 - this.font.stringWidth("Quit game?") / 2, 50, Graphics.TOP | Graphics.LEFT);
                GameCanvas.drawStatusBar(screen, this.getHeight(), this.getWidth(), this.lineHeight);
                screen.setColor(0);
                screen.drawString("Yes", 5, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
                screen.drawString("No", this.getWidth() - this.font.stringWidth("No") - 4, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }

            if (this.game.requestPending) {
                this.game.drawSpinner(screen);
                this.painting = false;
                return;
            }

            if (this.game.ready) {
                this.game.showSkillScreen();
            }

            // The whole screen is filled with the background colour first, so parts no tile covers
            // show that colour.
            screen.setColor(this.backgroundColor);
            screen.fillRect(0, 0, this.getWidth(), this.getHeight());

            int i;
            for (i = 0; i < 6; ++i) {
                if (this.visibleTiles[i][0] != -1) {
                    try {
                        // The tile image may still be loading on its thread, so a null draw is
                        // caught and logged.
                        screen.drawImage(this.tileImages[this.visibleTiles[i][0]], this.visibleTiles[i][1], this.visibleTiles[i][2], Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                        System.out.println("tile not yet loaded....... NullPointerException tilesDataParsed[i][0]]: " + this.visibleTiles[i][0] + " : " + i);
                    }
                }
            }

            if (this.heading != -1) {
                this.drawHeading(screen, Math.toRadians(this.heading));
            }

            screen.setColor(15993611);
            // Objects are drawn only in mode 161; other modes show tiles and the hero without
            // objects or a target mark.
            if (this.mode == 161) {
                if (this.targetId == -1) {
                    try {
                        this.targetId = this.objects[0][3];
                    } catch (Exception e) {
                        System.out.print("Error: " + e.toString());
                    }
                }

                for (i = 0; i < this.objects.length; ++i) {
                    int x = this.objects[i][5];
                    int y = this.objects[i][6];
                    screen.setColor(15993611);
                    // These checks sit inside the object loop, so they run only when objects is
                    // non-empty; each flag is cleared after its first reload so the reload happens
                    // once per set flag.
                    if (this.game.hasOtherImage) {
                        this.loadItemImages();
                        this.game.hasOtherImage = false;
                    }

                    if (this.game.hasMapImage) {
                        this.loadTileImages();
                        this.game.hasMapImage = false;
                    }

                    int itemIndex = this.indexOfItem(this.objects[i][4]);
                    // The target mark is drawn before the item image, so the image covers it where
                    // they overlap.
                    if (this.targetId == this.objects[i][3]) {
                        // The x is shifted by half the width so the image is centred on the
                        // object's x.
                        screen.drawImage(this.markImage, x - this.markImage.getWidth() / 2, y + 2, Graphics.BOTTOM | Graphics.LEFT);
                        targetVisible = true;
                    }

                    if (itemIndex != -1) {
                        try {
                            // Item images hang from their bottom edge at the object's y, centred
                            // on its x; a null image still loading is caught.
                            screen.drawImage(this.itemImages[itemIndex], x - this.itemImages[itemIndex].getWidth() / 2, y, Graphics.BOTTOM | Graphics.LEFT);
                        } catch (NullPointerException e) {
                        }
                    }
                }

                // A target id that no longer appears is cleared here, and the next paint picks the
                // first object again.
                if (!targetVisible) {
                    this.targetId = -1;
                }
            }

            // The hero is centred horizontally with its bottom edge at the screen centre.
            screen.drawImage(this.heroImage, this.getWidth() / 2 - this.heroImage.getWidth() / 2, this.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
            if (this.crosshairMode == 1) {
                screen.drawImage(this.crossImage, this.cursorX - this.crossImage.getWidth() / 2, this.cursorY + this.crossImage.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (this.starter.getCoordSource() == 1) {
                if (this.starter.getGPSState() == 1) {
                    screen.drawImage(this.gotGpsImage, 1, 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    screen.drawImage(this.noGpsImage, 1, 1, Graphics.TOP | Graphics.LEFT);
                }
            }

            this.game.drawHpBar(screen, 0, this.getHeight());
            this.game.drawManaBar(screen, 0, this.getHeight());
            GameCanvas.drawStatusBar(screen, this.getHeight(), this.getWidth(), this.lineHeight);
            // A message takes the bottom area and closes the menu; otherwise the menu, the
            // place-object bar in crosshair mode, or the action bar shows.
            if (this.message.length() > 0) {
                this.menu.active = false;
                String[] wrapped = this.game.wrapText(this.message, this.getWidth() - 20, this.font);
                // The height is 24 pixels per messageLines entry, plus one font line per wrapped
                // line and one spare. Example: three entries, two wrapped lines and a 14-pixel
                // font give 72 plus 42, so 114 pixels, and top is the screen height minus 114, 10
                // and lineHeight.
                int boxHeight = this.messageLines.length * 24 + (wrapped.length + 1) * this.font.getHeight();
                int top = this.getHeight() - boxHeight - 10 - this.lineHeight;
                screen.drawImage(this.game.createFilledImage(this.getWidth(), boxHeight, 0xEE581010), 0, this.getHeight() - boxHeight - this.lineHeight - 5, Graphics.TOP | Graphics.LEFT);
                screen.setColor(16777215);

                int line;
                String[] parts;
                // Option k, counting from 1, is drawn 24 pixels lower than option k-1, with its
                // icon at x 10 and its label at x 39, 5 pixels lower than the icon.
                for (line = 1; line != this.messageLines.length; ++line) {
                    parts = this.starter.split(this.messageLines[line], ":");
                    screen.drawString(" * " + parts[1], 39, top + 24 * line - 5, Graphics.TOP | Graphics.LEFT);
                    // When game reports a new image, the option icons are fetched again here, and
                    // the flag is cleared below after all options.
                    if (this.game.hasOtherImage) {
                        this.optionImages[line - 1] = this.starter.getImage("1024" + parts[0], this.placeholderImage);
                    }

                    screen.drawImage(this.optionImages[line - 1], 10, top + 24 * line - 10, Graphics.TOP | Graphics.LEFT);
                }

                if (this.game.hasOtherImage) {
                    this.game.hasOtherImage = false;
                }

                // Wrapped body lines start below the option rows, one font height apart.
                for (line = 0; line != wrapped.length; ++line) {
                    screen.drawString(wrapped[line], 10, top + this.messageLines.length * 24 + (line + 1) * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                screen.drawString("Ok", this.getWidth() / 2, this.getHeight() - 4 - this.lineHeight, Graphics.TOP | Graphics.LEFT);
            } else if (this.menu.active) {
                this.menu.drawMenu(screen);
            } else if (this.crosshairMode == 1) {
                this.menu.drawPlaceObjectBar(screen);
            } else {
                this.menu.drawActionBar(screen);
            }

            screen.setColor(0);
            // Clearing painting before repaintIfNeeded lets a request made during this paint go
            // out now.
            this.painting = false;
            this.repaintIfNeeded();
        }
    }

    /**
     * Draws an arrow around the screen centre: a head triangle with its tip 30 pixels out and a
     * base 20 wide, then a shaft 10 wide and 20 long made of two triangles. Each point is rotated
     * by angle; with y pointing down the rotation turns clockwise, so heading 0 points up and 90
     * points right.
     */
    private void drawHeading(Graphics screen, double angle) {
        screen.setColor(69, 196, 18);
        int x1 = rotateX(0, -30, angle) + this.centerX;
        int y1 = rotateY(0, -30, angle) + this.centerY;
        int x2 = rotateX(10, 0, angle) + this.centerX;
        int y2 = rotateY(10, 0, angle) + this.centerY;
        int x3 = rotateX(-10, 0, angle) + this.centerX;
        int y3 = rotateY(-10, 0, angle) + this.centerY;
        screen.fillTriangle(x1, y1, x2, y2, x3, y3);
        screen.setColor(34, 76, 18);
        screen.drawLine(x1, y1, x2, y2);
        screen.drawLine(x2, y2, x3, y3);
        screen.drawLine(x1, y1, x3, y3);
        // The shaft's two triangles share a diagonal; only the four outer edges are outlined, so
        // the shaft reads as one rectangle.
        int x4 = rotateX(-5, 0, angle) + this.centerX;
        int y4 = rotateY(-5, 0, angle) + this.centerY;
        int x5 = rotateX(-5, 20, angle) + this.centerX;
        int y5 = rotateY(-5, 20, angle) + this.centerY;
        int x6 = rotateX(5, 20, angle) + this.centerX;
        int y6 = rotateY(5, 20, angle) + this.centerY;
        screen.setColor(69, 196, 18);
        screen.fillTriangle(x4, y4, x5, y5, x6, y6);
        screen.setColor(34, 76, 18);
        screen.drawLine(x4, y4, x5, y5);
        screen.drawLine(x5, y5, x6, y6);
        int x7 = rotateX(-5, 0, angle) + this.centerX;
        int y7 = rotateY(-5, 0, angle) + this.centerY;
        int x8 = rotateX(5, 20, angle) + this.centerX;
        int y8 = rotateY(5, 20, angle) + this.centerY;
        int x9 = rotateX(5, 0, angle) + this.centerX;
        int y9 = rotateY(5, 0, angle) + this.centerY;
        screen.setColor(69, 196, 18);
        screen.fillTriangle(x7, y7, x8, y8, x9, y9);
        screen.setColor(34, 76, 18);
        screen.drawLine(x8, y8, x9, y9);
        screen.drawLine(x7, y7, x9, y9);
    }

    /**
     * Standard 2D rotation; the cast truncates toward zero. Example: rotating 0,-30 by a quarter
     * turn gives x 30 and y 0.
     */
    private static int rotateX(int x, int y, double angle) {
        return (int)(x * Math.cos(angle) - y * Math.sin(angle));
    }

    /**
     * The y part of the rotation used by rotateX; both must get the same angle for a point.
     */
    private static int rotateY(int x, int y, double angle) {
        return (int)(x * Math.sin(angle) + y * Math.cos(angle));
    }

    /**
     * While the quit prompt shows, only LEFT_KEY and RIGHT_KEY act. Otherwise number keys 1 to 5
     * and 7 act directly, even while a message or the menu shows; other keys are handled only when
     * no message is open, and with a message only FIRE_KEY acts, closing it.
     */
    public final void keyPressed(int keyCode) {
        if (this.quitPrompt) {
            if (keyCode == this.starter.LEFT_KEY) {
                this.starter.destroyApp(true);
            } else if (keyCode == this.starter.RIGHT_KEY) {
                this.quitPrompt = false;
                this.repaint();
            }

        } else if (keyCode == Canvas.KEY_NUM1) {
            this.game.showInventoryScreen();
            this.starter.getInventory(1);
        } else if (keyCode == Canvas.KEY_NUM2) {
            this.starter.heal();
        } else if (keyCode == Canvas.KEY_NUM3) {
            this.starter.refillMana2();
        } else if (keyCode == Canvas.KEY_NUM4) {
            this.game.requestPending = true;
            this.game.showEquipmentScreen();
            this.starter.getEQ();
        } else if (keyCode == Canvas.KEY_NUM5) {
            this.starter.getStats();
        } else if (keyCode == Canvas.KEY_NUM7) {
            this.game.requestPending = true;
            this.starter.getDirectionObjects();
        } else if (this.message.length() <= 0) {
            // In crosshair mode LEFT_KEY sends the cursor position and RIGHT_KEY leaves the mode;
            // other keys fall through to the menu and joystick handling.
            if (this.crosshairMode == 1 && keyCode == this.starter.LEFT_KEY) {
                this.game.requestPending = true;
                this.starter.plantaseed(this.cursorX, this.cursorY);
            } else if (this.crosshairMode == 1 && keyCode == this.starter.RIGHT_KEY) {
                this.crosshairMode = -1;
                this.requestRepaint();
            } else {
                // With the menu closed, LEFT_KEY and RIGHT_KEY send the current targetId, which is
                // -1 when nothing is targeted.
                if (!this.menu.active) {
                    if (keyCode == this.starter.LEFT_KEY) {
                        this.game.requestPending = true;
                        this.starter.enterObject(this.targetId);
                        return;
                    }

                    if (keyCode == this.starter.RIGHT_KEY) {
                        this.game.requestPending = true;
                        this.starter.lookObject(this.targetId);
                        return;
                    }
                }

                if (this.menu.active) {
                    if (keyCode == this.starter.RIGHT_KEY) {
                        this.menu.active = false;
                        this.requestRepaint();
                    }

                    if (keyCode == this.starter.FIRE_KEY) {
                        if (this.menu.selectedIndex == 0) {
                            this.game.requestPending = true;
                            this.menu.active = false;
                            this.game.showInventoryScreen();
                            this.game.inventoryScreen.reset();
                            this.starter.getInventory(1);
                        }

                        if (this.menu.selectedIndex == 1) {
                            this.menu.active = false;
                            this.starter.heal();
                        }

                        if (this.menu.selectedIndex == 2) {
                            this.menu.active = false;
                            this.starter.refillMana();
                        }

                        if (this.menu.selectedIndex == 3) {
                            this.game.requestPending = true;
                            this.menu.active = false;
                            this.game.showEquipmentScreen();
                            this.starter.getEQ();
                        }

                        if (this.menu.selectedIndex == 4) {
                            this.game.requestPending = true;
                            this.starter.getStats();
                        }

                        if (this.menu.selectedIndex == 5) {
                            // When item 5's text is "Cancel direction", choosing it clears the
                            // arrow, calls cancelDirection and passes both labels to replaceItem;
                            // otherwise directions are requested.
                            if (this.menu.getItem(5) == "Cancel direction") {
                                this.heading = -1;
                                this.menu.active = false;
                                this.starter.cancelDirection();
                                this.menu.replaceItem("Cancel direction", "(7)Get Directions");
                                this.requestRepaint();
                            } else {
                                this.game.requestPending = true;
                                this.starter.getDirectionObjects();
                            }
                        }

                        if (this.menu.selectedIndex == 6) {
                            this.quitPrompt = true;
                            this.repaint();
                        }
                    }

                    if (keyCode == this.starter.JOY_UP) {
                        this.menu.moveSelection(0);
                        this.requestRepaint();
                    }

                    if (keyCode == this.starter.JOY_DOWN) {
                        this.menu.moveSelection(1);
                        this.requestRepaint();
                    }

                    // The key is spent on the menu. Overwriting it stops the block below, which
                    // also runs when RIGHT_KEY or FIRE_KEY has just closed the menu, from acting
                    // on the same key, for example by reopening the menu on FIRE.
                    keyCode = -99999;
                }

                if (!this.menu.active) {
                    if (keyCode == this.starter.FIRE_KEY) {
                        this.menu.active = true;
                        this.requestRepaint();
                    }

                    // Without the crosshair the joystick moves the target, each direction starting
                    // its search with a 40-pixel band.
                    if (this.crosshairMode == -1) {
                        if (keyCode == this.starter.JOY_UP) {
                            this.selectTargetAbove(40, 0);
                            this.requestRepaint();
                        }

                        if (keyCode == this.starter.JOY_DOWN) {
                            this.selectTargetBelow(40, 0);
                            this.requestRepaint();
                        }

                        if (keyCode == this.starter.JOY_RIGHT) {
                            this.selectTargetRight(40, 0);
                            this.requestRepaint();
                        }

                        if (keyCode == this.starter.JOY_LEFT) {
                            this.selectTargetLeft(40, 0);
                            this.requestRepaint();
                        }
                    }

                    // With the crosshair the joystick moves the cursor 10 pixels per press
                    // instead.
                    if (this.crosshairMode == 1) {
                        if (keyCode == this.starter.JOY_UP) {
                            this.cursorY -= 10;
                            this.requestRepaint();
                        }

                        if (keyCode == this.starter.JOY_DOWN) {
                            this.cursorY += 10;
                            this.requestRepaint();
                        }

                        if (keyCode == this.starter.JOY_RIGHT) {
                            this.cursorX += 10;
                            this.requestRepaint();
                        }

                        if (keyCode == this.starter.JOY_LEFT) {
                            this.cursorX -= 10;
                            this.requestRepaint();
                        }
                    }

                }
            }
        } else if (keyCode == this.starter.FIRE_KEY) {
            this.message = "";
            this.requestRepaint();
        }
    }

    /**
     * Starts a thread per call that stores the fetched image into the slot when done, passing
     * placeholderImage as the second argument to getImage. Until then the slot keeps its previous
     * image, or null.
     */
    private void loadTileImage(final int slot, final String name) {
        (new Thread() {
            public final void run() {
                MapScreen.this.tileImages[slot] = MapScreen.this.starter.getImage(name, MapScreen.this.placeholderImage);
            }
        }).start();
    }

    /**
     * Same thread-per-call fetch as loadTileImage; loadTileImages uses it for slots whose tile is
     * already keyed.
     */
    private void reloadTileImage(final int slot, final String name) {
        (new Thread() {
            public final void run() {
                MapScreen.this.tileImages[slot] = MapScreen.this.starter.getImage(name, MapScreen.this.placeholderImage);
            }
        }).start();
    }

    /**
     * Thread-per-call fetch into itemImages at index; as with tiles, paint may run before the
     * image is stored.
     */
    private void loadItemImage(final int index, final String name) {
        (new Thread() {
            public final void run() {
                MapScreen.this.itemImages[index] = MapScreen.this.starter.getImage(name, MapScreen.this.placeholderImage);
            }
        }).start();
    }
}
