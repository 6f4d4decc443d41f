package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 
 * A generic menu canvas that can be called from any other canvas. 
 * 
 */
public final class MenuCanvas extends Canvas {

	/* main menu items.*/
	public Vector items = new Vector();

	/* actions in relation to the menu items, store id related to each item.*/
	public Vector actions = new Vector();

	/*reference to a Font object*/
	public Font font;
	
	/*Flag indicating if the menu is active*/
	public boolean active = false;

	/*size of an single menu entry on the screen*/
	private int lineHeight;

	/*measurements of the different menu items on the bottom bar*/
	private int centerX;
	private int actionWidth;
	private int statsWidth;
	private int okWidth;
	private int cancelWidth;

	/* width of the menu popup. Changes per menu content. */
	private int menuWidth = 0;
	
	/* selected index*/
	public int selectedIndex = 0;

	/**
	 * Constructor.
	 */
	public MenuCanvas() {
		this.setFullScreenMode(true);
		centerX = (this.getWidth() / 2);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		actionWidth = font.stringWidth("Action");
		statsWidth = font.stringWidth("Stats");
		okWidth = font.stringWidth("Ok");
		cancelWidth = font.stringWidth("Cancel");
	}
	
	/**
	 * Moves the selection in the menu.
	 * 
	 * @param direction indicating upwards = 0 , downwards = 1
	 */
	public final void moveSelection(int direction) {
		if (direction == 0) {
			selectedIndex--;
			// Selection wraps at both ends. With an empty menu, moving up leaves the index at -1
			// and moving down sets it to 0.
			if (selectedIndex < 0) selectedIndex = items.size() - 1;
		}
		// Any direction other than 0 or 1 leaves the selection unchanged.
		if (direction == 1) {
			selectedIndex++;
			if (selectedIndex >= items.size()) selectedIndex = 0;
		}
	}
	
	/**
	 * Clears the content of the menu.
	 */
	public final void clear() {
		items.removeAllElements();
		actions.removeAllElements();
	}

	/**
	 * Replaces an item in the menu.
	 * 
	 * @param item the item to be removed
	 * @param newItem the new item
	 */
	public final void replaceItem(String item, String newItem) {
		// Only the first equal entry is replaced. The actions vector is not touched, so its index
		// still lines up with the item.
		int index = items.indexOf(item);
		if (index > -1) {
			items.removeElementAt(index);
			items.insertElementAt(newItem, index);
		}
	}

	/**
	 * Returns the menu item at the given index.
	 * 
	 * @param index the item index
	 * @return the menu item
	 */
	public final String getItem(int index) {
		return items.elementAt(index).toString();
	}

	/**
	 * Adds an item and action strings to the menu model.
	 * 
	 * @param item the menu item
	 * @param action the action to be displayed on the bottom bar
	 */
	public final void addItem(String item, String action) {
		items.addElement(item);
		actions.addElement(action);
		// Width is recorded as the item's pixel width plus 14, but only when the item is wider
		// than the current stored width. Because of the padding, an item up to 14 px wider than an
		// earlier one does not widen the menu.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (font.stringWidth(item) > menuWidth) {
			menuWidth = font.stringWidth(item) + 14;
		}
	}

	public final void paint(Graphics graphics) {
	}

	/**
	 * Draws the popup menu graphics.
	 * 
	 * @param graphics the drawing interface
	 */
	public final void drawMenu(Graphics graphics) {
		//initalize menu coordinates and measures
		int menuTop = this.getHeight() - (items.size() + 1) * lineHeight - 5; 		
		int menuLeft = (this.getWidth() / 2) - (this.menuWidth / 2); 		
		int height = items.size() * lineHeight;

		//draw menu
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setColor(0xFF8D00);
		graphics.fillRect(menuLeft-4, menuTop + 1, menuWidth + 9, height - 1);

		//selection indicators
		graphics.setColor(0xFFFFFF);
		// This highlight assumes selectedIndex lies within 0 to size-1. No bounds check is done
		// here.
		graphics.fillRect(menuLeft-4, menuTop + 1 + selectedIndex*lineHeight, menuWidth + 9, lineHeight);

		//draw borders
		graphics.setColor(0x000000);
		graphics.drawRect(menuLeft-5, menuTop, menuWidth + 10, height);
		
		//draw menu items
		for (int c = 0; c < items.size(); c++) {
			graphics.setColor(0x000000);
			graphics.drawString(String.valueOf(items.elementAt(c)), menuLeft, lineHeight * (c + 1) + menuTop, Graphics.BOTTOM | Graphics.LEFT);
		}
		//draw bottom bar entries - ok/cancel
		graphics.drawString("Ok", centerX - (okWidth / 2), this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);			
		graphics.drawString("Cancel", this.getWidth()- cancelWidth - 4, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);			
	}	
	
	/**
	 * Draws the actionbar when walking on the map.
	 * 
	 * @param graphics the drawing interface
	 */
	public final void drawActionBar(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.drawString("Enter", 5, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);			
		graphics.drawString("Menu", centerX - (actionWidth / 2), this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);			
		// The "Look" label is placed using the width of "Stats", so its right edge lands about 4
		// px in only when both words are the same width.
		graphics.drawString("Look", this.getWidth()- statsWidth - 4, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);			
	}	

	/**
	 * Draws the actionbar when placing objects on the map.
	 * 
	 * @param graphics the drawing interface
	 */
	public final void drawPlaceObjectBar(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.drawString("Place object", 5, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);			
		graphics.drawString("Cancel", this.getWidth()- font.stringWidth("Cancel") - 4, this.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);			
	}
	
}
