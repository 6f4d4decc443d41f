package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import nmea.Starter;

public final class SocketClient implements Runnable 
{
	public InputStream input;
	public OutputStream output;
	public SocketConnection socket;
	
	/**
	 * Created only once the streams are open, and set to null by resetCommunication, so check for
	 * null before use.
	 */
	public OutputWriter writer;

	public Starter starter;

	public SocketClient(Starter starter) {
		this.starter = starter;
	}


	/**
	 * Each call opens a new connection on its own thread.
	 */
	public final void start() {
		Thread t = new Thread(this); // create an communication thread
		t.start(); // call the run method of the thread
	}

	public final void disconnect()
	{
		resetCommunication();
	}

       
	public final void run() // receives messages over a socket connection
							// until the connection fails
	{
		byte[] readBuf = new byte[4];
		// Holds the last complete message for the failure report. It is four zero bytes until a
		// message arrives.
		byte[] data	= {0,0,0,0}; 
		try {
			// The setting gameserver.url chooses the address; the game server's own is the default.
			String url = System.getProperty("gameserver.url");
			socket = (SocketConnection) Connector.open(url != null ? url : "socket://203.0.113.10:999"); 
			socket.setSocketOption(SocketConnection.DELAY, 0); // For Low latency
			socket.setSocketOption(SocketConnection.KEEPALIVE, 0); // keep-alive
																  // off
			input = socket.openInputStream();
			output = socket.openOutputStream();
			writer = new OutputWriter(output);

			// Each message is a 4-byte length prefix followed by its body.
			int msgLen; 
			while (true) // Listening to the server
			{
				readBuf[0] = (byte) input.read();
				readBuf[1] = (byte) input.read();
				readBuf[2] = (byte) input.read();
				readBuf[3] = (byte) input.read();

				msgLen = NmeaUtil.readInt(readBuf, 0);
				// These limits keep msgLen + 1 from overflowing.
				if (msgLen < 0 || msgLen == Integer.MAX_VALUE) {
					throw new IOException("invalid message length: " + msgLen);
				}

				// collect the message as its bytes arrive
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reads one byte more than the prefix states: a prefix of 5 reads 6 bytes.
				for (int i = 0; i < msgLen + 1; i++) {
					int b = input.read();
					if (b == -1) {
						throw new IOException("connection closed");
					}
					body.write(b);
				}
				data = body.toByteArray();
				starter.setInMsg(data);	
			}

		} catch (ConnectionNotFoundException e) {
			resetCommunication();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				line.append((char) data[i]);
			}
			// The report is the exception text, then "packet:", then the last message's bytes as
			// chars.
			starter.SOCKisdead(e.toString() + "packet:" + line.toString()); //connection died
		} catch (IOException e) {
			resetCommunication();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				line.append((char) data[i]);
			}
			starter.SOCKisdead(e.toString() + "packet:" + line.toString()); //connection died
		} catch (Exception e) {
			resetCommunication();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				line.append((char) data[i]);
			}
			starter.SOCKisdead(e.toString() + "packet:" + line.toString()); //connection died
		} 

	}

	/**
	 * A second call, as when disconnect makes the blocked read fail, throws on the null socket
	 * inside the try, which is swallowed, and changes nothing further.
	 */
	private void resetCommunication() {
		// Closing the socket and its streams ends the connection and the receive loop.
		try {
			socket.close();
			input.close();
			output.close();
		} catch (Exception e) {
		}
		writer = null;
		input = null;
		output = null;
		socket = null;

	}

}
