package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

/**
 * Shows six equipment slots: 3, 2, 1 and 0 from top to bottom in the centre column, with 4 to the
 * left and 5 to the right of slot 2.
 */
public final class EquipmentCanvas
  extends Canvas
 {
    public boolean imagesLoaded = false; //Indicates whether the images in variable images are loaded.
    public Image[] images = new Image[6]; // equipment images  
    public String[] labels = new String[6]; // equipment labels 

    /**
     * Starts on slot 2, the only slot next to the side slots.
     */
    public int selected = 2;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public String[] parts; // String with all id's of equipment and labels 
    public Starter starter;
    public GameCanvas game;

   public EquipmentCanvas(Starter starter, GameCanvas game) {
        setFullScreenMode(true);
      this.starter = starter;
      this.game = game;
   }

   /**
    * Expects at least 12 colon-separated fields: six image ids, where an empty id means an empty
    * slot, then six labels. Images are fetched under "1024" plus the id.
    */
   public final void loadSlots(String params) // all data of equipment and labels  
   {
      parts = starter.split(params, ":");
  
      for (int i = 0; i < 6; i++) {
         if (parts[i].length() > 0) {
            images[i] = starter.getImage("1024" + parts[i], game.noImage);
         }
      }

      for (int i = 6; i < 12; i++) {
         labels[i - 6] = parts[i];
      }
  
      imagesLoaded = true;
   }

  public final void paint(Graphics g) {
    g.setFont(font);
    //Paint the equipment images for this character
    g.setColor(0); // Set the color to black
    g.fillRect(0, 0, getWidth(), getHeight()); // paint with color
 
    // While a request is pending, only the spinner is drawn over the black background.
    if (game.requestPending) {
        game.drawSpinner(g);
        return;
    }

    // reload the images when the game signals a change
    if (game.hasOtherImage) {
      game.hasOtherImage = false;
 
      for (int i = 0; i < 6; i++) {
        if (parts[i].length() > 0) {
           images[i] = starter.getImage("1024" + parts[i], game.noImage);
        }
      } 
    }

    
    g.setColor(100, 100, 100); // Set the color to grey
    // paint a square for each equipment slot
    g.fillRect(getWidth() / 2 - 25, 5, 40, 40);
    g.fillRect(getWidth() / 2 - 25, 50, 40, 40);
    g.fillRect(getWidth() / 2 - 25, 95, 40, 40);
    g.fillRect(getWidth() / 2 - 25, 140, 40, 40);
    g.fillRect(getWidth() / 2 - 70, 50, 40, 40);
    g.fillRect(getWidth() / 2 + 20, 50, 40, 40);
    
 
    if (imagesLoaded) {
      for (int i = 0; i < 6; i++) {
        if (parts[i].length() > 0) {
           // These positions must match the grey squares above and the outlines below.
           if (i == 3) g.drawImage(images[i], getWidth() / 2 - 25, 5, Graphics.TOP | Graphics.LEFT);
           if (i == 2) g.drawImage(images[i], getWidth() / 2 - 25, 50, Graphics.TOP | Graphics.LEFT);
           if (i == 1) g.drawImage(images[i], getWidth() / 2 - 25, 95, Graphics.TOP | Graphics.LEFT);
           if (i == 0) g.drawImage(images[i], getWidth() / 2 - 25, 140, Graphics.TOP | Graphics.LEFT);
           if (i == 4) g.drawImage(images[i], getWidth() / 2 - 70, 50, Graphics.TOP | Graphics.LEFT);
           if (i == 5) g.drawImage(images[i], getWidth() / 2 + 20, 50, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // draw rectangle around image to be selected
    g.setColor(0xebbd2f); 
    switch (selected) {
       case 0:
          g.drawRect(getWidth() / 2 - 25, 140, 40, 40);
    g.setColor(0xebbd2f); 
    g.drawString(labels[0], 5, 190, Graphics.TOP | Graphics.LEFT); 
          break;
       case 1:
          g.drawRect(getWidth() / 2 - 25, 95, 40, 40);
    g.setColor(0xebbd2f); 
    g.drawString(labels[1], 5, 190, Graphics.TOP | Graphics.LEFT); 
          break;
       case 2:
          g.drawRect(getWidth() / 2 - 25, 50, 40, 40);
    g.setColor(0xebbd2f); 
    g.drawString(labels[2], 5, 190, Graphics.TOP | Graphics.LEFT); 
          break;
       case 3:
          g.drawRect(getWidth() / 2 - 25, 5, 40, 40);
    g.setColor(0xebbd2f); 
    g.drawString(labels[3], 5, 190, Graphics.TOP | Graphics.LEFT); 
          break;
       case 4:
          g.drawRect(getWidth() / 2 - 70, 50, 40, 40);
    g.setColor(0xebbd2f); 
    g.drawString(labels[4], 5, 190, Graphics.TOP | Graphics.LEFT); 
          break;
       case 5:
          g.drawRect(getWidth() / 2 + 20, 50, 40, 40);
    g.setColor(0xebbd2f); 
    g.drawString(labels[5], 5, 190, Graphics.TOP | Graphics.LEFT); 
          break;
    }
 
    // Draw the status bar
    GameCanvas.drawStatusBar(g, getHeight(), getWidth(), game.lineHeight);
    g.setColor(0xffffff); // Set the color to white
    g.drawString("Unequip", 5, getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT); // left soft key label
    g.drawString("Exit",  // right soft key label
    getWidth() - game.font.stringWidth("Exit") - 4, getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
  }
 

   public final void keyPressed(int keyCode) {
      // Up climbs from 0 to 3 and stops at 3. On a side slot, 4 or 5, the overshoot check puts it
      // back, so up does nothing there.
      if (keyCode == starter.JOY_UP) {
          selected++;
          if (selected > 3) selected--;
       }

      if (keyCode == starter.JOY_DOWN) {
          if (selected > 3) selected = 2; // the side slots sit beside slot 2, so down leads to 1
          selected--;
       }

      // Left goes from 5 back to the centre and otherwise to 4. Right mirrors this.
      if (keyCode == starter.JOY_LEFT) {
          if (selected == 5) selected = 2;
          else selected = 4;
       }

      if (keyCode == starter.JOY_RIGHT) {
          if (selected == 4) selected = 2;
          else selected = 5;
       }
  
     if (selected > 5) selected = 4;
     // Down from slot 0 gives -1, which is held at 0 here.
     if (selected < 0) selected = 0;
     if (keyCode == starter.RIGHT_KEY) // RIGHT KEY
        game.showMapScreen();

      if (keyCode == starter.LEFT_KEY) { // LEFT KEY
       // Paint shows the spinner instead of the slots until this flag is cleared.
       game.requestPending = true;
	  starter.deEquip(selected);
	}

     repaint();
   }
}
