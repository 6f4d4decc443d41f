/*
 * Shows items in four tabs (equipment, resources, misc, quest scrolls) and sends item actions
 * through Starter. setItemData splits the tab-separated data into four stored lists, and loadItems
 * parses the current tab's list into parallel id, name and detail arrays that paint and keyPressed
 * index by the selection. Key handlers set game.requestPending before each use, look or take
 * request, and paint draws the spinner while the flag is set. Repaints go through requestRepaint,
 * which defers them while paint runs, and the selected item's image is fetched on a background
 * thread that requests a repaint when it finishes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

public final class InventoryCanvas extends Canvas {
   public GameCanvas game;
   public Starter starter;
   public Image noImage;
   public Image itemImage;
   /**
    * Parallel to itemNames and itemDetails; only indexes 0 to itemCount-2 hold items, because
    * loadItems leaves the last slot empty.
    */
   public String[] itemImageIds;
   public String[] itemNames;
   public String[] itemDetails;
   /**
    * Count of split entries, which is one more than the number of items.
    */
   public int itemCount = 0;
   public int selectedIndex = 0;
   /**
    * Each page counts as six items in the index sent with requests.
    */
   public int pageIndex = 0;
   /**
    * Set while keyPressed runs; a key arriving during that time is ignored.
    */
   public boolean busy;
   /**
    * Cleared by every key press; while it is false, paint starts a load of the selected item's
    * image.
    */
   public boolean imageLoaded = false;
   public int listHeight = 0;
   /**
    * Scrollbar inputs, computed in paint from visibleRows and itemCount and read by
    * paintScrollbar.
    */
   public double scale = 0.0D;
   public double rowSpacing = 0.0D;
   public String equipmentList;
   public String resourceList;
   public String miscList;
   public String questList;
   /**
    * 1 shows the tab bar and Use/Look/Exit, and allows tab switching; 2 shows no tabs and
    * Take/Look/Continue.
    */
   public int menuMode = 1;
   /**
    * Tab number from 1 to 4, in the order equipment, resources, misc, quest scrolls; the arrow
    * keys wrap it around.
    */
   public int category = 1;
   /**
    * needsRepaint records a repaint asked for while painting is true; paint clears painting at its
    * end and replays the request.
    */
   public boolean needsRepaint = false;
   public boolean painting = false;
   /**
    * Set while the options menu is open; keys then drive itemMenu instead of acting on the list.
    */
   public boolean showingOptions = false;
   /**
    * Replaces the list with a "No items" box; paint then forces itemCount to 0.
    */
   public boolean noItems = false;
   public MenuCanvas itemMenu;
   private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private int lineHeight = this.font.getHeight();
   public int exitWidth = this.font.stringWidth("Back");
   public int giveWidth = this.font.stringWidth("Give");
   /**
    * A non-empty message is drawn as an overlay, and the next key press dismisses it.
    */
   public String message = "";
   public int eqTabWidth = 0;
   public int resourcesTabWidth = 0;
   public int miscTabWidth = 0;

   public InventoryCanvas(Starter starter, GameCanvas game) {
      this.setFullScreenMode(true);
      this.game = game;
      this.starter = starter;
      this.itemMenu = new MenuCanvas();
      this.eqTabWidth = this.font.stringWidth(" Eq ");
      this.resourcesTabWidth = this.font.stringWidth(" Resources ");
      this.miscTabWidth = this.font.stringWidth(" Misc ");
   }

   /**
    * Mode 1 gets Drop, Give, Look and View EQ in that order, so option index 2 is Look; any other
    * mode leaves the menu empty.
    */
   public final void setMenu(int mode) {
      this.itemCount = 0;
      this.selectedIndex = 0;
      this.menuMode = mode;
      this.itemMenu.clear();
      if(this.menuMode == 1) {
         this.itemMenu.addItem("Drop", "123");
         this.itemMenu.addItem("Give", "31323");
         this.itemMenu.addItem("Look", "51235");
         this.itemMenu.addItem("View EQ", "414243");
      }

   }

   public final void clearLists() {
      this.itemCount = 0;
      this.selectedIndex = 0;
      this.itemImageIds = new String[0];
      this.itemNames = new String[0];
      this.itemDetails = new String[0];
   }

   /**
    * Puts the screen back to the state it opens in: first tab, no "No items", lists cleared.
    */
   public final void reset() {
      this.noItems = false;
      this.category = 1;
      this.clearLists();
   }

   public final void setItemData(String data) {
      // Needs at least four tab-separated parts, one per tab; the lists stay stored so that
      // switching tabs reparses them without new data.
      String[] lists = this.starter.split(data, "\t");
      this.equipmentList = lists[0];
      this.resourceList = lists[1];
      this.miscList = lists[2];
      this.questList = lists[3];
      this.loadItems();
   }

   private void loadItems() {
      try {
         // The placeholder is reloaded on every parse and becomes the shown image until a fetch
         // replaces it.
         this.noImage = Image.createImage("/res/noimage.png");
         this.itemImage = this.noImage;
      } catch (IOException e) {
      }

      // Equipment is the default, so a category outside 1 to 4 falls back to it.
      String[] entries = this.starter.split(this.equipmentList, ":");
      if(this.category == 1) {
         entries = this.starter.split(this.equipmentList, ":");
      }

      if(this.category == 2) {
         entries = this.starter.split(this.resourceList, ":");
      }

      if(this.category == 3) {
         entries = this.starter.split(this.miscList, ":");
      }

      if(this.category == 4) {
         entries = this.starter.split(this.questList, ":");
      }

      // e.g. a list split into "", "Sword;..." and "Shield;..." gives itemCount 3, items at
      // indexes 0 and 1, and index 2 left null.
      this.itemCount = entries.length;
      this.itemImageIds = new String[entries.length];
      this.itemNames = new String[entries.length];
      this.itemDetails = new String[entries.length];

      // The first entry precedes the first ':' and holds no item
      for(int index = 1; index < this.itemCount; ++index) {
         // Field 0 is the name, field 1 the detail drawn right-aligned, and field 3 the id used
         // for images and requests; each entry needs at least four fields.
         String[] fields = this.starter.split(entries[index], ";");
         this.itemImageIds[index - 1] = fields[3];
         this.itemNames[index - 1] = fields[0];
         this.itemDetails[index - 1] = fields[1];
      }

      this.requestRepaint();
   }

   public final void setMessage(String data) {
      // Only the text before the first ';' is kept.
      String text = this.starter.split(data, ";")[0];
      this.message = text;
   }

   /**
    * Defers the repaint while paint runs; paint asks again when it ends.
    */
   public final void requestRepaint() {
      this.needsRepaint = true;
      // Repaints now unless paint is running; otherwise the flag waits for paint to finish.
      this.repaintIfReady();
   }

   private void repaintIfReady() {
      // The flag is cleared before repainting, so one deferred request yields one repaint.
      if(!this.painting && this.needsRepaint) {
         this.needsRepaint = false;
         this.repaint();
      }

   }

   private void loadImageAsync(final String imageKey) {
      Thread loader = new Thread() {
         public final void run() {
            // getImage receives noImage as the fallback; the fetched image stays shown until up,
            // down or a new parse puts the placeholder back.
            InventoryCanvas.this.itemImage = InventoryCanvas.this.starter.getImage(imageKey, InventoryCanvas.this.noImage);
            InventoryCanvas.this.imageLoaded = true;
            InventoryCanvas.this.requestRepaint();
         }
      };
      loader.start();
   }

   public final void paint(Graphics graphics) {
      // Marks painting so that repaints requested meanwhile, such as the image thread's, wait
      // until this paint ends.
      this.painting = true;
      graphics.setFont(this.font);
      if(this.game.requestPending) {
         this.game.drawSpinner(graphics);
         this.painting = false;
         this.repaintIfReady();
      } else {
         int firstVisible = 0;
         // Rows of lineHeight+5 that fit in the height less 100, minus one; e.g. a height of 320
         // and a lineHeight of 15 give 220/20 = 11, then 10.
         int visibleRows = (this.getHeight() - 100) / (this.lineHeight + 5);
         --visibleRows;
         if(this.itemCount > 0) {
            this.scale = (double)visibleRows / this.itemCount;
            this.listHeight = this.itemCount * (this.lineHeight + 5) + 60;
            // Integer division, so spacing is whole pixels; e.g. (320-60)/12 = 21.
            this.rowSpacing = (this.getHeight() - 60) / this.itemCount;
         }

         // Scrolls so the selection sits in the last visible slot; e.g. selection 12 with 10 rows
         // gives firstVisible 2 and draws the selection at slot 10.
         if(this.selectedIndex >= visibleRows) {
            firstVisible = this.selectedIndex - visibleRows;
         }

         if(!this.imageLoaded) {
            try {
               // A length above 1 means at least one item, since loadItems leaves the last slot
               // empty.
               if(!this.noItems && this.selectedIndex > -1 && this.itemImageIds.length > 1) {
                  this.loadImageAsync("1024" + this.itemImageIds[this.selectedIndex]);
               }
            } catch (Exception e) {
               System.out.println("An error" + e.toString());
            }
         }

         // When the game flags another image, the selected item's image is fetched again and the
         // flag is consumed here.
         if(this.game.hasOtherImage) {
            this.game.hasOtherImage = false;

            try {
               if(this.itemImageIds.length > 1) {
                  this.loadImageAsync("1024" + this.itemImageIds[this.selectedIndex]);
               }
            } catch (Exception e) {
               System.out.println("Error: " + e.toString());
            }
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(0);
         if(this.menuMode == 1) {
            graphics.setColor(100, 100, 100);
            graphics.fillRect(0, 0, this.getWidth(), this.lineHeight + 1);
            // Tab labels sit side by side, each starting after the widths of the labels before it;
            // the current tab gets the highlight colour and the others grey.
            if(this.category == 1) {
               graphics.setColor(15458351);
               graphics.drawString(" EQ ", 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.setColor(150, 150, 150);
               graphics.drawString(" EQ ", 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            if(this.category == 2) {
               graphics.setColor(15458351);
               graphics.drawString(" Resources ", this.eqTabWidth, 0, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.setColor(150, 150, 150);
               graphics.drawString(" Resources ", this.eqTabWidth, 0, Graphics.TOP | Graphics.LEFT);
            }

            if(this.category == 3) {
               graphics.setColor(15458351);
               graphics.drawString(" Misc ", this.eqTabWidth + this.resourcesTabWidth, 0, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.setColor(150, 150, 150);
               graphics.drawString(" Misc ", this.eqTabWidth + this.resourcesTabWidth, 0, Graphics.TOP | Graphics.LEFT);
            }

            if(this.category == 4) {
               graphics.setColor(15458351);
               graphics.drawString(" Quest scrolls ", this.eqTabWidth + this.resourcesTabWidth + this.miscTabWidth, 0, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.setColor(150, 150, 150);
               graphics.drawString(" Quest scrolls", this.eqTabWidth + this.resourcesTabWidth + this.miscTabWidth, 0, Graphics.TOP | Graphics.LEFT);
            }
         }

         graphics.setColor(16777215);
         if(!this.noItems) {
            // Stops before the empty last slot, so the loop covers only the items.
            for(int row = firstVisible; row < this.itemCount - 1; ++row) {
               if(this.selectedIndex == row) {
                  // Only the selected row draws the item image, near the top middle just below the
                  // tab bar.
                  graphics.drawImage(this.itemImage, this.getWidth() / 2 - 20, this.lineHeight + 2, Graphics.TOP | Graphics.LEFT);
                  graphics.setColor(27, 148, 228);
                  graphics.fillRect(0, (row - firstVisible) * (this.lineHeight + 5) + 60, this.getWidth() - 4, this.lineHeight + 5);
                  graphics.setColor(16777215);
               }

               graphics.drawString(this.itemNames[row], 5, (row - firstVisible) * (this.lineHeight + 5) + 60, Graphics.TOP | Graphics.LEFT);
               graphics.drawString(this.itemDetails[row], this.getWidth() - 5, (row - firstVisible) * (this.lineHeight + 5) + 60, Graphics.TOP | Graphics.RIGHT);
            }

            // The bar appears only when the items outnumber the visible rows.
            if(this.itemCount > visibleRows) {
               this.paintScrollbar(graphics, firstVisible);
            }
         }

         if(this.noItems) {
            // With itemCount at 0, mode 2 hides Take and Look below and the Use key in mode 1
            // sends nothing.
            this.itemCount = 0;
            graphics.drawImage(this.game.createFilledImage(this.getWidth() - 20, 50, 0xBB884444), 10, this.getHeight() - 70 - this.lineHeight - 5, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString("No items", 39, this.getHeight() - 50 - this.lineHeight - 5, Graphics.TOP | Graphics.LEFT);
         }

         GameCanvas.drawStatusBar(graphics, this.getHeight(), this.getWidth(), this.lineHeight);
         if(this.message.length() > 0) {
            String[] lines = this.game.wrapText(this.message, this.getWidth() - 20, this.font);
            // The box height leaves one spare line; e.g. two lines at a font height of 15 give 45
            // pixels, with the text starting one line below textTop.
            int boxHeight = (lines.length + 1) * this.font.getHeight();
            int textTop = this.getHeight() - boxHeight - 10 - this.lineHeight;
            graphics.drawImage(this.game.createFilledImage(this.getWidth(), boxHeight, 0xEE581010), 0, this.getHeight() - boxHeight - this.lineHeight - 5, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);

            for(int line = 0; line != lines.length; ++line) {
               graphics.drawString(lines[line], 10, textTop + (line + 1) * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawString("Ok", this.getWidth() / 2, this.getHeight() - 4 - this.lineHeight, Graphics.TOP | Graphics.LEFT);
         } else if(!this.showingOptions) {
            if(this.menuMode == 1) {
               graphics.drawString("Use", 5, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
               graphics.drawString("Look", this.getWidth() / 2 - this.giveWidth / 2, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
               graphics.drawString("Exit", this.getWidth() - this.exitWidth - 4, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
            }

            if(this.menuMode == 2) {
               if(this.itemCount > 0) {
                  graphics.drawString("Take", 5, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
                  graphics.drawString("Look", this.getWidth() / 2 - this.giveWidth / 2, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
               }

               graphics.drawString("Continue", this.getWidth() - this.font.stringWidth("Continue") - 4, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
            }
         }

         // Clears painting and replays any repaint asked for during this paint.
         this.painting = false;
         this.repaintIfReady();
      }
   }

   private void paintScrollbar(Graphics graphics, int firstVisible) {
      // The bar length is listHeight scaled twice by visibleRows/itemCount, and its top moves
      // rowSpacing per hidden row; e.g. 20 items, 10 rows, a lineHeight of 15 and a height of 320
      // give listHeight 460, barBase 230, length 115 and rowSpacing 13, so a firstVisible of 2
      // puts the top at 86.
      int barBase = (int)(this.listHeight * this.scale);
      double barLength = barBase * this.scale;
      double barTop = firstVisible * this.rowSpacing;
      graphics.setColor(150, 150, 150);
      graphics.fillRoundRect(this.getWidth() - 4, (int)barTop + 60, 4, (int)barLength, 5, 5);
   }

   public final void keyPressed(int keyCode) {
      // Any key clears the pending flag and forces a fresh image load on the next paint.
      this.game.requestPending = false;
      this.imageLoaded = false;
      if(this.busy) {
         return;
      }

      if(this.game.requestPending) {
         return;
      }

      this.busy = true;
      // While a message is showing, the key only dismisses it and does nothing else.
      if(this.message.length() > 0) {
         this.showingOptions = false;
         this.message = "";
         this.requestRepaint();
         this.busy = false;
         return;
      }

      if(this.menuMode == 1) {
         // An empty tab has no item at the selection: the index error is caught as in the loot
         // view below, so busy and the pending flag are cleared again.
         if(keyCode == this.starter.LEFT_KEY && this.itemCount > 0) {
            try {
               this.game.requestPending = true;
               // The index adds six per page; e.g. selection 2 on page 1 sends itemImageIds[8].
               this.starter.useItem(this.itemImageIds[this.selectedIndex + this.pageIndex * 6]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.game.requestPending = false;
            }
         }

         // Returns here, so in mode 1 fire never reaches the options handling or list navigation
         // below.
         if(!this.showingOptions && keyCode == this.starter.FIRE_KEY) {
            try {
               this.game.requestPending = true;
               this.starter.lookItem(this.itemImageIds[this.selectedIndex + this.pageIndex * 6]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.game.requestPending = false;
            }
            this.busy = false;
            return;
         }

         if(keyCode == this.starter.JOY_LEFT) {
            // Wraps between 1 and 4; the selection is reset before the new tab's stored list is
            // reparsed.
            --this.category;
            if(this.category < 1) {
               this.category = 4;
            }

            this.selectedIndex = 0;
            this.loadItems();
         }

         if(keyCode == this.starter.JOY_RIGHT) {
            ++this.category;
            if(this.category > 4) {
               this.category = 1;
            }

            this.selectedIndex = 0;
            this.loadItems();
         }
      }

      if(this.menuMode == 2) {
         if(keyCode == this.starter.LEFT_KEY) {
            try {
               this.game.requestPending = true;
               // Sends the id of the selected entry; a missing index clears the pending flag
               // instead.
               this.starter.takeItem(this.itemImageIds[this.selectedIndex + this.pageIndex * 6]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.game.requestPending = false;
               this.busy = false;
            }
         }

         if(keyCode == this.starter.FIRE_KEY) {
            try {
               this.game.requestPending = true;
               this.starter.lookItem(this.itemImageIds[this.selectedIndex + this.pageIndex * 6]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.game.requestPending = false;
               this.busy = false;
            }
         }
      }

      if(this.showingOptions) {
         if(keyCode == this.starter.JOY_UP) {
            // 0 moves the options selection up and 1 moves it down; the key is consumed here.
            this.itemMenu.moveSelection(0);
            this.requestRepaint();
            this.busy = false;
            return;
         }

         if(keyCode == this.starter.JOY_DOWN) {
            this.itemMenu.moveSelection(1);
            this.requestRepaint();
            this.busy = false;
            return;
         }

         if(keyCode == this.starter.RIGHT_KEY) {
            this.showingOptions = false;
            this.requestRepaint();
            this.busy = false;
            return;
         }

         // Option index 2 is Look in the mode-1 menu built by setMenu.
         if(keyCode == this.starter.FIRE_KEY && this.itemMenu.selectedIndex == 2) {
            try {
               this.game.requestPending = true;
               this.starter.lookItem(this.itemImageIds[this.selectedIndex + this.pageIndex * 6]);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
         }
      }

      if(keyCode == this.starter.JOY_UP) {
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            // Wraps to the last item, itemCount-2; e.g. an itemCount of 5 holds four items, so up
            // from 0 selects 3.
            this.selectedIndex = this.itemCount - 2;
         }

         // The previous item's image is dropped so the placeholder shows until the new one loads.
         this.itemImage = this.noImage;
      }

      if(keyCode == this.starter.JOY_DOWN) {
         ++this.selectedIndex;
         if(this.selectedIndex > this.itemCount - 2) {
            this.selectedIndex = 0;
         }

         this.itemImage = this.noImage;
      }

      // Leaves for the map screen and puts the tab, the lists and "No items" back to their opening
      // state, as reset does.
      if(keyCode == this.starter.RIGHT_KEY) {
         this.noItems = false;
         this.category = 1;
         this.game.showMapScreen();
         this.clearLists();
      }

      this.repaint();
      this.busy = false;
   }
}
