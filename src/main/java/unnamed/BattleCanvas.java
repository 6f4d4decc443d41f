/*
 * Shows one battle with the monster, hit numbers, bars and soft-key labels, and turns keys into
 * calls on starter. The game layer feeds it through setStats for the combat numbers and
 * setMonsterId for the image, then calls requestRepaint, which paints only while paused is false.
 * paint draws one of two views: a victory panel once expGained is set, or the fight view. A help
 * overlay for low maxHp and a death notice can then be drawn over either view. keyPressed does
 * nothing while game.requestPending is true.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

/**
 * 
 * Battle canvas displayed during battle. 
 * 
 */
public final class BattleCanvas extends Canvas {

	/* reference to game canvas instance*/ 
	public GameCanvas game;
	
	/* reference to Starter instance, which does the NMEA comms*/ 
	public Starter starter;
	
	/* if canvas is paused disable repaints*/
	public boolean paused;
	
	/* if pending repaint, handle once the canvas is unpaused*/
	public boolean repaintPending;
	
	/* combat statistics, are set by the packet variable*/
	public byte[] packet;
	public double mana;
	public double health;
	public int heal;
	public int damage;
	public String monsterId = "";
	public String healText = "";
	public String previousHealText = "";
	public String expGained = "";
	public String newLevel = "";
	
	/*flags player death*/ 
	public boolean dead = false;

	/*images rendered during battle*/
	public Image monsterImage;
	public Image placeholderImage;
	public Image blowImage;
	public Image bonesImage;
	
	/*health bars are scaled in relation to these values*/
	public double healthFraction;
	/**
	 * Set once in the constructor, after full-screen mode is on, so later size changes are not
	 * seen.
	 */
	private int centerX;
	private Random random = new Random();
	private Font font;
	private int lineHeight;
	
	/**
	 * Constructor.
	 * 
	 * @param starter the Starter instance
	 * @param game the game canvas
	 */
	public BattleCanvas(Starter starter, GameCanvas game) {
		this.setFullScreenMode(true);
		this.game = game;
		this.starter = starter;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		centerX = (this.getWidth() / 2);
		try {
			//load images
			monsterImage = Image.createImage("/res/noimage.png");
			placeholderImage = Image.createImage("/res/noimage.png");
			blowImage = Image.createImage("/res/b1.png");
			bonesImage = Image.createImage("/res/BonesV002.png");
		} catch (java.io.IOException e) {
		}
	}
	
	/**
	 * Stores the combat statistics when loaded by the Starter class.
	 * 
	 * @param packet the packet loaded by the Starter class
	 */
	public final void setStats(byte[] packet) {
		this.packet = packet;
		// Reads bytes 4 to 7 of the packet, so it must hold at least eight bytes. Java bytes are
		// signed, so each stat ranges from -128 to 127.
		health = this.packet[4];
		mana = this.packet[5];
		heal = this.packet[6];
		damage = this.packet[7];
	}

	/**
	 * Loads the image related to a specific Monster id.
	 * 
	 * @param monsterId the monster id
	 */
	public final void setMonsterId(String monsterId) {
		this.monsterId = monsterId;
		// The image key is "4096" followed by the id, and placeholderImage is passed as the
		// fallback. paint makes the same call again when game.hasOtherImage is set.
		monsterImage = starter.getImage("4096"+monsterId, placeholderImage);
	}

	/**
	 * Requests the repaint of the canvas.
	 */
	public final void requestRepaint() {
		repaintPending = true;
			repaintIfReady();
	}

	/**
	 * If allowed to repaint, repaints display.
	 */
	private void repaintIfReady() {
		// While paused, repaintPending stays true and no repaint is issued.
		if (!paused && repaintPending) {
			repaintPending = false;
			this.repaint();
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setFont(font);
		if (expGained != "") {
			graphics.drawImage(bonesImage, centerX - (bonesImage.getWidth() / 2), this.getHeight() - lineHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(game.createFilledImage(this.getWidth() - 20, 50, 0xBB884444), 10, this.getHeight() - 70 - lineHeight - 5, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(expGained + " exp gained!", 39, this.getHeight() - 50 - lineHeight - 5, Graphics.TOP | Graphics.LEFT);
			if (newLevel.length() > 0)
				graphics.drawString("You advanced to level " + newLevel, 39, this.getHeight() - 50 - 5, Graphics.TOP | Graphics.LEFT);
			GameCanvas.drawStatusBar(graphics, this.getHeight(), this.getWidth(), lineHeight);
			graphics.drawString("You won the battle!", centerX - (font.stringWidth("You won the battle!") / 2), this.getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);						
		} else {
			if (game.hasOtherImage) {
				monsterImage = starter.getImage("4096"+monsterId, placeholderImage);
				game.hasOtherImage = false;
			}
			// Taking the absolute value folds negative remainders into range, so the monster shift
			// is 0 to 19 pixels. blowJitter is 0 to 5 and also picks the blow image b0 to b5.
			int monsterJitter = Math.abs(random.nextInt() % 20);
			int blowJitter = Math.abs(random.nextInt() % 6);
			healthFraction = health / 100;
			// The fraction is clamped to 0.01 so an empty bar still gets a sliver. For example,
			// with health 40 on a 240-pixel screen the fill is (120-4)*0.4, which is 46 pixels.
			if (healthFraction <= 0) healthFraction = 0.01;
			graphics.setColor(0x6F0F0F);
			graphics.drawRect((centerX / 2) - monsterJitter - 1, this.getHeight() - monsterImage.getHeight() - lineHeight - 10 - (monsterJitter / 2) - 1, (this.getWidth() / 2) - 3, 8);
			graphics.setColor(0xF40B0B);
			graphics.fillRect((centerX / 2) - monsterJitter, this.getHeight() - monsterImage.getHeight() - lineHeight - 10 - (monsterJitter / 2), (int) (((this.getWidth() / 2) - 4) * healthFraction), 7);			
			try {
				graphics.drawImage(monsterImage, centerX - monsterJitter - (monsterImage.getWidth() / 2), this.getHeight() - lineHeight - 4 - (monsterJitter / 2), Graphics.BOTTOM | Graphics.LEFT);									
			} catch (NullPointerException e) {
			}
			if (heal > 0) {
				graphics.setColor(0xF40B0B);
				graphics.drawString(String.valueOf(heal), (centerX - monsterJitter), this.getHeight() - monsterImage.getHeight() - lineHeight - 14 - (monsterJitter / 2), Graphics.BOTTOM | Graphics.LEFT);						
			}
			if (healText != "") {
				graphics.setColor(0xC40808);
			}
			if (previousHealText != "") {
				graphics.setColor(0xA40404);
			}
			// Shifts the heal text history by one paint.
			previousHealText = healText;
			healText = String.valueOf(heal);
			healthFraction = mana / game.maxHp;
			// The top-left bar and its label both use mana/100. With mana 50 and maxHp 120, the
			// fraction is 0.5 and the label reads "HP: 60/120".
			healthFraction = mana / 100;
			if (healthFraction <= 0) healthFraction = 0.01;
			graphics.setColor(0xF40B0B);
			graphics.fillRect(2, lineHeight, (int) (((this.getWidth() / 2) - 4) * healthFraction), lineHeight);			
			graphics.setColor(0x6F0F0F);
			graphics.drawRect(2, lineHeight, (this.getWidth() / 2) - 4, lineHeight);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("HP: " + String.valueOf((int)(healthFraction * game.maxHp)) + "/" + game.maxHp, 5, lineHeight, Graphics.TOP | Graphics.LEFT);									
			// The damage figure, or "Miss..." when damage is zero or less, is drawn just past the
			// end of the bar's fill.
			if (damage > 0)
				graphics.drawString(String.valueOf(damage), (int) (((this.getWidth() / 2) - 4) * healthFraction) + 5, lineHeight * 2, Graphics.TOP | Graphics.LEFT);									
			else
				graphics.drawString("Miss...", (int) (((this.getWidth() / 2) - 4) * healthFraction) + 5, lineHeight * 2, Graphics.TOP | Graphics.LEFT);									
			try {
				// The blow image is reloaded on every paint. If loading fails, the previous
				// blowImage is kept.
				blowImage = Image.createImage("/res/b" + blowJitter + ".png");				
			} catch (java.io.IOException e) {
			}
			if (heal > 0)
				graphics.drawImage(blowImage, centerX - blowJitter - (blowImage.getWidth() / 2), this.getHeight() - lineHeight - 14 - (blowJitter / 2), Graphics.BOTTOM | Graphics.LEFT);
			game.drawManaBar(graphics, 1, this.getHeight());
			GameCanvas.drawStatusBar(graphics, this.getHeight(), this.getWidth(), lineHeight);
			// These labels match keyPressed: LEFT heals, FIRE assaults and RIGHT retreats.
			graphics.drawString("Heal", 5, this.getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);			
			graphics.drawString("Berzerk!", centerX - (font.stringWidth("Berzerk!") / 2), this.getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);						
			graphics.drawString("Retreat", this.getWidth() - font.stringWidth("Retreat") - 4, this.getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);			
		}

		// The help overlay appears only while maxHp is below 115. It is drawn after either view,
		// so it covers part of the screen.
		if (game.maxHp < 115) {
			int textHeight = 0;
			String helpText = "Fighting is automatic#Heal = 20 mana#Berzerk! (increase damage) = 25% of your max mana";			
			String[] toks = game.wrapText(helpText, this.getWidth() - 20, font);			
			// The box is one line taller than the wrapped text, leaving room for the first row
			// offset of (c + 1).
			textHeight += (toks.length + 1) * font.getHeight();
			// This reduces to lineHeight*3, so the text starts three lines from the top, matching
			// the overlay image.
			int tempHeight = this.getHeight() - (this.getHeight() - (lineHeight * 3)); 
			graphics.drawImage(game.createFilledImage(this.getWidth(), textHeight, 0xEE581010), 0, this.getHeight() - (this.getHeight() - (lineHeight * 3)), Graphics.TOP | Graphics.LEFT);		
			graphics.setColor(0xFFFFFF);
			for (int c = 0; c != toks.length; c++) 	{
				graphics.drawString(toks[c], 10, tempHeight + (c + 1) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}	
		// Drawn last, so the death notice sits above everything else.
		if (dead) {
			graphics.drawImage(game.createFilledImage(this.getWidth() - 20, 50, 0xBB884444), 10, this.getHeight() - 70 - lineHeight - 5, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("You are dead....", 39, this.getHeight() - 50 - lineHeight - 5, Graphics.TOP | Graphics.LEFT);			
		}
	}

	public final void keyPressed(int keyCode) {
		// All keys are ignored while a request is pending.
		if (game.requestPending) return;
		if (expGained != "") {
			// FIRE on the victory screen clears the battle texts, blocks further keys, asks for
			// loot and switches to the inventory screen.
			if (keyCode == starter.FIRE_KEY) { 
				monsterId = "";
				healText = "";
				previousHealText = "";
				expGained = "";
				// requestPending is set before the loot request so that keys are blocked until the
				// game canvas clears it.
				game.requestPending = true;
				starter.requestLoot();  
				game.showInventoryScreen();
			}				
		} else {
			// Retreat clears the same texts, so the next battle starts in the fight view without
			// stale heal numbers.
			if (keyCode == starter.RIGHT_KEY) { 
				monsterId = "";
				healText = "";
				previousHealText = "";
				expGained = "";
				starter.retreat();
			}
			// These checks are separate, so only the key that matches triggers its action.
			if (keyCode == starter.FIRE_KEY) starter.assault();				
			if (keyCode == starter.LEFT_KEY) starter.heal();				
		}
	}

}
