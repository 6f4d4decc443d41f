/*
 * Turns each incoming byte message into screen changes for the game. handleMessage reads a
 * four-byte type and hands the payload to one of the sub-screens it builds in the constructor
 * (map, battle, inventory, NPC, equipment, shop, world map, skills, directions), switching the
 * current Display where the type calls for it. Entity lists arrive as 12-byte records.
 * loadEntities replaces the table and updateEntities shifts and extends it; both finish in
 * refreshEntities, which turns 0..100 positions into pixels and passes the table to the map
 * screen. A timer task raises hp and mana in the background, and drawHpBar and drawManaBar draw
 * those values for other screens. The canvas itself paints a help text with a spinner, and its
 * parsing loops share the index field and the static scratch buffers.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

public final class GameCanvas extends Canvas implements CommandListener
{
    /**
     * The MIDlet handed to every Display.getDisplay call here, and the target of the location
     * sends, image requests, text splitting and angle lookups.
     */
    private Starter starter;
    public Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );

    /**
     * Works only because font is declared above it: instance initializers run in source order. It
     * serves as the row height in paint and in the bar methods.
     */
    public int lineHeight= font.getHeight();

    /**
     * Captured once in the constructor after full-screen mode is set; the drawing methods call
     * getWidth and getHeight again instead of reading these.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Set to true when message type 18 or 225 arrives.
     */
    public boolean ready = false;


    /**
     * Runs regenTask on the timer's own thread, so hp and mana are written both there and by
     * message type 60 in handleMessage.
     */
    public Timer timer = new Timer();
    // Regenerates hp every sixth tick and mana every tick
    public TimerTask regenTask = new TimerTask() {
        // Trace: the runs with ticks 1 to 5 only add mana. The run with ticks 6 adds hp and resets
        // ticks to 1, which then becomes 2. After that, hp is added on every fifth run, that is
        // every 10 seconds at the 2000 ms period.
        public int ticks = 1;
        public final void run()
        {
            // While hp is full, ticks keeps growing, so the first run after hp drops below maxHp
            // adds hp at once. The Math.min caps, for example hp 49 with regen 1 and max 49.5,
            // stop at the maximum.
            if (hp<maxHp && ticks > 5) {
                hp = Math.min(hp + hpRegen, maxHp);
                ticks = 1;
            }
            if (mana<maxMana) {
                mana = Math.min(mana + manaRegen, maxMana);
            }
            ticks++;
        }
    };
    /**
     * Guards handleMessage: a call that arrives while this is false returns at once, and its
     * message is dropped rather than queued.
     */
    public boolean processing = true;
    public boolean requestPending = false;
    /**
     * Advanced by each drawSpinner call and kept in the range 1 to 8 when drawn.
     */
    private int spinnerFrame = 0;
    /**
     * One counter shared by the loops in handleMessage, updateEntity, refreshEntities and
     * createFilledImage; each loop sets it at its start.
     */
    private int index = 1;
    // Stays -1, which no angle reads, so refreshEntities computes the screen positions on every
    // call: new and shifted entities need them as much as a new angle does.
    private int lastAngle = -1;
    /**
     * Decides whether an entity list (type 161) is accepted while the map screen is not shown. The
     * show methods and message types 9, 11, 30 and 91 change it.
     */
    private boolean onMainScreen = true;

    
    /**
     * Amounts added per regenerating timer run, hp on its slower cycle and mana on every run.
     */
    public double hpRegen = 1;
    public double manaRegen = 1;

    /**
     * Doubles, so fractional regen amounts can add up. Message type 60 overwrites both with whole
     * numbers.
     */
    public double hp = 50;
    public double mana = 50;

    /**
     * Zero until set from outside; while zero, the hp < maxHp and mana < maxMana tests fail, so
     * regen adds nothing.
     */
    public int maxHp = 0;
    public int maxMana = 0;

    /**
     * Set when an entity list of type 161 has been loaded.
     */
    public boolean dataLoaded = false;
    public boolean bluetoothDead = false;
    public boolean socketDead = false;

    /**
     * Set by image messages (type 153): ids starting with "6144" set hasMapImage, any other id
     * sets hasOtherImage.
     */
    public boolean hasOtherImage = false;
    public boolean hasMapImage = false;
    /**
     * Loaded from a resource in the constructor; it stays null if that load throws.
     */
    public Image noImage;
    public Image spinnerBackground;


    /**
     * Four-byte buffer reused for every readInt in handleMessage, so each field's bytes are copied
     * in just before their readInt.
     */
    public byte[] intBytes;
    /**
     * Totals only the lengths of shift-and-add messages (type 177).
     */
    public int bytesReceived = 0;
    /**
     * Static loop bounds and counters of loadEntities and updateEntities, shared across all
     * instances.
     */
    public static int entityCount=0;
    public static int entityIndex;

    public MapScreen mapScreen;
    public InventoryCanvas inventoryScreen;
    public BattleCanvas battleScreen;
    public NpcCanvas npcScreen;
    public EquipmentCanvas equipmentScreen;
    public ShopCanvas shopScreen;
    public MapCanvas worldMapScreen;
    public SkillCanvas skillScreen;
    public DirectionsCanvas directionsScreen;

    /**
     * Static four-byte buffers for the id and hp fields of entity records.
     */
    public static byte [] scratchBytes = new byte[4];
    public static byte [] scratchBytes2 = new byte[4];
    /**
     * One row per entity, 12 ints: [0] and [1] are the 0..100 position, [3] is the id (0 marks a
     * row for removal), [4] is hp, [5] and [6] are the pixel position set by refreshEntities, and
     * [2] and [7] are copied bytes from the record.
     */
    public int[][] entities;
    /**
     * Staging table built by updateEntities before it is copied into entities.
     */
    public int[][] tempEntities;

    /**
     * Last pixel position computed by refreshEntities.
     */
    public static int screenX = 0;
    public static int screenY = 0;
    public static int totalEntities = 0;
    /**
     * Static, and reset to "" at the start of every handled message.
     */
    public static String statusText;        
    public int messageType;
    /**
     * Route points as [n][2] ints read by readRoute and passed on to mapScreen.setTiles.
     */
    public int[][] routePoints;

    public GameCanvas(Starter starter)
    {
        super();
        // Called before the size is read, so screenWidth and screenHeight reflect the full-screen
        // area.
        setFullScreenMode( true);
        this.starter = starter;

        this.screenHeight = getHeight();
        this.screenWidth = getWidth();

        // Each sub-screen receives this canvas so it can call back into the show methods and the
        // bar drawing.
        battleScreen = new BattleCanvas( this.starter, this );
        inventoryScreen = new InventoryCanvas( this.starter, this );
        mapScreen = new MapScreen( this.starter, this );
        npcScreen = new NpcCanvas( this.starter, this );
        equipmentScreen = new EquipmentCanvas( this.starter, this );
        shopScreen = new ShopCanvas( this.starter, this );
        worldMapScreen = new MapCanvas( this. starter, this );
        skillScreen = new SkillCanvas( this.starter, this );
        directionsScreen = new DirectionsCanvas( this.starter,this );
        

        // An empty table, so entities.length is 0 and the loops do nothing until the first entity
        // list arrives.
        this.entities = new int[0][0];
        intBytes = new byte[4];

        // Both images share one try block: if the resource load throws, the spinner background is
        // never created either.
        try
        {
            noImage = Image.createImage( "/res/noimage.png" );
            // 42 by 42 matches the inside of the 43-pixel spinner frame drawn in drawSpinner.
            spinnerBackground = createFilledImage( 42, 42, 0x44000000);
        }
        catch ( IOException exception )
        {
        }
        // The first regen run happens at once, and later runs follow every 2000 ms.
        timer.schedule( regenTask, 0, 2000 );
    }

    /**
     * Each recognised type triggers its own independent if block, so a type matches one block. The
     * image block at the end is gated on statusText instead. Payload bytes start at index 4.
     */
    public final void handleMessage(byte[] message)
    {
        if (processing)
        {
            // Cleared first, so a call that overlaps this one is dropped by the test above.
            processing = false;
            // A message that is too short or does not parse throws; processing is set back to
            // true all the same.
            try
            {
                // The first four bytes hold the message type
                intBytes[0] = message[0];
                intBytes[1] = message[1];
                intBytes[2] = message[2];
                intBytes[3] = message[3];
                // Kept in a field, which type 161 later copies into mapScreen.mode.
                messageType = NmeaUtil.readInt( intBytes, 0 );
                statusText = "";
                // Any message other than an entity list clears a pending request.
                if (messageType!= 161)
                    requestPending = false;

                // Type 9 starts a battle: it clears the dead and no-items flags, switches to the
                // battle screen, then lets it parse the whole message.
                if (messageType == 9) {
                    inventoryScreen.noItems = false;
                    battleScreen.dead = false;
                    onMainScreen = false;
                    Display.getDisplay( this.starter ).setCurrent( battleScreen );
                    battleScreen.setStats( message );
                    battleScreen.requestRepaint();
                }

                // Type 11 returns to the map and sends the location right away.
                if (messageType == 11) {
                    onMainScreen = true;
                    Display.getDisplay( this.starter ).setCurrent( mapScreen );
                    mapScreen.requestRepaint();
                    starter.forcesendLongLat();
                }


                if (messageType == 13) {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    itemData.toString();
                }


                if (messageType == 14) {
                    // Type 14: every payload byte is cast to one char, so only single-byte (ASCII)
                    // text comes through unchanged, and a negative byte becomes a char above
                    // 0xFF00.
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    battleScreen.setMonsterId( itemData.toString() );
                }

                // Type 15: experience is the int at bytes 4..7. newLevel is blanked so the battle
                // screen shows only the experience gain.
                if (messageType == 15) {
                    inventoryScreen.setMenu(2);
                    battleScreen.newLevel = "";
                    intBytes[0] = message[4];
                    intBytes[1] = message[5];
                    intBytes[2] = message[6];
                    intBytes[3] = message[7];
                    int exp = NmeaUtil.readInt( intBytes, 0 );
                    battleScreen.expGained = String.valueOf( exp);
                    battleScreen.requestRepaint();
                }

                // Type 18: experience at bytes 4..7 and the new level at bytes 8..11, each copied
                // into intBytes just before its read.
                if (messageType == 18) {
                    inventoryScreen.setMenu(2);
                    intBytes[0] = message[4];
                    intBytes[1] = message[5];
                    intBytes[2] = message[6];
                    intBytes[3] = message[7];
                    int exp = NmeaUtil.readInt( intBytes, 0 );
                    battleScreen.expGained = String.valueOf( exp);

                    intBytes[0] = message[8];
                    intBytes[1] = message[9];
                    intBytes[2] = message[10];
                    intBytes[3] = message[11];
                    int level = NmeaUtil.readInt( intBytes, 0 );
                    battleScreen.newLevel = String.valueOf( level);

                    battleScreen.requestRepaint();
                    ready = true;
                }
                // Type 16 sets menu 2 and the item data before showing the inventory, so its first
                // repaint already has the data.
                if (messageType == 16) {
                    inventoryScreen.setMenu( 2);
                    inventoryScreen.noItems = false;
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    inventoryScreen.setItemData( itemData.toString());
                    Display.getDisplay( this.starter ).setCurrent( inventoryScreen );
                    inventoryScreen.requestRepaint();
                }

                // Type 17 empties the inventory without switching screens.
                if (messageType == 17) {
                    inventoryScreen.clearLists();
                    inventoryScreen.noItems = true;
                }
                // Type 19 carries "id:hp" as text. For example, "42:17" sets hp to 17 in every row
                // whose id is 42. Text that is not numeric throws NumberFormatException out of
                // this method.
                if (messageType == 19)
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    String [] id = starter.split(itemData.toString(), ":");
                    updateEntity(Integer.parseInt(id[0]),Integer.parseInt(id[1]));
                }
                if (messageType == 20)
                {
                    battleScreen.dead = true;
                }

                if (messageType == 29)
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    equipmentScreen.loadSlots(itemData.toString());
                }
                // Type 30 loads inventory data under menu 1 and leaves the main screen, but does
                // not change the displayed screen.
                if (messageType == 30)
                {
                    onMainScreen = false;
                    inventoryScreen.setMenu( 1);
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }

                    inventoryScreen.setItemData( itemData.toString() );
                }
                if (messageType ==31)
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    mapScreen.showMessage( itemData.toString() );
                }
                // Type 60: hp is the int at bytes 4..7 and mana at bytes 8..11; the maxima are
                // left unchanged.
                if (messageType ==60)
                {
                
                    intBytes[0] = message[4];
                    intBytes[1] = message[5];
                    intBytes[2] = message[6];
                    intBytes[3] = message[7];
                    this.hp = NmeaUtil.readInt( intBytes, 0 );

                    intBytes[0] = message[8];
                    intBytes[1] = message[9];
                    intBytes[2] = message[10];
                    intBytes[3] = message[11];

                    this.mana = NmeaUtil.readInt( intBytes, 0 );

                }
                // An entity list is accepted only while the map is shown or onMainScreen is true;
                // otherwise it is dropped unread.
                if ((mapScreen.isShown() || onMainScreen) && messageType==161)
                {

                    dataLoaded = true;
                    this.loadEntities(message);
                    Display.getDisplay( this.starter ).setCurrent( mapScreen );
                    mapScreen.requestRepaint();
                    mapScreen.mode = messageType;
                }
                if (messageType == 177) {  // Shift entities and add new ones
                    updateEntities( message );
                }
                if (messageType==1)  // Toast
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    // The toast goes to each of the four screens that is currently shown; if none
                    // of them is shown it is dropped.
                    if (mapScreen.isShown()) {
                        mapScreen.showMessage( itemData.toString() );
                        mapScreen.requestRepaint();
                    }
                    if (inventoryScreen.isShown()) {
                        inventoryScreen.setMessage( itemData.toString() );
                        inventoryScreen.requestRepaint();
                    }
                    if (shopScreen.isShown()) {
                        shopScreen.setMessage( itemData.toString() );
                        shopScreen.repaint();
                    }
                    if (skillScreen.isShown()) {
                        skillScreen.showMessage( itemData.toString() );
                        skillScreen.refresh();
                    }
                }
                // Type 90 switches to the NPC screen before it parses the node from the whole
                // message.
                if (messageType == 90) {
                    Display.getDisplay( this.starter ).setCurrent( npcScreen );
                    npcScreen.loadNode( message );
                }

                // Type 92 resets the NPC image and goes back to the map.
                if (messageType ==92) {
                    npcScreen.resetImage();
                    Display.getDisplay( this.starter ).setCurrent( mapScreen );
                }

                // Type 162 asks the starter to send the current location.
                if (messageType == 162) {

                    this.starter.dosendLongLat();
                }
                if (messageType== 165) {  // Background
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    mapScreen.setBackgroundColor( itemData.toString() );
                }
                if (messageType==181) {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    itemData.toString();
                }
                // Types 193 and 194 differ only in the shop mode, 1 or 2, which is set before the
                // items are loaded.
                if (messageType ==193) {  // showShop
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    shopScreen.mode = 1;
                    Display.getDisplay( this.starter ).setCurrent( shopScreen);
                    shopScreen.loadItems( itemData.toString() );
                    shopScreen.repaint();
                }
                if (messageType ==194) {  // showBuy
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    shopScreen.mode = 2;
                    Display.getDisplay( this.starter ).setCurrent( shopScreen);
                    shopScreen.loadItems( itemData.toString() );
                    shopScreen.repaint();
                }

                // Types 195 and 196 pass the item text so the shop can lower or raise its owned
                // count.
                if (messageType ==195) {  // reduceOwned
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    shopScreen.decrementOwned( itemData.toString());
                }

                if (messageType ==196) {  // increaseOwned
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    shopScreen.incrementOwned( itemData.toString());
                                
                }
                // Type 208 clears the inventory lists, puts the map in crosshair mode 1 and hides
                // its menu.
                if (messageType ==208)
                {
                    inventoryScreen.clearLists();
                    mapScreen.crosshairMode = 1;
                    Display.getDisplay( this.starter ).setCurrent( mapScreen );
                    mapScreen.hideMenu();
                }
                // Type 209 ends crosshair mode (-1) and shows the payload text on the map.
                if (messageType==209)
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    mapScreen.crosshairMode = -1;
                    mapScreen.showMessage( itemData.toString());
                    mapScreen.requestRepaint();
                }
                if (messageType ==243)
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    mapScreen.setGpsEnabled( itemData.toString() );
                }
            
                if (messageType== 224)  // route
                {
                    readRoute(message);
                }
                if (messageType ==225)
                    ready=true;

                // Type 226 passes the whole message, type bytes included, to the skill screen.
                if (messageType ==226)
                {
                    skillScreen.updateStats( message );
                }
                // The directions are set before the screen is shown, so it opens with the new
                // text.
                if (messageType ==232) // showDirectionsView
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    directionsScreen.setDirections( itemData.toString() );
                    showDirectionsScreen();
                }


                // Type 233: the payload is a decimal heading; text that is not numeric throws
                // NumberFormatException.
                if (messageType ==233)
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                        itemData.append( (char)message[index] );
                    }
                    mapScreen.heading = Integer.parseInt( itemData.toString());
                }
                // Type 244 shows the world map, then hands it the marker text.
                if (messageType ==244) // markItems
                {
                    StringBuffer itemData = new StringBuffer();
                    for (index = 4; index < message.length; index++) {
                      itemData.append( (char)message[index] );
                    }
                    Display.getDisplay( this.starter ).setCurrent( worldMapScreen);
                    worldMapScreen.setMarkers(itemData.toString());
                }

                // statusText was set to "" above, and indexOf on an empty string returns -1, so
                // this block is entered unless something called during this message set the text
                // to start with "60" or "01".
                if (statusText.indexOf( "60" )!=0 && statusText.indexOf( "01" ) !=0) {
                    // Type 153 first asks the starter for the next image, then parses this one.
                    if (messageType==153) { // Image data
                        starter.doRequestImage = true;
                        starter.requestImage();
                        StringBuffer itemData = new StringBuffer();
                        int imageSize = 0;
                        intBytes[0] = message[4];
                        intBytes[1] = message[5];
                        intBytes[2] = message[6];
                        intBytes[3] = message[7];
                        // The int at bytes 4..7 is the length of the id text. For example, 8 puts
                        // the id at bytes 8..15 and the Base64 data from byte 16 to the end.
                        imageSize = NmeaUtil.readInt( intBytes, 0 );
                        // The image id follows the length, the Base64 data follows the id
                        for (index = 8; index < (8 + imageSize); index++) {
                            itemData.append( (char)message[index] );
                        }
                        String imageId = itemData.toString();
                        StringBuffer imageData = new StringBuffer();
                        for (index = (8 + imageSize); index < message.length; index++) {
                            imageData.append( (char)message[index] );
                        }

                        String sub = null;
                        try
                        {
                            // The image is saved before the prefix check. An id shorter than four
                            // chars makes substring throw after saving.
                            byte[] im = Base64Decoder.decode( imageData.toString() );
                            starter.saveByteImage( imageId, im );

                            sub = imageId.substring( 0, 4 );

                            if (sub.indexOf( "6144" )==0)
                                this.hasMapImage = true;
                            else
                                this.hasOtherImage = true;

                        }
                        catch (Exception e)
                        {
                            // Any failure in decoding, saving or reading the prefix leads to a new
                            // request for the same id.
                            starter.requestAnImage( imageId );
                        }
                    }
                    else {
                        // For other types, a status starting with "91" returns to the main screen
                        // and sends the location.
                        if (statusText.indexOf( "91" ) == 0) {
                            onMainScreen = true;
                            starter.dosendLongLat();
                        }
                    }
                }
            }
            finally
            {
                // Runs even when parsing throws, so one bad message does not block every later
                // one.
                processing = true;
            }
        }
    } 

    /**
     * Checks every row, so duplicate ids all get the new hp; the pixel positions are recomputed
     * afterwards.
     */
    private void updateEntity(int id,int hp)
    {
        for (index=0;index<entities.length;index++)
        {
            if (entities[index][3]==id)
                entities[index][4] = hp;
        }
        refreshEntities();
    }

    /**
     * Layout: bytes 4 and 5 are the x and y shift plus 100, and each 12-byte record from byte 6
     * holds x, y, a byte for slot 2, an int id, an int hp and a byte for slot 7.
     */
    private void updateEntities(byte[] bytes)
    {
        // Running total used only for bookkeeping here.
        bytesReceived += bytes.length;

        // For a message with n records the length is 6 + 12n. For example, n = 2 gives length 30,
        // and (30 - 2) / 12 = 2.
        int newEntities = ((bytes.length - 2) / 12);
        int x, y;
        int deadEntities=0;
        int copied = 0;
        int x1,y2;
        // Signed bytes minus 100 give shifts from -228 to +27. For example, byte 103 moves every
        // entity by +3 and byte 97 by -3.
        y2 = (bytes[5]-100);
        x1 = (bytes[4]-100);
        // Shift the known entities and drop those that left the 0..100 area
        for (int x2=0; x2<entities.length;x2++) {
            x = (entities[x2][0] + x1);
            entities[x2][0] = x;
            y = (entities[x2][1] + y2);
            entities[x2][1] = y;
            // Positions outside 0..100 inclusive count as gone; their id is zeroed so the copy
            // below skips them.
            if (x > 100 || x < 0 || y > 100 || y < 0) {
                deadEntities++;
                entities[x2][3] = 0;
            }
        }
        // New records are written after the survivors. For example, 5 rows with 2 gone leave
        // survivors at 0..2, so new rows start at 3.
        int insertAt = entities.length - deadEntities;

        // Survivors plus new records. With the example above and 3 new records, that is 5 + 3 - 2
        // = 6 rows.
        tempEntities = new int[(this.entities.length + newEntities) - deadEntities][12];
        for (int x2=0; x2<entities.length;x2++) {
            // Keeps only rows with a positive id, the same rows the counting loop above left
            // alone.
            if (entities[x2][3]>0)
            {
                for (int xx = 0; xx < 12; xx++) {
                    tempEntities[copied][xx] = entities[x2][xx];
                }
                copied++;
            }
        }



        entityCount = ((bytes.length - 2) / 12);
        for (entityIndex = 0; entityIndex < entityCount; entityIndex++) {
            
            // Record k starts at byte 6 + 12k: offsets +0 to +2 are single bytes, +3..+6 is the id
            // and +7..+10 is hp, read through the scratch buffers, and +11 is the slot 7 byte.
            tempEntities[insertAt][0] = bytes[((entityIndex)*12)+6];
            tempEntities[insertAt][1] = bytes[((entityIndex)*12)+7];
            tempEntities[insertAt][2] = bytes[((entityIndex)*12)+8];
            scratchBytes[0] = bytes[((entityIndex)*12)+9];
            scratchBytes[1] = bytes[((entityIndex)*12)+10];
            scratchBytes[2] = bytes[((entityIndex)*12)+11];
            scratchBytes[3] = bytes[((entityIndex)*12)+12];
            tempEntities[insertAt][3] = NmeaUtil.readInt( scratchBytes, 0 );
            scratchBytes2[0] = bytes[((entityIndex)*12)+13];
            scratchBytes2[1] = bytes[((entityIndex)*12)+14];
            scratchBytes2[2] = bytes[((entityIndex)*12)+15];
            scratchBytes2[3] = bytes[((entityIndex)*12)+16];
            tempEntities[insertAt][4] = NmeaUtil.readInt( scratchBytes2, 0 );
            tempEntities[insertAt][7] = bytes[((entityIndex)*12)+17];
            insertAt++;
        }
        // Copied row by row into a new array; tempEntities keeps its own rows.
        entities = new int[tempEntities.length][12];
        for (int x2=0; x2<tempEntities.length;x2++) {
           for (int xx = 0; xx<12;xx++) {
               entities[x2][xx] = tempEntities[x2][xx];
           }
        }
        refreshEntities();

	}

    /**
     * Layout: map offset X at bytes 4..7, offset Y at bytes 8..11, then 8-byte points (x int, y
     * int) from byte 12.
     */
    private void readRoute(byte [] bytes)
    {
        byte [] temp = new byte[4];
        // For n points the length is 12 + 8n. For example, n = 2 gives length 28, and (28 - 6) / 8
        // = 2.
        int points = (bytes.length - 6)/8;
        this.routePoints = new int[points][2];
        for (int i=0;i<points;i++)
        {
            temp[0] = bytes[12+(i*8)];
            temp[1] = bytes[13+(i*8)];
            temp[2] = bytes[14+(i*8)];
            temp[3] = bytes[15+(i*8)];
            int num = NmeaUtil.readInt( temp, 0 );
            temp[0] = bytes[16+(i*8)];
            temp[1] = bytes[17+(i*8)];
            temp[2] = bytes[18+(i*8)];
            temp[3] = bytes[19+(i*8)];
            int num1 = NmeaUtil.readInt( temp, 0 );
            this.routePoints[i][0] = num;
            this.routePoints[i][1] = num1;
        }
        temp[0] = bytes[4];
        temp[1] = bytes[5];
        temp[2] = bytes[6];
        temp[3] = bytes[7];
        this.mapScreen.offsetX = NmeaUtil.readInt( temp, 0 );
        temp[0] = bytes[8];
        temp[1] = bytes[9];
        temp[2] = bytes[10];
        temp[3] = bytes[11];
        this.mapScreen.offsetY = NmeaUtil.readInt( temp, 0 );
        // The points are parsed and the offsets stored before setTiles receives them.
        mapScreen.setTiles(routePoints);
 
    }
    /**
     * Replaces the whole table from 12-byte records starting at byte 4, with the same field order
     * as updateEntities, and reuses the array when the count is unchanged.
     */
    private void loadEntities(byte[] bytes)
    {
        if (this.entities.length != (bytes.length /12))
        {
            this.entities = new int[(bytes.length / 12)][12];
        }
        // For n records the length is 4 + 12n. For example, n = 3 gives length 40, and 40 / 12 =
        // 3, because the 4 header bytes are dropped by the division.
        entityCount = (bytes.length / 12);
        for (entityIndex = 0; entityIndex < entityCount; entityIndex++) {
            entities[entityIndex][0] = bytes[(( entityIndex )*12) + 4];
            entities[entityIndex][1] = bytes[(( entityIndex )*12) + 5];
            entities[entityIndex][2] = bytes[(( entityIndex )*12) + 6 ];
            scratchBytes[0] = bytes[(( entityIndex )*12) + 7 ];
            scratchBytes[1] = bytes[(( entityIndex )*12) + 8 ];
            scratchBytes[2] = bytes[(( entityIndex )*12) + 9 ];
            scratchBytes[3] = bytes[(( entityIndex )*12) + 10 ];
            entities[entityIndex][3] = NmeaUtil.readInt( scratchBytes, 0 );
            scratchBytes2[0] = bytes[(( entityIndex )*12) + 11 ];
            scratchBytes2[1] = bytes[(( entityIndex )*12) + 12 ];
            scratchBytes2[2] = bytes[(( entityIndex )*12) + 13 ];
            scratchBytes2[3] = bytes[(( entityIndex )*12) + 14 ];
            entities[entityIndex][4] = NmeaUtil.readInt( scratchBytes2, 0 );
            entities[entityIndex][7] = bytes[(( entityIndex )*12) + 15 ];
        }
        refreshEntities();
    }

    /**
     * Fills the pixel slots 5 and 6 of every row, then always passes the table to the map screen.
     */
    public final void refreshEntities()
  
    {

        // lastAngle stays -1, so the screen positions in slots 5 and 6 are recomputed every time.
        if (lastAngle != starter.getAngle() )
        {
            try
            {
                // The table length is read once, so rows replaced in the middle of the loop are
                // not rescanned.
                totalEntities = entities.length;
                // Convert the 0..100 positions to screen coordinates
                for (index=0;index<totalEntities;index++)
                {
                    // The divide is done in double before scaling. For example, x = 50 on a
                    // 240-pixel-wide screen gives 50 / 100 * 240 = 120.
                    screenX = (int) ((double) entities[index][0] / 100 * getWidth());
                    screenY = (int) ((double) entities[index][1] / 100 * getHeight());
                    entities[index][5] = screenX;
                    entities[index][6]= screenY;
                }


            }
            catch (java.lang.ArrayIndexOutOfBoundsException exc)
            {
            }

            
            
        }
        // Runs even if the conversion above stopped early on an out-of-range index.
        mapScreen.updateObjects( entities );
    }


    
    /**
     * Draws the hp bar in the left half of the screen. Slot 0 places it three rows above base, any
     * other slot puts it on the second row.
     */
    public final void drawHpBar(Graphics g, int slot, int base)
    {
        // The filled width is the bar width times this ratio. For example, 25 of 50 hp on a
        // 240-pixel screen fills 116 * 0.5 = 58 pixels.
        double percentFull = this.hp / this.maxHp;

        String statString = "HP: " + (int) this.hp + "/" + this.maxHp;


        // A zero or negative value is raised to 0.01, so an empty bar still computes a width of at
        // least 0 pixels and never goes negative.
        if (percentFull <= 0)
            percentFull = 0.01;
        if (slot == 0)
        {
            g.setColor( 16777215 );
            g.fillRect( 2, ((base- (lineHeight*3))), ((getWidth() / 2) - 4), lineHeight );

            g.setColor( 15993611 );
            g.fillRect( 2, (base- (lineHeight*3)), (int) (((getWidth() / 2) - 4) * percentFull), lineHeight );
            // The outline is drawn after both fills so it stays visible over the filled part.
            g.setColor( (111),(15), (15));
            g.drawRect( 2, (base- (lineHeight*3)), ((getWidth() / 2) - 4), lineHeight );
            g.setColor( 0 );
            g.drawString( statString , 2+3, (base - (lineHeight*3)), Graphics.TOP | Graphics.LEFT );
        }
        else
        {
            g.setColor( 16777215 );
            g.fillRect( 2, (lineHeight), ((getWidth()/2) - 4), lineHeight );
            g.setColor( 15993611);
            g.fillRect( 2, (lineHeight), (int) (((getWidth() / 2) - 4) * percentFull), lineHeight );
            g.setColor( (111),(15), (15));
            g.drawRect( 2, (lineHeight) , ((getWidth() / 2) - 4), lineHeight );
            g.setColor( 0 );
            g.drawString( statString , 2+3, (lineHeight), Graphics.TOP | Graphics.LEFT );
        }
    }


    /**
     * Same scheme as drawHpBar, for mana in the right half. The bar starts at width / 2 + 2 and is
     * 5 pixels narrower than half the width.
     */
    public final void drawManaBar(Graphics g, int slot, int base)
    {
        double percentFull;
        percentFull = this.mana / this.maxMana;
        String inputManaText = "Mana: " + (int) this.mana + "/" + this.maxMana;

        if (percentFull <= 0)
            percentFull = 0.01;

        if (slot == 0)
        {
            g.setColor( 16777215 );
            g.fillRect( 2+(getWidth()/2), (base - (lineHeight*3)), ((getWidth()/2) - 5), lineHeight );

            g.setColor( 8947967 );
            g.fillRect( 2+(getWidth()/2), (base - (lineHeight*3)), (int) (((getWidth()/2) - 5) * percentFull), lineHeight );
            g.setColor( (27),(38), (97));
            g.drawRect( 2+(getWidth()/2), (base - (lineHeight*3)), ((getWidth()/2) - 5), lineHeight );
            g.setColor( 0 );
            g.drawString( inputManaText , (getWidth() / 2)+ 5, (base - (lineHeight*3)), Graphics.TOP | Graphics.LEFT );
        }
        else
        {
            // The non-zero slot inverts the colours: background filled with 0 and text drawn with
            // 16777215.
            g.setColor( 0 );
            g.fillRect( 2+(getWidth()/2), (lineHeight), ((getWidth()/2) - 5), lineHeight );
            g.setColor( 8947967);
            g.fillRect( 2+(getWidth()/2), (lineHeight), (int) (((getWidth()/2) - 5) * percentFull), lineHeight );
            g.setColor( (27),(38), (97));
            g.drawRect( 2+(getWidth()/2), (lineHeight) , ((getWidth()/2) - 5), lineHeight );
            g.setColor( 16777215 );
            g.drawString( inputManaText , (getWidth() / 2)+ 5, (lineHeight), Graphics.TOP | Graphics.LEFT );
        }
    }


    /**
     * Unlike the other show methods, this leaves onMainScreen unchanged.
     */
    public final void showInventoryScreen()
    {
        Display.getDisplay( this.starter ).setCurrent( inventoryScreen );
        inventoryScreen.requestRepaint();

    }

    public final void showEquipmentScreen()
    {
        Display.getDisplay( this.starter ).setCurrent( equipmentScreen );
        equipmentScreen.repaint();

    }
    /**
     * Marks the main screen so entity lists are accepted again, and clears the map's items before
     * showing it.
     */
    public final void showMapScreen()
    {
        onMainScreen = true;  
        mapScreen.clearItems();
        Display.getDisplay( this.starter ).setCurrent( mapScreen );
         mapScreen.hideMenu();
    }
    /**
     * Leaving the main screen makes handleMessage drop type 161 lists unless the map itself is
     * shown.
     */
    public final void showSkillScreen()
    {
        onMainScreen = false;
        Display.getDisplay( this.starter ).setCurrent( skillScreen );
        mapScreen.hideMenu();
    }

    private void showDirectionsScreen()
    {
        onMainScreen = false;
        Display.getDisplay( this.starter ).setCurrent( directionsScreen);
        mapScreen.hideMenu();
    }


    /**
     * Waiting screen: a help text, split at '#' into paragraphs and wrapped, drawn over a
     * translucent panel, with the spinner in the middle.
     */
    public final void paint(Graphics g)
    {
        g.setColor( 0, 0, 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        String title = "The game is waiting for GPS Position" +
                "#Be outdoor and active A-GPS" +
                "#Login at different locations to explore new areas" +
                "#Have the game on when you walk" +
                "#Fights are automatic. You can however increase attacks by using the Berzerk spell#";

        int y;
        int width=getWidth();
        width-=20;
        // Wrapped 20 pixels narrower than the screen, leaving room for the 5-pixel left margin.
        String [] textLines = wrapText(title, width, font);
        int height = font.getHeight();
        width = this.getWidth();



        int menuHeight = (height * (textLines.length + 1));
        // This reduces to lineHeight, so the panel starts one row below the top.
        y = this.getHeight()-(this.getHeight()-(lineHeight*1));


        // A new panel image of menuHeight rows (one more than the text lines) is built on every
        // paint.
        g.drawImage( createFilledImage(width, menuHeight, 0xEE581010), 0, this.getHeight()-(this.getHeight()-(lineHeight*1)), Graphics.TOP | Graphics.LEFT );
        g.setColor(15458351);
        for (int i = 0; i != textLines.length; i++) {
            // Text rows start one row below the panel top, so the last row ends exactly at the
            // panel's bottom edge.
            g.drawString( textLines[i], 5, y + ((i + 1) * height), Graphics.TOP | Graphics.LEFT );
        }

        // Each repaint moves the spinner one step.
        drawSpinner(g);
    }

    public void commandAction(Command command, Displayable paramDisplayable) {

    }

    

    /**
     * Repaints whichever screens report themselves as shown; the map and inventory screens go
     * through requestRepaint and the world map and skill screens through refresh.
     */
    public final void refreshScreens()
    {
        if (isShown()) {
            this.repaint();

        }
        if (mapScreen.isShown()) {
            mapScreen.requestRepaint();

        }
        if (npcScreen.isShown()) {
            npcScreen.repaint();

        }
        if (battleScreen.isShown()) {
            battleScreen.repaint();

        }
        if (inventoryScreen.isShown()) {
            inventoryScreen.requestRepaint();
        }
        if (equipmentScreen.isShown()) {
            equipmentScreen.repaint();

        }
        if (shopScreen.isShown()) {
            shopScreen.repaint();

        }
        if (inventoryScreen.isShown()) {
            inventoryScreen.requestRepaint();
        }
        if (worldMapScreen.isShown()) {
            worldMapScreen.refresh();
        }
        if (skillScreen.isShown()) {
            skillScreen.refresh();
        }
    }

    /**
     * Returns mapScreen.isShown() as it is.
     */
    public final boolean isMapShown()
    {
        if (mapScreen.isShown())
        {
            return true;

        }
        else
            return false;
    }
    /**
     * Builds a width × height ARGB image of one colour. For example, 42 × 42 fills 1764 ints.
     */
    public final Image createFilledImage(int width, int height, int color)
	{
		int[] rgbData = new int[width * height];

		// Uses the shared index field as its counter.
		for (index = 0; index < (width * height); index++)
		{
			rgbData[index] = color;
		}

		// processAlpha is true, so the top byte of color sets the transparency.
		return Image.createRGBImage(rgbData, width, height, true);
	}



    /**
     * Draws a 43-pixel frame with a translucent background at the centre and one 5-pixel square
     * that moves clockwise around it.
     */
    public final void drawSpinner(Graphics g)
    {   //spinner
        spinnerFrame++;

        g.setColor(150,150,150);
        // The frame starts 22 pixels left of and above the centre; the background sits one pixel
        // inside it.
        g.drawRect( (this.getWidth()/2)-22, (this.getHeight()/2)-22, 43, 43 );
        g.drawImage(spinnerBackground, ((this.getWidth()/2)-21), ((this.getHeight()/2)-21), Graphics.TOP | Graphics.LEFT);
        g.setColor( 0x000FBC17 );


        // Frames 1 to 8 put the square at top-left, top-middle, top-right, right-middle,
        // bottom-right, bottom-middle, bottom-left and left-middle, offsets -15, -3 and +9 from
        // the centre.
        switch (spinnerFrame) {
            case 1: g.fillRect( ((this.getWidth()/2) - 15), ((this.getHeight()/2) -15), 5, 5 );
            break;
            case 2: g.fillRect( ((this.getWidth()/2) - 3), ((this.getHeight()/2) -15), 5, 5 );
            break;
            case 3: g.fillRect( ((this.getWidth()/2) + 9), ((this.getHeight()/2) -15), 5, 5 );
            break;
            case 4: g.fillRect( ((this.getWidth()/2) + 9), ((this.getHeight()/2) -3), 5, 5 );
            break;
            case 5: g.fillRect( ((this.getWidth()/2) +9), ((this.getHeight()/2) +9), 5, 5 );
            break;
            case 6: g.fillRect( ((this.getWidth()/2)-3), ((this.getHeight()/2) +9), 5, 5 );
            break;
            case 7: g.fillRect( ((this.getWidth()/2) - 15), ((this.getHeight()/2) +9), 5, 5 );
            break;
            case 8: g.fillRect( ((this.getWidth()/2) -15), ((this.getHeight()/2) -3), 5, 5 );
        }
        // Reset after frame 8, so the next call's increment starts again at 1.
        if (spinnerFrame>7) {
            spinnerFrame = 0;

        }
    }


    /**
     * Fills a band height + 4 tall ending just above offsetY, with a dark line one pixel above it.
     * For example, offsetY 320 and height 20 give a fill over y 296..319 and a line at y 295.
     */
    public static void drawStatusBar(Graphics g, int offsetY, int width, int height)
    {
        g.setColor( 27,148, 228 );
        g.fillRect( 0, offsetY - (height+4), width, height +4);
        g.setColor( 0x0A, 0x0A, 0x0A );
        g.drawLine( 0, offsetY - (height+5), width, offsetY - (height+5) );
	}

    // Splits the text into paragraphs at '#' and wraps each paragraph to the given width
    public final String[] wrapText(String source, int width, Font font)
    {
        {

            // Collects wrapped lines from every paragraph in order.
            Vector lines = new Vector();
            String line = "";
            String [] words;
            String [] paragraphs=null;

            String previousLine;

            paragraphs = this.starter.split(source, "#");
            for (int p=0;p!=paragraphs.length;p++) {
                line = "";
                words = this.starter.split( paragraphs[p], " " );

                for (int i = 0; i != words.length; i++) {
                    previousLine = line;
                    line += words[i] + " ";
                    // Measures with the trailing space included, so a line is broken slightly
                    // before it would reach the exact width.
                    if (font.stringWidth( line ) >= width) {
                        // The reference comparison holds because line is only ever reset to the
                        // literal "", and string literals are interned.
                        if (previousLine == "") {
                            lines.addElement( line );
                        } else {
                            lines.addElement( previousLine );
                            // The overflowing word is retried on a fresh line. A single word wider
                            // than the width is emitted alone rather than split.
                            i--;
                        }
                        line = "";
                    }


                }
                // Adds each paragraph's remaining text, which is an empty line when the last word
                // has just been emitted.
                lines.addElement( line );
            }
            // Every line keeps its trailing space from the word joining.
            String[] returnVal = new String[lines.size()];
            if (lines.size() > 0) {
                for (int i = 0; i < lines.size(); i++) {
                    returnVal[i] = (String) lines.elementAt( i );
                }
            }
            return returnVal;
        }
    }
}
