/*
 * Walks the user through binding keys one at a time. paint shows the prompt for the current step,
 * and keyPressed stores the pressed key code in the matching Starter field, advances step and
 * repaints. Steps 1 to 3 draw a label with an arrow near the bottom edge for left, right and fire.
 * Steps 4 to 7 draw a centered joystick label. While step is 8, paint calls starter.saveKeyConfig.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nmea.Starter;

/**
 * Canvas that lets the user choose the key bindings.
 */
public final class KeyConfigCanvas extends Canvas {

	/**
	 * Chooses both the prompt painted and the Starter field that the next key press fills; it
	 * starts at 1 and only grows.
	 */
	public int step = 1;
	public Starter starter;
	public Image arrowImage;

	private Font font = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL);

	public KeyConfigCanvas(Starter starter) {
		setFullScreenMode(true);

		this.starter = starter;

		try {
			// A load failure is swallowed, leaving arrowImage null.
			arrowImage = Image.createImage("/res/keyarrow.png");
		} catch (IOException e) {
		}

	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g) {

		//Clear the screen
		g.setColor(0, 0, 0);
		// The black fill erases the previous step's prompt, since each paint shows only one.
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		//make sure all text painted are painted the given color
		g.setColor(100, 0xDD, 0x1A);

		//Left
		if(step==1) {
			g.drawString("Left", 5,
					this.getHeight() - 60, Graphics.TOP | Graphics.LEFT);
			// The arrow sits 25 pixels below its label: on a 320 pixel tall screen the label is at
			// y=260 and the arrow at y=285.
			g.drawImage(this.arrowImage, 2,
					this.getHeight() - 35, Graphics.TOP |Graphics.LEFT);
		}

		//Right
		if(step==2) {
			g.drawString("Right",
				getWidth() - 40, getHeight() - 60,
				Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.arrowImage, getWidth() - 27,
					this.getHeight() - 35, Graphics.TOP |Graphics.LEFT);
		}

		//Fire            
		if(step==3) {
			// Centering subtracts half the text width from half the screen width: 240 wide with a
			// 24 pixel label gives x=108.
			g.drawString("Fire",
   				this.getWidth()/2 - font.stringWidth("Fire")/2,
				this.getHeight() - 60, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.arrowImage, this.getWidth()/2-12,
					this.getHeight() - 35, Graphics.TOP |Graphics.LEFT);
		}

		//Joystik Up
		if(step==4)
			g.drawString("Joystick UP",
   				this.getWidth()/2 - font.stringWidth("Joystick UP")/2,
				this.getHeight()/2, Graphics.TOP | Graphics.LEFT);

		//Joystik Down
		if(step==5)
			g.drawString("Joystick Down",
   				this.getWidth()/2 - font.stringWidth("Joystick Down")/2,
				this.getHeight()/2, Graphics.TOP | Graphics.LEFT);

		//Joystik Left
		if(step==6)
			g.drawString("Joystick Left",
   				this.getWidth()/2 - font.stringWidth("Joystick Left")/2,
				this.getHeight()/2, Graphics.TOP | Graphics.LEFT);
			
		//Joystik Right
		if(step==7)
			g.drawString("Joystick Right",
   				this.getWidth()/2 - font.stringWidth("Joystick Right")/2,
				this.getHeight()/2, Graphics.TOP | Graphics.LEFT);
			
		//When we are done
		if(step==8) {
			//Store the key configuration
		    starter.saveKeyConfig();
		}

		//Finally we return
		return;
	}

	public final void keyPressed(int keyCode) {

		// Step 1 binds left and step 7 joystick right, one field per press.
		if(step==1)
			starter.LEFT_KEY = keyCode;
		if(step==2)
			starter.RIGHT_KEY = keyCode;
		if(step==3)
			starter.FIRE_KEY = keyCode;
		if(step==4)
			starter.JOY_UP = keyCode;
		if(step==5)
			starter.JOY_DOWN = keyCode;
		if(step==6)
			starter.JOY_LEFT = keyCode;
		if(step==7)
			starter.JOY_RIGHT = keyCode;

		// Pressing the key at step 7 moves step to 8, which makes the next paint save the
		// configuration.
		step++;

		this.repaint();
	}
}
