/*
 * Reads NMEA text from a stream connection on its own thread and passes GPRMC position data to the
 * Starter. start() launches run(), which opens the connection at url; connection stays null until
 * then. Lines are read one at a time, and each GPRMC sentence is split into fields and sent on.
 * When the stream ends or fails, the input is closed and BTisdead is called.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import nmea.Starter;

//  Thread to listen to GPS
public final class NmeaReader implements Runnable {

	public Starter starter;
	public StreamConnection connection = null;
	public String url;
	public String lastLine;
	/**
	 * Scratch list used by split and emptied at the end of each call.
	 */
	public Vector tokens = new Vector();

	public NmeaReader(String url, Starter starter) {
		this.starter = starter;
		this.url = url;
	}

	public final void start() {
		Thread t = new Thread(this);
		t.start();
	}

	public final void close() {
		try {
			connection.close();
		} catch (IOException e) {
		}
	}

	public final void run() {

		InputStream in = null;

		try {

			connection = (StreamConnection) Connector.open(url);
			in = connection.openInputStream();

			StringBuffer line = new StringBuffer();
			while (true) {
				int ch;
				line.setLength(0);
				// Reads byte by byte until a newline; any carriage return before it stays in the
				// line.
				while ((ch = in.read()) != '\n' && ch != -1) {
					line.append((char) ch);
				}
				// A last line with no newline is dropped when the stream ends.
				if (ch == -1) {
					break;
				}
				lastLine = line.toString();
				if ((lastLine.indexOf("GPRMC") != -1)) {
					// Uses GPRMC positions: latitude 3, N/S 4, longitude 5, E/W 6, speed 7 (passed
					// unparsed), course 8.
					String[] values = split(lastLine, ",");
					try {
						starter.setLati(Double.parseDouble(values[3]));
						starter.setNorthSouth(values[4]);
						starter.setLong(Double.parseDouble(values[5]));
						starter.setWestEast(values[6]);
						starter.setAngle(Double.parseDouble(values[8]));
						starter.setSpeed(values[7]);
						starter.sendLongLat();
					} catch (NumberFormatException e) {
						// A receiver without a fix yet sends empty fields: the sentence is skipped.
					}
				}
			}

		} catch (IOException e) {

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// connection died
		starter.BTisdead();

	}

	// Java ME has no String.split, so split by hand
	private String[] split(String original, String separator) {
		String[] str;
		int index = original.indexOf(separator);
		// Empty fields are kept: "a,,b" gives "a", "" and "b".
		while (index >= 0) {
			this.tokens.addElement(original.substring(0, index));
			original = original.substring(index + separator.length());
			index = original.indexOf(separator);
		}
		this.tokens.addElement(original);

		str = new String[this.tokens.size()];
		if (this.tokens.size() > 0) {
			for (int i = 0; i < this.tokens.size(); i++) {
				str[i] = (String) this.tokens.elementAt(i);
			}
		}
		this.tokens.removeAllElements();

		return str;
	}

}
