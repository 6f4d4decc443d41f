/*
 * Draws a map of server-supplied markers with a movable crosshair. setMarkers parses ';'-separated
 * marker entries of ':' fields into mapRows and fetches one image per marker. paint draws each
 * image at its stored position, names the marker under the crosshair and marks the current area's
 * marker. The loading flag is raised while parsing or painting, and refresh repaints only when it
 * is down.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

public final class MapCanvas extends Canvas {
   public GameCanvas game;
   public Starter starter;
   /**
    * Per marker: [0] is the id plus one, [1] and [2] the image position, [3] and [4] the marker
    * point, and [5] the name.
    */
   private String[][] mapRows;
   public Image[] markerImages = new Image[11];
   public Image noImage;
   public Image currentMarkerImage;
   /**
    * True while setMarkers or paint runs; refresh skips repainting then.
    */
   public boolean loading = true;
   /**
    * Crosshair position in pixels, moved by the game-action keys.
    */
   public int cursorX = 50;
   public int cursorY = 50;
   /**
    * Raw id of the current area as received, without the +1 added to the ids in mapRows.
    */
   public String currentMarkerId = "0";
   private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private int lineHeight = this.font.getHeight();

   public MapCanvas(Starter starter, GameCanvas game) {
      this.setFullScreenMode(true);
      this.game = game;
      this.starter = starter;

      try {
         this.noImage = Image.createImage("/res/noimage.png");
         this.currentMarkerImage = Image.createImage("/res/currentDimension.png");
      } catch (IOException e) {
      }

   }

   public final void setMarkers(String data) {
      this.loading = true;
      String[] entries = this.starter.split(data, ";");
      this.mapRows = new String[entries.length][7];
      // Replaces the 11-slot array with one slot per entry.
      this.markerImages = new Image[entries.length];

      int index;
      // The last two entries are not markers; e.g. 5 entries give markers 0 to 2, the loop ends
      // with index 3, and the current id is read from entries[4].
      for(index = 0; index < entries.length - 2; ++index) {
         String[] fields = this.starter.split(entries[index], ":");
         // Stored one above the received id, e.g. a received 4 is kept as "5", and the image key
         // ends in that number.
         this.mapRows[index][0] = String.valueOf(Integer.parseInt(fields[0]) + 1);
         // Images are fetched synchronously here, with noImage as the fallback.
         this.markerImages[index] = this.starter.getImage("8192" + Integer.parseInt(this.mapRows[index][0]), this.noImage);
         this.mapRows[index][1] = fields[1];
         this.mapRows[index][2] = fields[2];
         this.mapRows[index][3] = fields[3];
         this.mapRows[index][4] = fields[4];
         this.mapRows[index][5] = fields[5];
      }

      // The entry after the marker list holds the id of the current area
      this.currentMarkerId = entries[index + 1];
      this.loading = false;
   }

   public final void refresh() {
      if(!this.loading) {
         try {
            this.repaint();
         } catch (Exception e) {
         }
      }

   }

   public final void paint(Graphics graphics) {
      // Raised during painting so that refresh calls made meanwhile are skipped.
      this.loading = true;
      if(this.game.requestPending) {
         this.game.drawSpinner(graphics);
         this.loading = false;
      } else {
         if(this.game.hasOtherImage) {
            this.game.hasOtherImage = false;

            // When the game flags another image, every marker image is fetched again, inside
            // paint.
            for(int index = 0; index < this.mapRows.length - 2; ++index) {
               this.markerImages[index] = this.starter.getImage("8192" + Integer.parseInt(this.mapRows[index][0]), this.noImage);
            }
         }

         graphics.setFont(this.font);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

         int row;
         try {
            for(row = 0; row < this.mapRows.length - 2; ++row) {
               try {
                  graphics.drawImage(this.markerImages[row], Integer.parseInt(this.mapRows[row][1]), Integer.parseInt(this.mapRows[row][2]), Graphics.TOP | Graphics.LEFT);
               } catch (NumberFormatException e) {
               }
            }
         } catch (NullPointerException e) {
            // Before setMarkers has run, mapRows is null, so paint stops here after clearing the
            // screen.
            return;
         }

         for(row = 0; row < this.mapRows.length - 2; ++row) {
            int markerX = 0;
            int markerY = 0;

            try {
               markerX = Integer.parseInt(this.mapRows[row][3]);
               markerY = Integer.parseInt(this.mapRows[row][4]);
            } catch (NumberFormatException e) {
               // A marker with a bad coordinate is skipped, like a bad image position above.
               continue;
            }

            // Matches when the marker lies strictly within 8 pixels on both axes; e.g. with the
            // cursor at (50,50), a marker at (57,43) is named and one at (58,50) is not.
            if(this.cursorX - 8 < markerX && this.cursorX + 8 > markerX && this.cursorY - 8 < markerY && this.cursorY + 8 > markerY) {
               graphics.setColor(15458351);
               graphics.drawString(this.mapRows[row][5], 10, 50, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Adding one to the current id matches the +1 stored in column 0, so in effect the raw
            // ids are compared.
            if(Integer.parseInt(this.currentMarkerId) + 1 == Integer.parseInt(this.mapRows[row][0])) {
               try {
                  // Drawn 6 pixels up and to the left of the marker point.
                  graphics.drawImage(this.currentMarkerImage, markerX - 6, markerY - 6, Graphics.TOP | Graphics.LEFT);
               } catch (NumberFormatException e) {
               }
            }
         }

         graphics.setColor(255, 255, 255);
         graphics.drawLine(this.cursorX, this.cursorY - 5, this.cursorX, this.cursorY + 5);
         graphics.drawLine(this.cursorX - 5, this.cursorY, this.cursorX + 5, this.cursorY);

         try {
            // The legend sits at a fixed position, not one derived from the screen size.
            graphics.drawImage(this.currentMarkerImage, 2, 240, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 255, 255);
            graphics.drawString("= Your current area", 20, 250 - this.lineHeight, Graphics.TOP | Graphics.LEFT);
         } catch (NumberFormatException e) {
         }

         GameCanvas.drawStatusBar(graphics, this.getHeight(), this.getWidth(), this.lineHeight);
         graphics.drawString("Exit", this.getWidth() - this.font.stringWidth("Exit") - 4, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
         this.loading = false;
      }
   }

   public final void keyPressed(int keyCode) {
      // Key code -7 raises the pending flag so paint draws the spinner, shows the map screen and
      // forces a position send through Starter.
      if(keyCode == -7) {
         this.game.requestPending = true;
         this.game.showMapScreen();
         this.starter.forcesendLongLat();
      }

      // The cursor moves 5 pixels with no bound.
      int gameAction = this.getGameAction(keyCode);
      if(gameAction == Canvas.UP) {
         this.cursorY -= 5;
      }

      if(gameAction == Canvas.DOWN) {
         this.cursorY += 5;
      }

      if(gameAction == Canvas.LEFT) {
         this.cursorX -= 5;
      }

      if(gameAction == Canvas.RIGHT) {
         this.cursorX += 5;
      }

      // Repaints only when no parse or paint is in progress.
      this.refresh();
   }
}
