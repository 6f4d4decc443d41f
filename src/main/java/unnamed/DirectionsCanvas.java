/*
 * Lists the directions offered by the server and sends the chosen one back. setDirections must run
 * before the first paint, because paint and keyPressed read the id and label arrays it builds. It
 * parses ';'-separated "id:label" entries and resets the selection. The arrow keys move a
 * highlight; fire or the left key request the highlighted direction through Starter and switch to
 * the map screen, while the right key returns to the map without a request.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import nmea.Starter;

public final class DirectionsCanvas extends Canvas {
   public GameCanvas game;
   public Starter starter;
   private String[] directionLabels;
   private String[] directionIds;
   /**
    * Raw entries from the last setDirections call; each parsed id and its label share one index in
    * the two arrays above.
    */
   private String[] directionEntries;
   private int selectedIndex = 0;
   private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   /**
    * Two pixels of padding per row; every row on this screen is placed at a multiple of this
    * height.
    */
   private int lineHeight = this.font.getHeight() + 2;

   public DirectionsCanvas(Starter starter, GameCanvas game) {
      this.setFullScreenMode(true);
      this.starter = starter;
      this.game = game;
   }

   public final void setDirections(String data) {
      String[] parts = null;
      this.directionEntries = this.starter.split(data, ";");
      this.selectedIndex = 0;
      int count = this.directionEntries.length;
      // One slot fewer than the split entries, e.g. three entries give two directions.
      this.directionIds = new String[count - 1];
      this.directionLabels = new String[count - 1];

      // The last entry after the final ';' is not a direction
      for(int index = 0; index < count - 1; ++index) {
         // parts[0] is the id sent when the entry is chosen and parts[1] is the label drawn in the
         // list.
         parts = this.starter.split(this.directionEntries[index], ":");
         this.directionIds[index] = parts[0];
         this.directionLabels[index] = parts[1];
      }

      this.repaint();
   }

   public final void paint(Graphics graphics) {
      graphics.setFont(this.font);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.setColor(100, 100, 100);
      graphics.fillRect(0, 0, this.getWidth(), this.lineHeight + 1);
      graphics.setColor(255, 255, 255);
      graphics.drawString("Available direction", 5, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(27, 148, 228);
      // Row 0 is the title bar and row 1 stays blank, so entry i sits at row i+2; with a
      // lineHeight of 14 the first entry is drawn at y 28.
      graphics.fillRect(0, this.lineHeight * (this.selectedIndex + 2), this.getWidth(), this.lineHeight);
      graphics.setColor(255, 255, 255);

      for(int index = 0; index < this.directionIds.length; ++index) {
         graphics.drawString(this.directionLabels[index], 5, this.lineHeight * (index + 2), Graphics.TOP | Graphics.LEFT);
      }

      GameCanvas.drawStatusBar(graphics, this.getHeight(), this.getWidth(), this.lineHeight);
      graphics.setColor(0);
      graphics.drawString("Show me the way", 5, this.getHeight() - 4 - this.lineHeight, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("Exit", this.getWidth() - this.font.stringWidth("Retreat") - 4, this.getHeight() - 4 - this.lineHeight, Graphics.TOP | Graphics.LEFT);
   }

   public final void keyPressed(int keyCode) {
      if(keyCode == this.starter.JOY_UP) {
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            ++this.selectedIndex;
         }
      }

      if(keyCode == this.starter.JOY_DOWN) {
         ++this.selectedIndex;
         // Clamps at the last entry; with no directions this decrements back to 0.
         if(this.selectedIndex >= this.directionIds.length) {
            --this.selectedIndex;
         }
      }

      // With no directions there is nothing to choose, so fire and the left key do nothing.
      if(keyCode == this.starter.FIRE_KEY && this.directionIds.length > 0) {
         // Set before the request so the map screen paints the spinner instead of the map while
         // the flag stays set.
         this.game.requestPending = true;
         this.starter.getDirections(this.directionIds[this.selectedIndex]);
         // The selection goes back to the top so the next list opens on its first entry.
         this.selectedIndex = 0;
         this.game.showMapScreen();
         this.starter.popMessage("Follow the arrow.");
      }

      if(keyCode == this.starter.LEFT_KEY && this.directionIds.length > 0) {
         this.game.requestPending = true;
         this.starter.getDirections(this.directionIds[this.selectedIndex]);
         this.selectedIndex = 0;
         this.game.showMapScreen();
         this.starter.popMessage("Follow the arrow.");
      }

      if(keyCode == this.starter.RIGHT_KEY) {
         this.game.showMapScreen();
      }

      this.repaint();
   }
}
