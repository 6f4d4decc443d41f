package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import nmea.Starter;

/**
 * Canvas where the player assigns skill points.
 */
public final class SkillCanvas extends Canvas {

	//The unassinged skillpoints
	private int freepoints = 0;

	//The points assigned to each skill
	private int[] skills = new int[7];

	public boolean loaded = false;

	private int padding = 12;

	private int selected = 0;

	private String message = "";

	public GameCanvas game;
	public Starter starter;

	private Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	//the height of a line
	private int lineHeight = font.getHeight()+2;

	public SkillCanvas(Starter starter, GameCanvas game) {
		setFullScreenMode(true);

		this.starter = starter;
		this.game = game;
	}

	/**
	 * Reads the free points and the skill values from a server message.
	 */

	public final void updateStats(byte[] msg) {
		game.requestPending = false;

		// Bytes 4 to 10 hold the free points and six skill values; bytes 0 to 3 are skipped, and a
		// message shorter than 11 bytes throws ArrayIndexOutOfBoundsException.
		freepoints = msg[4];
		skills[0] = msg[5];
		skills[1] = msg[6];
		skills[2] = msg[7];
		skills[3] = msg[8];
		skills[4] = msg[9];
		skills[5] = msg[10];

		// With no points left to spend the game canvas is marked not ready.
		if(freepoints == 0)
			game.ready = false;
	}

	public final void showMessage(String msg) {
		// Only the text before the first ';' is shown, so anything after it is dropped.
		String[] parts = starter.split(msg,";");
		this.message = parts[0];
	}

	/**
	 * Make sure the canvas is repainted.
	 */

	public final void refresh() {
		repaint();
	}

	/**
	 * The method called when the canvas needs to paint itself.
	 */

	public final void paint(Graphics g) {

		if(game.requestPending) {
			game.drawSpinner(g);
			return;
		}

		//Clear the screen;
		g.setFont(font);
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		//Paint the points to be assigned
		g.setColor(0xc8ffc8);
		g.drawString("You have " + freepoints +
				" unused skillpoints", 5, lineHeight, Graphics.BOTTOM | Graphics.LEFT);

		g.setColor(50, 50, 50);
		// The highlight row tracks selection: row n starts at (lineHeight + padding) * (n + 1),
		// just under the header line.
		g.fillRect(0, (lineHeight + padding) * (selected + 1),
				getWidth(), lineHeight + padding - 2);

		//Paint Status
		g.setColor(0xebe02f);
		g.drawString("Agility",
				5, lineHeight+padding, Graphics.TOP | Graphics.LEFT);
		// Bar width is skill percent of screen width; a value of 50 on a 240 pixel screen gives a
		// 120 pixel bar, and values above 100 run past the edge.
		int barWidth = getWidth() * skills[0] / 100;
		g.setColor(0xff8d00);
		g.fillRect(5, lineHeight + (lineHeight + padding) * 1, barWidth,  8);

		g.setColor(0xebe02f);
		g.drawString("Endurance",
				5, (lineHeight + padding) * 2, Graphics.TOP | Graphics.LEFT);
		barWidth = getWidth() * skills[1] / 100;
		g.setColor(0xff8d00);
		g.fillRect(5, lineHeight + (lineHeight + padding) * 2, barWidth, 8);

		g.setColor(0xebe02f);
		g.drawString("Strength",
				5, (lineHeight + padding) * 3, Graphics.TOP | Graphics.LEFT);
		barWidth = getWidth() * skills[2] / 100;
		g.setColor(0xff8d00);
		g.fillRect(5, lineHeight + (lineHeight + padding) * 3, barWidth, 8);

		g.setColor(0xebe02f);
		g.drawString("Wisdom",
				5, (lineHeight + padding) * 4, Graphics.TOP | Graphics.LEFT);
		barWidth = getWidth() * skills[3] / 100;
		g.setColor(0xff8d00);
		g.fillRect(5, lineHeight + (lineHeight + padding) * 4, barWidth, 8);

		//Draw the class and info link
		g.setColor(0xebe02f);
		g.drawString("Classes",
				5, (lineHeight + padding) * 5 + lineHeight/2, Graphics.TOP | Graphics.LEFT);
		g.drawString("Class Attributes",
				5, (lineHeight + padding) * 6 + lineHeight/2, Graphics.TOP | Graphics.LEFT);
		g.drawString("Help",
				5, (lineHeight + padding) * 7 + lineHeight/2, Graphics.TOP | Graphics.LEFT);


		//Draw the statusbar
		GameCanvas.drawStatusBar(g, getHeight(), getWidth(), lineHeight);


		/**
		 * Show message
		 */

		if (message.length() > 0) {
			String[] lines = game.wrapText(message, getWidth() - 20, font);
			// One extra line of height leaves room for the "Ok" prompt under the wrapped text.
			int ht = (lines.length+1) * font.getHeight();
			int ty = getHeight() - ht - 10 - lineHeight;
			g.drawImage(game.createFilledImage(getWidth(), ht, 0xee581010), 0, getHeight() - ht - lineHeight - 5, Graphics.LEFT | Graphics.TOP);
			// The filled image is made anew on each paint, so a collection is asked for right
			// after it is drawn.
			System.gc();
			g.setColor(0xffffff);
			for (int i = 0; i != lines.length; ++i) {
				g.drawString(lines[i], 10, ty + (i + 1) * font.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			g.drawString("Ok", getWidth()/2, getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);
		} else {

			//Left and right keybindings
			if(selected > -1 && selected < 4)
				g.drawString("Add", 5,
					getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);
			
			g.drawString("Info",
					getWidth()/2 - font.stringWidth("Assult")/2, getHeight() - 4 - lineHeight,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("Exit", getWidth() - font.stringWidth("Retreat") - 4,
				getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);

		}

		//On the first paint show the loading screen and request the skills
		if(!loaded) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0x8888ff);
			g.drawString("Loading character....", 5, 20, Graphics.BOTTOM | Graphics.LEFT);
			game.requestPending = true;
			starter.getSkills();
			loaded = true;
		}
	}

	public final void keyPressed(int keyCode) {

		// While a message is open any key closes it and reloads the skills; the key is not used
		// for navigation.
		if (message.length() > 0) {
			starter.getSkills();
			message = "";
			refresh();
			return;
		}

		if (keyCode == starter.JOY_UP)
			selected--;
		if (keyCode == starter.JOY_DOWN)
			selected++;

		// Selection wraps over rows 0 to 6: four skills, then the class, attributes and help
		// links.
		if (selected > 6)
			selected = 0;
		if (selected < 0)
			selected = 6;

		//Add a skill point
		if(keyCode==starter.LEFT_KEY && selected > -1 && selected < 4) {
			starter.UpdateSkill(selected);
			this.message = "Adding skill point";
		}

		if ((keyCode == starter.RIGHT_KEY)){
			starter.getSkills();
			game.showMapScreen();
		}

		if (keyCode == starter.FIRE_KEY) {

			//If we are on a skill get its info
			if(selected > -1 && selected < 4) {
				// The spinner stays up until the server reply clears requestPending.
				game.requestPending = true;
				starter.getSkillInfo(selected);
			}

			//If on class link
			if(selected == 4)
				showMessage("WARRIOR = STR+AGI#Bonus:BATTLE STANCE##"+
						"BATTLE MAGE = STR+WIS#Bonus:ANCIENT LORE##"+
						"PALADIN = STR+END#Bonus:HOLY CRUSADE##"+
						"ROUGE = AGI + WIS#Bonus:SNEAK ATTACK##"+
						"RANGER = AGI + END#Bonus:FAST METABOLISM##"+
						"DRUID = WIS + END#Bonus:ONE WITH NATURE");
			//If on "class attributes" link
			if(selected == 5)
				showMessage("CLASS ATTRIBUTES#BATTLE STANCE: +10% Health Points##"+
						"ANCIENT LORE: +10% Mana Points##"+
						"HOLY CRUSADE: +10% Defense Value##"+
						"SNEAK ATTACK: +10% Attack Power##"+
						"FAST METABOLISM: +25% Mana Regeneration##"+
						"ONE WITH NATURE: +25% Health Regeneration");
			//If on help link
			if(selected == 6)
				showMessage("Your two characteristics with the most points"+
						" will determine your class. Each class will get "+
						"a class specific bonus. This bonus is added to your "+
						"characters existing bonuses.");
		}

		//Make sure changes are painted
		refresh();
		return;
	}
}
