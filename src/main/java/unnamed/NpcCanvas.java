package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

/**
 * The NpcCanvas where you are conversing with an NPC.
 */
public final class NpcCanvas extends Canvas {

	public GameCanvas game;
	public Starter starter;
	public int nodeId;

	//The accual npc text.
	public String text = "";

	//The clickable options
	public String leftOption;
	public String rightOption;

	public Image image;
	public Image placeholderImage;

	private Font font;
	//the height of a line
	private int lineHeight;

	public NpcCanvas(Starter starter, GameCanvas game) {

		font = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = font.getHeight();

		setFullScreenMode(true);

		this.starter = starter;
		this.game = game;

		try {
			placeholderImage = Image.createImage("/res/noimage.png");
		} catch (IOException e) {
		}

	}

	/**
	 * Sets the @field image to @field placeholderImage
	 */

	public final void resetImage() {
		image = placeholderImage;
	}

	/**
	 * Reads a npc-node (id, text and the two options) from a server message.
	 */

	public final void loadNode(byte[] msg) {

		StringBuffer line = new StringBuffer();
		//an helper array
		byte[] byte1;

		//Read the nodeid
		byte1=new byte[4];
		// Bytes 4 to 7 hold the node id; the text starts at byte 8.
		byte1[ 0] = msg[ 4];
		byte1[ 1] = msg[ 5];
		byte1[ 2] = msg[ 6];
		byte1[ 3] = msg[ 7];
		this.nodeId = NmeaUtil.readInt(byte1, 0);

		// Each byte is read as one character, so only single-byte text comes through correctly.
		for(int i=8; i<msg.length; ++i)
			line.append((char)msg[i]);
		
		String[] parts;
		//The sections are separated by tabs, \t.
		parts = starter.split(line.toString(),"\t");

		/*
		 * First part is the NPC's accual text
		 */

		//get NPC text
		text = parts[0];

		/*
		 * Second part is the left option
		 */

		//Save the left option
		leftOption = parts[1];

		//********************right option******************

		rightOption = parts[2];

		//get the image
		image = starter.getImage("4096" + String.valueOf(nodeId), placeholderImage);
	}

	/**
	 * The method called when the canvas needs to paint itself.
	 */

	public final void paint(Graphics g) {
		//First we set the font
		g.setFont(font);

		//if we are waiting for a information from the server
		if(game.requestPending) {
			game.drawSpinner(g);
			return;
		}

		//background
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// The image is fetched again on each paint while the game canvas reports another image.
		if (game.hasOtherImage) {
				//assing image to the placeholder
		image = starter.getImage("4096" + String.valueOf(nodeId), placeholderImage);
		}
		//text color
		g.setColor(0xebe02f);

		//If we should paint the text
		if(text.length() > 0) {

			//Draw multiple lines of npc text
			String[] lines = game.wrapText(text, this.getWidth() - 10, this.font);

			for(int i=0; i != lines.length; ++i)
			   g.drawString(lines[i],
			   		1, (i+1) * this.lineHeight,
			   		Graphics.TOP | Graphics.LEFT);

			//Draw the NPC image
			try {
				g.drawImage(image,
				   		this.getWidth()-image.getWidth(),
				   		this.getHeight()-lineHeight-image.getHeight(),
				   		Graphics.TOP | Graphics.LEFT);
			} catch(NullPointerException e2) {
			}

			//Draw statusbar
			GameCanvas.drawStatusBar(g, this.getHeight(), this.getWidth(),
					lineHeight);

			g.setColor(0xffffff);

			//Left option
			g.drawString(this.leftOption, 1,
					getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);

			//Right option
			g.drawString(this.rightOption,
				this.getWidth() - font.stringWidth(this.rightOption) - 4,
				this.getHeight() - 4 - lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Each request sets requestPending, so the spinner shows until the next node comes in.
	 */
	public final void keyPressed(int keyCode) {

		//If we press the left or right key...
		if (keyCode == starter.LEFT_KEY && this.leftOption.length() > 1) {
			//Update the loading status
			game.requestPending = true;
			//request the next node, left
			starter.nextNpcNode("1");
		}

		if (keyCode == starter.RIGHT_KEY && this.rightOption.length() > 1) {
			//Update the loading status
			game.requestPending = true;
			//request the next node, right
			starter.nextNpcNode("2");
		}
	}
}
