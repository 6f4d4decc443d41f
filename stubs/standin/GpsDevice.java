/*
 * Stand-in for a Bluetooth GPS receiver, which is a device and is not rebuilt here: a plain program
 * on BlueCove's emulator stack. It offers a serial-port (RFCOMM) service and, once a client
 * connects, writes the lines of an NMEA text file to it, one a second, then closes the link.
 *
 * Run, with com.intel.bluetooth.emu.EmuServer started first:
 *   java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost standin.GpsDevice FILE
 */
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsDevice {
    public static void main(String[] args) {
        try {
            StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=GPS stand-in");
            System.out.println("GPS device stand-in: waiting for a client");
            StreamConnection link = service.acceptAndOpen();
            OutputStream out = link.openOutputStream();
            BufferedReader lines = new BufferedReader(new FileReader(args[0]));
            String line;
            while ((line = lines.readLine()) != null) {
                Thread.sleep(1000);
                out.write((line + "\r\n").getBytes("US-ASCII"));
                out.flush();
                System.out.println("GPS device stand-in: " + line);
            }
            lines.close();
            out.close();
            link.close();
            service.close();
            System.out.println("GPS device stand-in: link closed");
        } catch (Exception e) {
            System.out.println("GPS device stand-in: " + e);
        }
    }
}
