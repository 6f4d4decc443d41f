/*
 * Runs the game client as a MIDlet. It takes the user from the server greeting through a main
 * menu, account creation or login, and then hands the display to the game canvas. Server replies
 * arrive through setInMsg, which parses them itself until login succeeds and afterwards queues
 * them for the canvas. Position comes either from GpsListener or from a Bluetooth NMEA reader
 * picked after a device inquiry; the coordinate setters flag movement past a threshold and
 * sendLongLat reports it. Most other public methods send one short prefixed command through the
 * socket link's writer, and images are cached in a record store and fetched from the server one
 * request at a time.
 */
package nmea;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.KeyConfigCanvas;
import unnamed.GameCanvas;
import unnamed.GpsListener;
import unnamed.NmeaReader;
import unnamed.NmeaUtil;
import unnamed.PersistentStore;
import unnamed.RecordStoreUtil;
import unnamed.SocketClient;

public class Starter
   extends MIDlet
   implements CommandListener, DiscoveryListener
{
   /**
    * Login form. initExistingUserForm fills it, and connectBT replaces it with the Bluetooth
    * search form, so after that it holds the device list.
    */
   public Form f;
   public Form newplayerform;
   public Form motd;
   private Form waitForm;
   private static Display display;
   /**
    * Tells which screen the Ok and Back commands and the server replies belong to: 1 is the main
    * menu, 2 the login form and 3 the account creation form.
    */
   private int screenState = 1;
   private DiscoveryAgent discoveryAgent;
   public PersistentStore mPreferences;
   /**
    * Holds at most 20 inquiry results; deviceCount is the number of slots filled.
    */
   private RemoteDevice[] foundDevices = new RemoteDevice[20];
   private int deviceCount = 0;
   private int deviceIndex;
   private String updateUrl;
   private Command loginCommand;
   private Command exitCommand;
   private Command continueCommand;
   private Command updateCommand;
   private Command backCommand;
   private Command okCommand;
   private UUID[] serviceUuids;
   private String serviceUrl;
   private int gpsState = 0;
   private String disconnectReason;
   private String gpsData;
   public boolean clientLoggedIn = false;
   private boolean waitingForResponse = false;
   /**
    * Current position as last set. For coordSource 0 these are the raw values passed to setLong
    * and setLati; for coordSource 1 they are decimal degrees.
    */
   public double longitude = 0, latitude = 0;
   /**
    * Position at the last detected move. Zero means not yet set, and the first setter call copies
    * the current value in.
    */
   public double oldlongitude = 0, oldlatitude = 0;
   public int jsrlattmp = 0, jsrlongtmp = 0;
   public double angle = 0;
   public float speed = 0;
   public boolean firstSpeed = true;
   public boolean northsouth = true;
   public boolean westeast = true;
   public double latMod = 0, longMod = 0;
   /**
    * Key codes. These defaults stay until showInitialSelection loads a set saved by saveKeyConfig.
    */
   public int LEFT_KEY = -6, RIGHT_KEY = -7, FIRE_KEY = -5, JOY_UP = -1, JOY_DOWN = -2, JOY_LEFT = -3, JOY_RIGHT =
      -4;
   public KeyConfigCanvas keyConfigScreen;
   public int tmp_lat_sec = 0, tmp_long_sec = 0;
   /**
    * A coordinate setter sets this to 300 when it sees movement past its threshold, and
    * sendLongLat clears it to zero once it reports. Any value over 100 triggers a report.
    */
   public int latdiff = 0, longdiff = 0;
   /**
    * Longitude step, in units of 0.00001 degree, that counts as a move. sendLongLat recomputes it
    * on its first round from the latitude.
    */
   private int longThreshold = 33;
   public TextField tf_charname;
   public TextField tf_account;
   public TextField tf_password;
   public TextField tf_password_existing;
   public TextField tf_email;
   public boolean gotMessageFromServer = false;
   public boolean sendStatus;
   public TimerTask refreshTask;
   private List mainMenu;
   public Gauge gauge;
   private ChoiceGroup saveLoginGroup;
   private ChoiceGroup gpsSettingsGroup;
   public ChoiceGroup lst_devices = new ChoiceGroup("V\u00e4lj device:", Choice.EXCLUSIVE);
   /**
    * 0 for degree-minute positions converted through NmeaUtil, 1 after Internal GPS was chosen at
    * login. It picks the D4 prefix and the decimal threshold formula.
    */
   private int coordSource = 0;
   public Timer timer = new Timer();
   public GameCanvas gameCanvas = new GameCanvas(this);
   public boolean firstRound = true;
   /**
    * Set only after a Bluetooth service search completes; null otherwise.
    */
   private NmeaReader nmeaReader;
   public static final UUID RFCOMM_UUID = new UUID(0x0003);
   /**
    * Image names waiting to be requested, oldest first; requestImage sends them one at a time.
    */
   private Vector pendingImageRequests = new Vector();
   /**
    * Server messages received after login that the game canvas has not yet handled.
    */
   private Vector messageQueue = new Vector();
   /**
    * Gate for requestImage. It is cleared after each queued request, and this class never sets it
    * back to true.
    */
   public boolean doRequestImage = true;
   /**
    * Socket link to the game server; its writer carries every command this class sends.
    */
   private SocketClient serverLink;

   public Starter()
   {
      // Ticks every 500 ms once login succeeds. With no pending request it refreshes on the 5th
      // tick and then on every 4th, about every two seconds. A pending request forces count to 5,
      // so that tick refreshes at once and the cycle restarts from 1.
      refreshTask = new TimerTask()
      {
         public int count = 0;

         public final void run()
         {
            if(gameCanvas.requestPending)
               count = 5;
            if(count > 3)
            {
               gameCanvas.refreshScreens();
               count = 0;
            }
            count++;
         }
      };
      RecordStoreUtil.getAvailableSpace("hej");
      display = Display.getDisplay(this);
      f = new Form("Login");
      serverLink = new SocketClient(this);
      // If the settings store cannot be opened the MIDlet is destroyed; destroyApp survives the
      // null store because it catches NullPointerException.
      try
      {
         mPreferences = new PersistentStore("settings");
      }
      catch(RecordStoreException e)
      {
         destroyApp(true);
      }
      showFront();
      // The greeting is written into the form that showFront makes, so the link starts after it.
      serverLink.start();
   }

   /**
    * Shows the waiting screen. The Continue command made here is attached to this form only when
    * the greeting's second field starts with 005.
    */
   public void showFront()
   {
      display = Display.getDisplay(this);
      motd = new Form("Connecting to game server");
      motd.append("Please wait while connection to game server is established");
      continueCommand = new Command("Continue", Command.SCREEN, 0);
      display.setCurrent(motd);
   }

   public void showWaiting(final String msg)
   {
      display = Display.getDisplay(this);
      waitForm = new Form("Talking to server");
      waitForm.append(msg);
      display.setCurrent(waitForm);
   }

   /**
    * Loads saved key codes only when KEYCONFIG is 1, then builds a fresh implicit menu. Its item
    * order is the index order commandAction checks: 0 login, 1 new account, 2 help, 3 key
    * configuration.
    */
   public void showInitialSelection()
   {
      if(Integer.parseInt(mPreferences.get("KEYCONFIG")) == 1)
      {
         LEFT_KEY = Integer.parseInt(mPreferences.get("LEFT_KEY"));
         RIGHT_KEY = Integer.parseInt(mPreferences.get("RIGHT_KEY"));
         FIRE_KEY = Integer.parseInt(mPreferences.get("FIRE_KEY"));
         JOY_UP = Integer.parseInt(mPreferences.get("JOY_UP"));
         JOY_DOWN = Integer.parseInt(mPreferences.get("JOY_DOWN"));
         JOY_LEFT = Integer.parseInt(mPreferences.get("JOY_LEFT"));
         JOY_RIGHT = Integer.parseInt(mPreferences.get("JOY_RIGHT"));
      }

      display = Display.getDisplay(this);
      final String mainMenuElements[] =
      {"Existing Player", "Create account", "Help", "Key configuration"};
      mainMenu = new List("Main menu", Choice.IMPLICIT, mainMenuElements, null);
      okCommand = new Command("Ok", Command.SCREEN, 0);
      exitCommand = new Command("Exit", Command.EXIT, 0);
      mainMenu.addCommand(exitCommand);
      mainMenu.addCommand(okCommand);
      mainMenu.setCommandListener(this);
      display.setCurrent(mainMenu);
   }


   public void showHelp()
   {
      display = Display.getDisplay(this);
      final Form helpForm = new Form("Help");
      helpForm
            .append("Virtualpunk is a GPS game. That means you have to walk, run or travel in some sort to fully experience the game. When you first start the game you will most likely be put in an area with some object to interact with. But to find new items, enemies, NPCs and quests you will have to get out of your house and move around. For more information please visit www.gpsgame.example.");
      backCommand = new Command("Back", Command.BACK, 0);
      helpForm.addCommand(backCommand);
      helpForm.setCommandListener(this);
      display.setCurrent(helpForm);
   }

   /**
    * Its three fields feed the account request in commandAction, and chk_createAccountResponse
    * relabels them with the server's verdict.
    */
   public void showNewAccountForm()
   {
      newplayerform = new Form("Login");
      tf_charname = new TextField("Character name:", "", 50, TextField.ANY);
      tf_password = new TextField("Password:", "", 50, TextField.ANY);
      tf_email = new TextField("Email:", "", 50, TextField.EMAILADDR);
      newplayerform.append(tf_charname);
      newplayerform.append(tf_password);
      newplayerform.append(tf_email);
      okCommand = new Command("Ok", Command.SCREEN, 0);
      newplayerform.addCommand(okCommand);
      backCommand = new Command("Back", Command.BACK, 0);
      newplayerform.addCommand(backCommand);
      newplayerform.setCommandListener(this);
      display.setCurrent(newplayerform);
   }

   /**
    * Shows the shared login form, which has fields only after initExistingUserForm has run on
    * Continue.
    */
   public void showExistingUserForm()
   {
      f.setCommandListener(this);
      display.setCurrent(f);
   }

   /**
    * Appends the login fields to f, so a second call would append a second set. When savelogin is
    * 1 the saved account, password and GPS index are filled in; the save box starts ticked either
    * way. The Back command here has type EXIT but reaches the Back branch, because commandAction
    * matches on label.
    */
   public void initExistingUserForm()
   {
      tf_account = new TextField("Account", "", 32, TextField.ANY);
      tf_password_existing = new TextField("Password", "", 32, TextField.ANY);
      // Index order matters: setInMsg starts the Bluetooth search for 1 and the internal GPS for
      // 0, and trysavelogin saves the index as gpssettings.
      gpsSettingsGroup = new ChoiceGroup("GPS settings: ", Choice.EXCLUSIVE, new String[] {"Internal GPS",
                                         "External Bluettoth GPS", "HGE-100"}, null);
      saveLoginGroup = new ChoiceGroup("Save login and settings: ", Choice.MULTIPLE, new String[] {"Yes"}, null);
      saveLoginGroup.setSelectedIndex(0, true);
      if(Integer.parseInt(mPreferences.get("savelogin")) == 1)
      {
         tf_account.setString(mPreferences.get("account"));
         tf_password_existing.setString(mPreferences.get("password"));
         saveLoginGroup.setSelectedIndex(0, true);
         gpsSettingsGroup.setSelectedIndex(Integer.parseInt(mPreferences.get("gpssettings")), true);
      }
      f.append(tf_account);
      f.append(tf_password_existing);
      f.append(gpsSettingsGroup);
      f.append(saveLoginGroup);
      loginCommand = new Command("Login", Command.SCREEN, 0);
      exitCommand = new Command("Back", Command.EXIT, 0);
      f.addCommand(loginCommand);
      f.addCommand(exitCommand);
   }

   /**
    * Shows the reason that SOCKisdead recorded under the fixed logged-off text.
    */
   public void showExitForm()
   {
      motd = new Form("You have been logged off");
      motd.append("You have been logged off. To login again you have to restart the game client.");
      motd.append(disconnectReason);
      exitCommand = new Command("Exit", Command.EXIT, 0);
      motd.addCommand(exitCommand);
      motd.setCommandListener(this);
      display.setCurrent(motd);
   }

   /**
    * Appends the device count as text, then one entry per found device, so a list index equals its
    * index in foundDevices. A name that cannot be read still gets a placeholder entry to keep that
    * match.
    */
   public void addToForm()
   {
      f.append(deviceCount + "");
      for(deviceIndex = 0; deviceIndex < deviceCount; deviceIndex++)
      {
         try
         {
            lst_devices.append(foundDevices[deviceIndex].getFriendlyName(false), null);
         }
         catch(Exception e)
         {
            lst_devices.append("Unreadable device! =(", null);
         }
      }
      f.append(lst_devices);
   }


   /**
    * Saves the current key codes and sets KEYCONFIG so that showInitialSelection loads them next
    * time. A failed save is ignored and the menu is shown anyway.
    */
   public void saveKeyConfig()
   {
      mPreferences.put("LEFT_KEY", LEFT_KEY + "");
      mPreferences.put("RIGHT_KEY", RIGHT_KEY + "");
      mPreferences.put("FIRE_KEY", FIRE_KEY + "");
      mPreferences.put("JOY_UP", JOY_UP + "");
      mPreferences.put("JOY_DOWN", JOY_DOWN + "");
      mPreferences.put("JOY_LEFT", JOY_LEFT + "");
      mPreferences.put("JOY_RIGHT", JOY_RIGHT + "");
      mPreferences.put("KEYCONFIG", "1");
      try
      {
         mPreferences.save();
      }
      catch(RecordStoreException e)
      {
      }
      showInitialSelection();
   }

   /**
    * Clears f and replaces it with a search form, then starts a general inquiry; results arrive
    * through deviceDiscovered and inquiryCompleted. If getting the agent or starting the inquiry
    * throws, the title shows Error.
    */
   public void connectBT()
   {
      f.deleteAll();
      display = Display.getDisplay(this);
      f = new Form("BT Search");
      f.setCommandListener(this);
      display.setCurrent(f);
      try
      {
         discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
         discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
         f.setTitle("Searching");
      }
      catch(Exception e)
      {
         f.setTitle("Error");
      }
   }


   /**
    * A device past the 20th overflows the array. The index error is caught and shown on the form,
    * and deviceCount stays at 20.
    */
   public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
   {
      try
      {
         foundDevices[deviceCount] = btDevice;
         deviceCount++;
      }
      catch(Exception e)
      {
         f.append("Device Discovered Error: " + e);
      }
   }


   /**
    * Takes each record's URL without requiring authentication, encryption or master role; when a
    * batch holds several records, the last one wins.
    */
   public void servicesDiscovered(int arg0, ServiceRecord[] services)
   {
      for(int i = 0; i < services.length; i++)
      {
         serviceUrl = services[i].getConnectionURL(0, false);
      }
   }


   /**
    * Starts the NMEA reader on whatever serviceUrl holds, whatever the response code.
    */
   public void serviceSearchCompleted(int transID, int respCode)
   {
      nmeaReader = new NmeaReader(serviceUrl, this);
      nmeaReader.start();
   }

   /**
    * Runs when the inquiry ends. It lists the devices and adds Ok, whose handler in commandAction
    * starts the service search on the chosen device.
    */
   public void inquiryCompleted(int arg0)
   {
      addToForm();
      okCommand = new Command("Ok", Command.SCREEN, 0);
      f.addCommand(okCommand);
   }

   /**
    * Each request method like this one sends a short code plus any arguments through the link's
    * writer, stores the writer's result in sendStatus and returns true whatever that result was.
    */
   public boolean assault()
   {
      sendStatus = serverLink.writer.send("13");
      return true;
   }

   public boolean buyItem(final String itemId)
   {
      sendStatus = serverLink.writer.send("C2" + itemId);
      return true;
   }

   public boolean deEquip(final int listNum)
   {
      // The list number is sent one-based, so listNum 0 goes out as 281.
      sendStatus = serverLink.writer.send("28" + String.valueOf(listNum + 1));
      return true;
   }

   /**
    * Cuts each coordinate's text to seven characters; a shorter string makes substring throw, so
    * the full text is used instead. For example, 1804.12345 becomes 1804.12, while 59.33 stays as
    * it is. The report is sent only while the map is shown or before the canvas has loaded data.
    */
   public boolean dosendLongLat()
   {
      String modifier = "";
      String xcoord, ycoord;
      try
      {
         xcoord = (String.valueOf(getLong())).substring(0, 7);
      }
      catch(Exception e)
      {
         xcoord = String.valueOf(getLong());
      }

      try
      {
         ycoord = (String.valueOf(getLati())).substring(0, 7);
      }
      catch(Exception e)
      {
         ycoord = String.valueOf(getLati());
      }
      // The prefix encodes the hemisphere flags: D0 north and west, D1 north and not west, D2 not
      // north and west, D3 not north and not west. The internal GPS source uses D4 instead.
      if(gameCanvas.isMapShown() || !gameCanvas.dataLoaded)
      {
         if(northsouth == false && westeast == false)
         {
            modifier = "D0";
         }

         if(northsouth == false && westeast == true)
         {
            modifier = "D1";
         }

         if(northsouth == true && westeast == false)
         {
            modifier = "D2";
         }

         if(northsouth == true && westeast == true)
         {
            modifier = "D3";
         }

         // Longitude goes first: a message reads prefix, longitude, colon, latitude.
         if(coordSource == 1)
         {
            sendStatus = serverLink.writer.send("D4" + xcoord + ":" + ycoord);
         }
         else
         {
            sendStatus = serverLink.writer.send(modifier + xcoord + ":" + ycoord);
         }
      }
      return true;
   }

   public boolean enterObject(final int objectId)
   {
      sendStatus = serverLink.writer.send("A0" + objectId);
      return true;
   }

   /**
    * Uses the same prefixes and order as dosendLongLat, but with untruncated coordinates and no
    * check of the map state.
    */
   public boolean forcesendLongLat()
   {
      String modifier = "";

      if(northsouth == false && westeast == false)
      {
         modifier = "D0";
      }

      if(northsouth == false && westeast == true)
      {
         modifier = "D1";
      }

      if(northsouth == true && westeast == false)
      {
         modifier = "D2";
      }

      if(northsouth == true && westeast == true)
      {
         modifier = "D3";
      }

      if(coordSource == 1)
      {
         sendStatus = serverLink.writer.send("D4" + String.valueOf(getLong()) + ":" + String.valueOf(getLati()));
      }
      else
      {
         sendStatus = serverLink.writer.send(modifier + String.valueOf(getLong()) + ":" +
                                             String.valueOf(getLati()));
      }
      return true;
   }

   public boolean getEQ()
   {
      sendStatus = serverLink.writer.send("29");
      return true;
   }

   public boolean getStats()
   {
      sendStatus = serverLink.writer.send("20");
      return true;
   }

   public boolean getInventory(final int pageNumber)
   {
      sendStatus = serverLink.writer.send("30" + pageNumber);
      return true;
   }

   public boolean getMap()
   {
      sendStatus = serverLink.writer.send("f4");
      return true;
   }

   public boolean getSkills()
   {
      sendStatus = serverLink.writer.send("E1");
      return true;
   }

   public boolean getSkillInfo(final int skillId)
   {
      sendStatus = serverLink.writer.send("E3" + skillId);
      return true;
   }

   public boolean heal()
   {
      sendStatus = serverLink.writer.send("61");
      return true;
   }

   public boolean lookObject(final int objectId)
   {
      sendStatus = serverLink.writer.send("A1" + objectId);
      return true;
   }

   public boolean lookItem(final String objectId)
   {
      sendStatus = serverLink.writer.send("A3" + objectId);
      return true;
   }

   public boolean getDirectionObjects()
   {
      sendStatus = serverLink.writer.send("E8");
      return true;
   }

   public boolean cancelDirection()
   {
      sendStatus = serverLink.writer.send("EA");
      return true;
   }

   /**
    * Also relabels the map menu entry so that the same slot offers Cancel direction.
    */
   public boolean getDirections(final String objectId)
   {
      sendStatus = serverLink.writer.send("E9" + objectId);
      gameCanvas.mapScreen.menu.replaceItem("(7)Get Directions", "Cancel direction");
      return true;
   }

   public int getLongThreshold()
   {
      return longThreshold;
   }

   /**
    * Reports only after the server has sent something. The first report happens on the first such
    * call, whatever the movement. Later reports need latdiff or longdiff above 100, which the
    * setters raise to 300 on a move. Both are cleared before sending, so the next report needs a
    * new move.
    */
   public boolean sendLongLat()
   {
      if(gotMessageFromServer)
      {
         if(firstRound)
         {
            // Longitude change threshold, scaled by the cosine of the latitude
            if(coordSource == 0)
            {
               // Computes 2 divided by (cos(latitude) × 4007500 / 360), times 100000. At latitude
               // 0 this is about 17.97, giving 17; at 60 degrees the cosine is 0.5 and it gives
               // 35. The NMEA source first converts its degree-minute latitude to decimal.
               longThreshold = (int) ((2 / (Math.cos(NmeaUtil.degMinToDecimal(latitude) / 180 * Math.PI) * 4007500.0 / 360.0)) * 100000);
            }
            if(coordSource == 1)
            {
               longThreshold = (int) ((2 / (Math.cos(latitude / 180 * Math.PI) * 4007500.0 / 360.0)) * 100000);
            }
         }

         if(latdiff > 100 || longdiff > 100 || firstRound)
         {
            latdiff = 0;
            longdiff = 0;
            dosendLongLat();
            // Cleared even when dosendLongLat skipped sending because the map was hidden, so the
            // threshold is computed only once.
            firstRound = false;
         }
      }
      return true;
   }

   public boolean nextNpcNode(final String nextNode)
   {
      sendStatus = serverLink.writer.send("91" + nextNode);
      return true;
   }

   public boolean requestLoot()
   {
      sendStatus = serverLink.writer.send("15");
      return true;
   }

   /**
    * Grid coordinates go as gx:gy; for example 3 and 7 send D83:7.
    */
   public boolean plantaseed(int gx, int gy)
   {
      sendStatus = serverLink.writer.send("D8" + gx + ":" + gy);
      return true;
   }


   public boolean retreat()
   {
      sendStatus = serverLink.writer.send("09");
      return true;
   }

   public boolean refillMana()
   {
      sendStatus = serverLink.writer.send("11");
      return true;
   }

   public boolean refillMana2()
   {
      sendStatus = serverLink.writer.send("16");
      return true;
   }

   public boolean sellItem(final String itemId)
   {
      sendStatus = serverLink.writer.send("C1" + itemId);
      return true;
   }

   public boolean sellItems()
   {
      sendStatus = serverLink.writer.send("45");
      return true;
   }

   public boolean syncBPHP()
   {
      sendStatus = serverLink.writer.send("32");
      return true;
   }

   public boolean takeItem(final String itemId)
   {
      sendStatus = serverLink.writer.send("81" + itemId);
      return true;
   }

   public boolean takeMonsterLoot(final String objectId)
   {
      sendStatus = serverLink.writer.send("10" + objectId);
      return true;
   }

   public boolean UpdateSkill(final int skillId)
   {
      sendStatus = serverLink.writer.send("E2" + skillId);
      return true;
   }

   public boolean useItem(final String itemId)
   {
      sendStatus = serverLink.writer.send("40" + itemId);
      return true;
   }

   /**
    * Ignored while the map is painting and, after the first call, while speed is 1.0 or lower. The
    * heading is mirrored as 360 minus the input, and a result that truncates to 0 or 360 becomes
    * 359. For example 90 gives 270, while 0 and 359.5 both give 359.
    */
   public void setAngle(final double setangle)
   {
      if(!gameCanvas.mapScreen.painting)
      {
         if(getSpeed() > 1.0 || firstSpeed)
         {
            firstSpeed = false;
            angle = 360 - setangle;
            if((int) angle == 360)
            {
               angle = 359;
            }
            if((int) angle == 0)
            {
               angle = 359;
            }
            gameCanvas.refreshEntities();
         }
      }
   }

   /**
    * The argument is not parsed; speed becomes 10, so after any call setAngle's speed check
    * passes.
    */
   public void setSpeed(final String setspeed)
   {
      speed = 10;
   }

   /**
    * Only N, in either case, clears northsouth; every other value, S included, sets it.
    * setWestEast works the same way with W.
    */
   public void setNorthSouth(final String northorsouth)
   {
      if(northorsouth.equalsIgnoreCase("N"))
      {
         northsouth = false;
      }
      else
      {
         northsouth = true;
      }
   }

   public void setWestEast(final String westoreast)
   {
      if(westoreast.equalsIgnoreCase("W"))
      {
         westeast = false;
      }
      else
      {
         westeast = true;
      }
   }

   /**
    * Decimal degrees from the internal GPS. Compares whole units of 0.00001 degree with the
    * longitude of the last move. For example, old 18.06000 and new 18.06040 differ by about 40,
    * which is above the default threshold 33, so longdiff becomes 300 and the new value becomes
    * the reference.
    */
   public void setjsrLong(final double longa)
   {
      int ltmp;
      longitude = longa;
      if(oldlongitude == 0)
      {
         oldlongitude = longitude;
      }
      ltmp = ((int) (longitude * 100000)) - ((int) (oldlongitude * 100000));
      if(ltmp < 0)
      {
         ltmp = ltmp * -1;
      }
      jsrlongtmp = ltmp;
      if(ltmp > longThreshold)
      {
         longdiff = 300;
         oldlongitude = longitude;
      }
   }

   public void setjsrLati(final double lati)
   {
      int ltmp;
      latitude = lati;
      if(oldlatitude == 0)
      {
         oldlatitude = latitude;
      }
      ltmp = ((int) (latitude * 100000)) - ((int) (oldlatitude * 100000));
      if(ltmp < 0)
      {
         ltmp = ltmp * -1;
      }
      jsrlattmp = ltmp;
      // Fixed latitude threshold of 17 units, the same value sendLongLat derives for longitude at
      // the equator.
      if(ltmp > 17)
      {
         latdiff = 300;
         oldlatitude = latitude;
      }
   }

   public int getlatdiff()
   {
      return latdiff;
   }

   public int getlongdiff()
   {
      return longdiff;
   }

   /**
    * NMEA path: the argument is converted to decimal only for the comparison. longitude keeps the
    * raw value that getLong returns and dosendLongLat sends, while oldlongitude holds the
    * converted value.
    */
   public void setLong(final double longa)
   {
      double longat;
      longat = NmeaUtil.degMinToDecimal(longa);
      longitude = longa;
      if(oldlongitude == 0)
      {
         oldlongitude = longat;
      }

      int ltmp = ((int) (longat * 100000)) - ((int) (oldlongitude * 100000));
      if(ltmp < 0)
      {
         ltmp = ltmp * -1;
      }
      jsrlongtmp = ltmp;
      if(ltmp > longThreshold)
      {
         longdiff = 300;
         oldlongitude = longat;
      }
   }

   /**
    * NMEA path: latitude is compared unconverted, scaled by 1000, with a threshold of 10. For
    * example, old 5920.110 and new 5920.123 differ by about 13, so latdiff becomes 300.
    */
   public void setLati(final double lati)
   {
      latitude = lati;
      if(oldlatitude == 0)
      {
         oldlatitude = latitude;
      }
      int ltmp = ((int) (latitude * 1000)) - ((int) (oldlatitude * 1000));
      if(ltmp < 0)
      {
         ltmp = ltmp * -1;
      }
      jsrlattmp = ltmp;
      if(ltmp > 10)
      {
         latdiff = 300;
         oldlatitude = latitude;
      }
   }

   public boolean setgpsdata(final String data)
   {
      gpsData = data;
      return true;
   }

   public float getSpeed()
   {
      return speed;
   }

   public int getAngle()
   {
      return (int) angle;
   }

   public double getLong()
   {
      return longitude;
   }

   public double getLati()
   {
      return latitude;
   }

   public String getgpsdata()
   {
      return gpsData;
   }

   public int getCoordSource()
   {
      return coordSource;
   }

   /**
    * Reads the reply after its four-byte header as one character per byte. Characters 0, 1 and 2
    * report name, password and email, with 0 meaning rejected, so the reply needs at least three
    * characters. For 111 the login form opens prefilled with the new name and password. For 101
    * the account form comes back with the password label showing the length rule.
    */
   public void chk_createAccountResponse(final byte[] message)
   {
      final StringBuffer sb = new StringBuffer();
      for(int i = 4; i < message.length; i++)
      {
         sb.append((char) message[i]);
      }

      final String inFromServer = sb.toString();
      if(inFromServer.indexOf("111") == 0)
      {
         screenState = 2;
         showExistingUserForm();
         tf_account.setString(tf_charname.getString());
         tf_password_existing.setString(tf_password.getString());
      }

      if(inFromServer.indexOf("0") == 0)
      {
         tf_charname.setLabel("Name already exists");
      }
      else
      {
         tf_charname.setLabel("Character name (OK)");
      }
      if(inFromServer.substring(1).indexOf("0") == 0)
      {
         tf_password.setLabel("Password has to be atleast 6 characters long");
      }
      else
      {
         tf_password.setLabel("Password (OK)");
      }
      if(inFromServer.substring(2).indexOf("0") == 0)
      {
         tf_email.setLabel("Not a valid email");
      }
      else
      {
         tf_email.setLabel("Email (OK)");
      }
      // Shows the account form again in place of the waiting screen that commandAction put up
      // while the check ran.
      if(screenState == 3)
      {
         newplayerform.setCommandListener(this);
         display.setCurrent(newplayerform);
      }
   }

   /**
    * Dispatches on the command label, so commands with the same label share a branch. The first Ok
    * branch handles the main menu and the account form, then returns. Any other Ok, which is the
    * one on the device list, reaches the Bluetooth branch below.
    */
   public void commandAction(final Command c, final Displayable s)
   {
      final String label = c.getLabel();
      if(label == "Exit")
      {
         destroyApp(true);
      }

      if(label == "Ok" && (screenState == 1 || screenState == 3))
      {
         // Sends name, password and email joined by colons; the reply comes back through setInMsg
         // while screenState is 3.
         if(screenState == 3)
         {
            showWaiting("Please wait while checking your name and password.");
            sendStatus = serverLink.writer.send("03" + tf_charname.getString() + ":" + tf_password.getString() +
                                                ":" + tf_email.getString());
         }
         else if(mainMenu.getSelectedIndex() == 0)
         {
            screenState = 2;
            showExistingUserForm();
         }
         else if(mainMenu.getSelectedIndex() == 1)
         {
            screenState = 3;
            showNewAccountForm();
         }
         else if(mainMenu.getSelectedIndex() == 2)
         {
            showHelp();
         }
         else if(mainMenu.getSelectedIndex() == 3)
         {
            showKeyConfig();
         }
         return;
      }


      if(label == "Continue")
      {
         initExistingUserForm();
         showInitialSelection();
      }

      if(label == "Back")
      {
         screenState = 1;
         showInitialSelection();
      }

      // Clears any wrong-login labels and saves or forgets the login as ticked. It then sends
      // account, password, canvas width and height, and the platform property, joined by colons.
      if(label == "Login")
      {
         tf_account.setLabel("Account");
         tf_password_existing.setLabel("Password");
         trysavelogin();


         String platform;
         try
         {
            platform = System.getProperty("microedition.platform");
         }
         catch(Exception e)
         {
            platform = "System.getProperty error....";
         }

         serverLink.writer.send("02" + tf_account.getString() + ":" + tf_password_existing.getString() +
                                ":" + gameCanvas.screenWidth + ":" + gameCanvas.screenHeight + ":" +
                                platform);
         showWaiting("Checking your account and password....");
      }

      if(label == "Update")
      {
         try
         {
            platformRequest(updateUrl);
         }
         catch(Exception e)
         {
            motd.deleteAll();
            motd
                  .append("Your system does not support the update system. Please point your wap browser to http://wap.gpsgame.example to download the latest version.");
         }
      }


      // Searches the chosen device for the RFCOMM service. The list index addresses foundDevices
      // directly because addToForm kept both in step. The game canvas is shown whether or not the
      // search started.
      if(label == "Ok")
      {
         serviceUuids = new UUID[1];
         serviceUuids[0] = RFCOMM_UUID;
         try
         {
            discoveryAgent.searchServices(null, serviceUuids, foundDevices[lst_devices.getSelectedIndex()], this);
            f.deleteAll();
         }
         catch(Exception e)
         {
            f.append("Connection refused");
         }
         display = Display.getDisplay(this);
         display.setCurrent(gameCanvas);
      }
   }

   public void showKeyConfig()
   {
      keyConfigScreen = new KeyConfigCanvas(this);
      display = Display.getDisplay(this);
      display.setCurrent(keyConfigScreen);
   }

   public void setwaitforresponse(final boolean status)
   {
      waitingForResponse = status;
   }

   public boolean getwaitforresp()
   {
      return(waitingForResponse);
   }

   /**
    * Every server message passes through here. After login each message is queued and handed to
    * the canvas in arrival order while the canvas reports processing; otherwise messages wait in
    * the queue until the next arrival. Before login, the text after the four-byte header is
    * matched against the greeting, the account replies and the login replies.
    */
   public void setInMsg(final byte[] message)
   {
      setwaitforresponse(false);
      gotMessageFromServer = true;
      if(clientLoggedIn)
      {
         messageQueue.addElement(message);
         while(gameCanvas.processing && messageQueue.size() > 0)
         {
            gameCanvas.handleMessage((byte[]) messageQueue.firstElement());
            messageQueue.removeElementAt(0);
         }
         return;
      }

      final StringBuffer sb = new StringBuffer();
      for(int i = 4; i < message.length; i++)
      {
         sb.append((char) message[i]);
      }
      final String inFromServer = sb.toString();
      // Greeting fields are split on colons. When field 1 starts with 005, field 3 is the message
      // of the day and Continue is offered; otherwise field 2 becomes the update host.
      if(inFromServer.indexOf("Hello") == 0)
      {
         final String tempData[] = this.split(inFromServer, ":");
         if(tempData[1].indexOf("005") == 0)
         {
            motd.deleteAll();
            motd.setTitle("Message of the day");
            motd.append(tempData[3]);
            motd.addCommand(continueCommand);
            motd.setCommandListener(this);
         }
         else
         {
            updateUrl = "http://" + tempData[2];
            updateCommand = new Command("Update", Command.SCREEN, 0);
            motd.deleteAll();
            motd.setTitle("Download the latest client!");
            motd
                  .append("You are using an old version of the game client. To play you need to download the latest version. ");
            motd.addCommand(updateCommand);
            motd.setCommandListener(this);
         }
      }

      // While the account form is active, every reply before login goes to the account check.
      if(screenState == 3)
      {
         chk_createAccountResponse(message);
      }

      else
      {
         if(inFromServer.indexOf("Check lol") == 0)
         {
            tf_account.setLabel("Wrong account or password");
            tf_password_existing.setLabel("Wrong account or password");
            showExistingUserForm();
         }

         // Auth_OK is seven characters, so the stats start right after it. For example,
         // Auth_OK50:20:100:40:0.5:0.2 sets hp 50, mana 20, maxHp 100, maxMana 40 and regeneration
         // 0.5 and 0.2. This branch runs at most once, which matters because a TimerTask can be
         // scheduled only once: after clientLoggedIn is set, messages go to the queue instead.
         if(inFromServer.indexOf("Auth_OK") == 0)
         {
            clientLoggedIn = true;
            timer.schedule(refreshTask, 0, 500);
            final String tempData[] = split(inFromServer.substring(7, inFromServer.length()), ":");
            gameCanvas.hp = Integer.parseInt(tempData[0]);
            gameCanvas.mana = Integer.parseInt(tempData[1]);
            gameCanvas.maxHp = Integer.parseInt(tempData[2]);
            gameCanvas.maxMana = Integer.parseInt(tempData[3]);
            gameCanvas.hpRegen = Double.parseDouble(tempData[4]);
            gameCanvas.manaRegen = Double.parseDouble(tempData[5]);
            if(gpsSettingsGroup.isSelected(1))
            {
               connectBT();
            }

            // Internal GPS runs startGps on a new thread. The third GPS choice starts neither
            // source here.
            if(gpsSettingsGroup.isSelected(0))
            {
               coordSource = 1;
               final GpsListener myGPS = new GpsListener(this);
               final Thread gpsthread = new Thread()
               {

                  public final void run()
                  {
                     myGPS.startGps();
                  }
               };
               gpsthread.start();
               display = Display.getDisplay(this);
               display.setCurrent(gameCanvas);
            }
         }
      }
   }

   /**
    * The account details and GPS index are written only when the box is ticked. Unticking blanks
    * account and password but leaves gpssettings as it was. Save errors are ignored.
    */
   public void trysavelogin()
   {
      if(saveLoginGroup.isSelected(0))
      {
         mPreferences.put("savelogin", "1");
         mPreferences.put("account", tf_account.getString());
         mPreferences.put("password", tf_password_existing.getString());
         mPreferences.put("gpssettings", gpsSettingsGroup.getSelectedIndex() + "");
      }
      else
      {
         mPreferences.put("savelogin", "0");
         mPreferences.put("account", "");
         mPreferences.put("password", "");
      }
      try
      {
         mPreferences.save();
      }
      catch(RecordStoreException e)
      {
      }
   }


   /**
    * Records the reason for the exit form and flags the canvas.
    */
   public void SOCKisdead(final String disconnectReason)
   {
      this.disconnectReason = disconnectReason;
      gameCanvas.socketDead = true;
   }

   public void BTisdead()
   {
      gameCanvas.bluetoothDead = true;
   }

   public void setGPSState(final int state)
   {
      gpsState = state;
   }

   public int getGPSState()
   {
      return gpsState;
   }

   public void popMessage(final String mess)
   {
      gameCanvas.mapScreen.showMessage(mess);
   }

   /**
    * Shows the logged-off screen and returns ok, or the exception text if building it failed.
    * pauseApp calls this, so pausing leaves the user on that screen.
    */
   public String restartClient()
   {
      try
      {
         showExitForm();
         return "ok";
      }
      catch(Exception e)
      {
         return e.toString();
      }
   }

   public void startApp()
   {
   }

   public void pauseApp()
   {
      restartClient();
   }

   /**
    * Saves the settings and closes the links. A null store or a reader that never started throws
    * NullPointerException, which is caught so shutdown continues. The server link is disconnected
    * again after both blocks.
    */
   public void destroyApp(final boolean unconditional)
   {
      try
      {
         mPreferences.save();
         serverLink.disconnect();
      }

      catch(RecordStoreException e)
      {
      }
      catch(NullPointerException e)
      {
      }

      try
      {
         nmeaReader.close();
      }
      catch(NullPointerException e)
      {
      }

      serverLink.disconnect();
      display.setCurrent(null);
      notifyDestroyed();
   }

   /**
    * Fixed-width position text: the first three characters are degrees and the next two are
    * minutes, so 01804.1234 gives 018 and 04.
    */
   public String getDeg(final String pos)
   {
      return pos.substring(0, 3);
   }

   public String getMin(final String pos)
   {
      return pos.substring(3, 5);
   }

   /**
    * Returns the digits after the dot, padded or cut to four: 01804.12 gives 1200 and 01804.123456
    * gives 1234. Text without a dot has no second piece and throws.
    */
   public String getSec(final String pos)
   {
      String tPos2 = null;
      final String tPos[] = split(pos, ".");
      tPos2 = tPos[1];
      for(int i = 0; i < 4 - tPos[1].length(); i++)
      {
         tPos2 = tPos2 + "0";
      }
      return tPos2.substring(0, 4);
   }

   /**
    * When the store has under 50000 bytes free, deletes each record findImageRecordId returns
    * until it returns -1. It then stores the bytes and maps fileName to the new record id in
    * imagePos.
    */
   public void saveByteImage(final String fileName, final byte[] imageData)
   {
      final int availableSpace = RecordStoreUtil.getAvailableSpace("hej");
      if(availableSpace < 50000)
      {
         int recId = RecordStoreUtil.findImageRecordId();
         while(recId != -1)
         {
            RecordStoreUtil.deleteRecord(recId);
            recId = RecordStoreUtil.findImageRecordId();
         }
      }

      final int recordId = RecordStoreUtil.addBytesRecord("hej", fileName, imageData);
      RecordStoreUtil.addLongRecord("imagePos", fileName, recordId);
   }

   /**
    * Looks up the record id by name in imagePos and reads the bytes. On a miss the name is queued
    * and, if newly queued, requestImage sends the oldest pending name, which need not be this one.
    * The fallback is returned until the bytes are stored.
    */
   public Image getImage(final String fileName, final Image fallback)
   {
      final byte[] imageData = RecordStoreUtil.readBytesRecord("hej", (int) RecordStoreUtil.readLongRecord("imagePos", fileName));
      if(imageData == null)
      {
         if(!isImageRequested(fileName))
         {
            requestImage();
         }
         return fallback;
      }
      else
      {
         return Image.createImage(imageData, 0, imageData.length);
      }
   }

   /**
    * Sends a request at once, bypassing both the pending list and the gate.
    */
   public boolean requestAnImage(String imgString)
   {
      sendStatus = serverLink.writer.send("f1" + imgString);
      return true;
   }

   /**
    * Sends at most one request, the oldest pending name, and only while doRequestImage is true; it
    * then clears the gate.
    */
   public boolean requestImage()
   {
      if(pendingImageRequests.size() > 0 && doRequestImage)
      {
         doRequestImage = false;
         sendStatus = serverLink.writer.send("f1" + pendingImageRequests.firstElement());
         pendingImageRequests.removeElementAt(0);
      }
      return true;
   }

   /**
    * Besides answering whether the name is pending, adds it when it is not, so a first call for a
    * name returns false and a second returns true.
    */
   public boolean isImageRequested(String imgString)
   {
      boolean returnvalue = false;
      for(int i = 0; i < pendingImageRequests.size(); i++)
      {
         String tmp = String.valueOf(pendingImageRequests.elementAt(i));
         if(tmp.equals(imgString))
         {
            returnvalue = true;
         }
      }

      if(returnvalue == false)
      {
         pendingImageRequests.addElement(imgString);
      }
      return returnvalue;
   }


   /**
    * Splits on a literal separator and keeps empty pieces: a:b::c gives a, b, an empty piece and
    * c. A trailing separator adds an empty last piece, and text without the separator gives one
    * element, so the result always has at least one.
    */
   public String[] split(final String original, final String separator)
   {
      final Vector nodes = new Vector();

      int index = original.indexOf(separator);
      String temp = original;
      while(index >= 0)
      {
         nodes.addElement(temp.substring(0, index));
         temp = temp.substring(index + separator.length());
         index = temp.indexOf(separator);
      }


      nodes.addElement(temp);

      final String[] result = new String[nodes.size()];
      if(nodes.size() > 0)
      {
         for(int loop = 0; loop < nodes.size(); loop++)
         {
            result[loop] = (String) nodes.elementAt(loop);
         }
      }
      return result;
   }

   /**
    * Splits the same way as split, then parses every piece as a double, so an empty piece throws
    * NumberFormatException.
    */
   public double[] splitdbl(final String original, final String separator)
   {
      final Vector nodes = new Vector();

      int index = original.indexOf(separator);
      String temp = original;
      while(index >= 0)
      {
         nodes.addElement(temp.substring(0, index));
         temp = temp.substring(index + separator.length());
         index = temp.indexOf(separator);
      }

      nodes.addElement(temp);

      final double[] result = new double[nodes.size()];
      if(nodes.size() > 0)
      {
         for(int loop = 0; loop < nodes.size(); loop++)
         {
            result[loop] = Double.parseDouble((String) nodes.elementAt(loop));
         }
      }
      return result;
   }

}
