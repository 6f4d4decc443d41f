package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

/**
 * 
 * Item shop canvas used for item trading. 
 * 
 */
public final class ShopCanvas extends Canvas {
	
	/* shop mode: 1 = sell, 2 = buy*/
	public int mode = 0;

	/* reference to game canvas instance*/ 
	public GameCanvas game;

	/* reference to Starter instance, which does the NMEA comms*/  
	public Starter starter;
	
	/*images rendered on canvas*/
	public Image itemImage;

	/* items the npc will sell and the player is owns*/
	public String[] itemIds;
	public String[] itemNames;
	public String[] itemPrices;
	public String[] itemOwned;
	public Image placeholderImage;
	public int itemCount;
	public int selected = 0;
	public boolean loading;
	
	/*scrollbar*/ 
	public double scrollScale = 0;
	public double rowScale = 0;

	/*error / info message*/ 
	public String message = "";
	
	/*sizes of the single columns*/
	private Font font;
	private int lineHeight;
	public int backWidth;
	public int lookWidth;
	public int priceWidth;
	public int ownsWidth;
	public int listHeight = 0;

	/*index of the first visible item*/
    public int scrollOffset = 0;
	
	/**
	 * Constructor.
	 * 
	 * @param starter the Starter instance
	 * @param game the game canvas
	 */
	public ShopCanvas(Starter starter, GameCanvas game) {
		this.setFullScreenMode(true);
		this.game = game;
		this.starter = starter;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 3;
		backWidth = font.stringWidth("Back");
		lookWidth = font.stringWidth("Look");
		priceWidth = font.stringWidth("Price") + 4;
		ownsWidth = font.stringWidth("Owns") + 1;
	}
	
	/**
	 * Loads the shop items supplied by the NPC.
	 * 
	 * @param data item entries separated by ":", their fields by ";" (id;name;price;owned)
	 */
	public final void loadItems(String data) {
		loading = true;
		scrollOffset = 0;
		selected = 0;
		try {
			placeholderImage = Image.createImage("/res/noimage.png");
			itemImage = placeholderImage;
		} catch (java.io.IOException e) {
		}
		String[] toks = starter.split(data, ":");
		// The last token is dropped, which assumes the message ends with ":". For example,
		// "a;b;1;0:" gives a single item. Each entry needs all four fields or it throws.
		itemCount = toks.length - 1;
		itemIds = new String[itemCount];
		itemNames = new String[itemCount];
		itemPrices = new String[itemCount];
		itemOwned = new String[itemCount];
		for (int c = 0; c <= itemCount - 1; c++) {
			String[] itemToks = starter.split(toks[c], ";");
			itemIds[c] = itemToks[0];
			itemNames[c] = itemToks[1];				
			itemPrices[c] = itemToks[2];
			itemOwned[c] = itemToks[3];
		}
		try {
			// An empty list makes index 0 out of range. The placeholder is then kept.
			itemImage = starter.getImage("1024"+itemIds[selected], placeholderImage);
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		loading = false;
	}

	/**
	 * Sets an error or info message to display.
	 * 
	 * @param msg the message
	 */
	public final void setMessage(String msg) {
		// Only the text before the first ";" is shown.
		message = starter.split(msg, ";")[0];
	}

	/**
	 * When an item is sold take one item from its count.
	 * 
	 * @param itemId the removed item
	 */
	public final void decrementOwned(String itemId) {
		int index = findItemIndex(itemId);
		// findItemIndex returns 0 when there is no match, so an unknown id changes the first
		// item's count. A count that is not numeric throws.
		itemOwned[index] = String.valueOf(Integer.parseInt(itemOwned[index])-1);
		this.repaint();
	}
	
	/**
	 * When an item has been bought add one to the total count.
	 * 
	 * @param itemId the added item
	 */
	public final void incrementOwned(String itemId) {
		int index = findItemIndex(itemId);
		itemOwned[index] = String.valueOf(Integer.parseInt(itemOwned[index])+1);
		this.repaint();
	}	

	/**
	* Returns index of a requested item id
	* 
	* @param itemId the requested item
	* @return integer index of the specified item.
	*/
    private int findItemIndex(String itemId) {
		int index = 0;
		// The whole list is searched, as the selection can sit above scrollOffset, and only an
		// equal id matches, so 5 does not match 55.
		for (int c = 0; c <= itemCount - 1; c++) {
			if (itemIds[c].equals(itemId)) {
				index = c;
			}
		}
		return index;
	}
	
	public final void paint(Graphics graphics) {
		graphics.setFont(font);
		if (loading) return;
		// The rows that fit are the height minus 100, divided by the row height, minus one. For
		// example, 320 px with a 15 px row gives 13.
		int actionPerPage = (this.getHeight() - 100) / lineHeight;
		actionPerPage--;
		// The offset is only ever raised here. When scrolling back up, it stays where it was until
		// selected reaches 0 from above.
		if (selected >= actionPerPage) {
			scrollOffset = selected - actionPerPage;
		}
		if (itemCount > 0) scrollScale = (double) actionPerPage / (double) itemCount;
		listHeight = (itemCount * lineHeight) + 60 ; 
		// Integer division happens before the result is stored.
		if (itemCount > 0) rowScale = ((this.getHeight() - 60) / itemCount);
		if (game.hasOtherImage) {
			game.hasOtherImage = false;
		}
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(0x323232);
		graphics.fillRect(0, 60 - lineHeight, this.getWidth(), lineHeight - 2);		
		graphics.setColor(0xEBE02F);
		graphics.drawString("Item name", 2, 60 - lineHeight, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("Price", this.getWidth() - priceWidth - 2, 60 - lineHeight, Graphics.TOP | Graphics.RIGHT);
		graphics.drawString("Owns", this.getWidth() - ownsWidth, 60 - lineHeight, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xFFFFFF);
		for (int c = scrollOffset; c <= itemCount - 1; c++) {
			if (selected == c) {
				graphics.drawImage(itemImage, this.getWidth() / 2 - 20, 0, Graphics.TOP | Graphics.LEFT);				
				graphics.setColor(0x1B94E4);
				graphics.fillRect(0, (c - scrollOffset) * lineHeight + 60 , this.getWidth(), lineHeight - 4);
				graphics.setColor(0xFFFFFF);				
			} 
			graphics.drawString(itemNames[c], 2, (c - scrollOffset) * lineHeight + 60 , Graphics.TOP | Graphics.LEFT);												
			graphics.drawString(itemPrices[c], this.getWidth() - priceWidth - 3, (c - scrollOffset) * lineHeight + 60 , Graphics.TOP | Graphics.RIGHT);			
			graphics.drawString(itemOwned[c], this.getWidth() - 7, (c - scrollOffset) * lineHeight + 60 , Graphics.TOP | Graphics.RIGHT);			
		}
		drawScrollBar(graphics, scrollOffset);
		GameCanvas.drawStatusBar(graphics, this.getHeight(), this.getWidth(), lineHeight - 3);

		if (message.length() > 0) {
			String[] toks = game.wrapText(message , this.getWidth() - 20, font);
			int textHeight = (toks.length + 1) * font.getHeight();
			int tempHeight = (this.getHeight() - textHeight) - 10 - lineHeight - 10; 
			graphics.drawImage(game.createFilledImage(this.getWidth(), textHeight, 0xEE581010), 0, this.getHeight() - textHeight - lineHeight - 15, Graphics.TOP | Graphics.LEFT);
			System.gc();			
			graphics.setColor(0xFFFFFF);
			for (int c = 0; c != toks.length; c++) 	{
				graphics.drawString(toks[c], 10, tempHeight + (c + 1) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawString("Ok", this.getWidth() / 2, this.getHeight() - 4 - lineHeight + 7, Graphics.TOP | Graphics.LEFT);									
			// While a message is shown, the mode labels and soft keys are not drawn.
			return;
		} 
		if (mode == 1) 
			graphics.drawString("Sell", this.getWidth() / 2 - lookWidth/2 , this.getHeight() - 4 - lineHeight + 7, Graphics.TOP | Graphics.LEFT);									

		if (mode == 2) 
			graphics.drawString("Buy", this.getWidth() / 2 - lookWidth/2 , this.getHeight() - 4 - lineHeight+ 7, Graphics.TOP | Graphics.LEFT);									

		graphics.drawString("Look", 5, this.getHeight() - 4 - lineHeight + 7, Graphics.TOP | Graphics.LEFT);												
		graphics.drawString("Exit", this.getWidth() - backWidth - 4 , this.getHeight() - 4 - lineHeight + 7, Graphics.TOP | Graphics.LEFT);									
	}

	/**
	* Draws item scrollbar.
	* 
	* @param offset the current scroll offset
	*/
	private void drawScrollBar(Graphics graphics, int offset) {
		double barTop = offset * rowScale;
		int barBase = (int) (listHeight * scrollScale);
		double height = barBase * scrollScale;
		graphics.setColor(0x969696);
		graphics.fillRoundRect(this.getWidth() - 4, (int) barTop + 60, 4, (int) height, 5, 5);
    }

	public final void keyPressed(int keyCode) {
		// Buy and sell happen only while no message is showing and the list has items. A FIRE that
		// closes a message sends nothing, because the message check comes first.
		if (message.length() == 0 && keyCode == starter.FIRE_KEY && itemCount > 0) {
			if (mode == 1) {
				starter.sellItem(itemIds[selected]);			
			}			
			if (mode == 2) {
				starter.buyItem(itemIds[selected]);			
			}						
		}
		if (message.length() > 0 && keyCode == starter.FIRE_KEY) message = "";
		if (keyCode == starter.JOY_UP) { 	
			if (selected == 0) {
				return;
			} else {
				selected--;				
				itemImage = starter.getImage("1024"+this.itemIds[selected], placeholderImage);
			}			
		}
		if (keyCode == starter.JOY_DOWN) {
			// With zero items there is nothing below, so selected stays 0.
			if (selected >= itemCount - 1) {
				return;
			}
			else {
				selected++;				
				itemImage = starter.getImage("1024"+this.itemIds[selected], placeholderImage);
			}			
		}
		if (keyCode == starter.RIGHT_KEY) {
			game.showMapScreen();
			starter.forcesendLongLat();
		    System.gc();
		}
		if (keyCode == starter.LEFT_KEY && itemCount > 0) starter.lookItem(itemIds[selected]);
		this.repaint();
	}	
}
