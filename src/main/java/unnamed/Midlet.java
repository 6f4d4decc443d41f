/*
 * Empty MIDlet lifecycle; start, pause and destroy do nothing.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	public Midlet() {
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

}
