package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Processes output queue and writes messages to the output stream.
 * 
 */
public final class OutputWriter extends Thread {
	/**
	 * The thread starts immediately, so out must be ready before this constructor is called.
	 */
	public OutputWriter(OutputStream out) {
		this.out = out;
		this.start();
	}

	public final synchronized boolean send(String data) {
		// Messages wait in order until the writer takes them, so none is lost to the next send.
		pending.addElement(data);
		this.notify();
		return true;
	}

	/**
	 * The lock is held for the whole loop and released only inside wait(), so send blocks while a
	 * write is in progress.
	 */
	public final synchronized void run() {
		while (true) {
			if (pending.isEmpty()) {
				try {
					this.wait();
				} catch (InterruptedException e) {
				}
			}
			// If the wait ends with nothing pending, such as after an interrupt, the thread exits
			// for good.
			if (pending.isEmpty())
				break;
			try {
				out.write(((String) pending.firstElement()).getBytes());
				// Each message is terminated with CR LF, and the stream is flushed after every
				// line.
				out.write("\r\n".getBytes());
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			pending.removeElementAt(0);
		}
	}

	private OutputStream out;
	private Vector pending = new Vector();
}
