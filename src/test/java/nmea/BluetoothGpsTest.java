/*
 * Runs a Bluetooth GPS position check end to end. An emulator server process and a device process
 * that reads NMEA sentences from a file run beside a client in this JVM, which is driven through
 * login; the client's position requests are then matched one by one. The emulator's registry port
 * is shared by both child processes and this JVM through the bluecove properties, and the emulator
 * must accept connections before the device starts.
 */
package nmea;

import static nmea.GpsJobsTest.SCRIPT;
import static nmea.GpsJobsTest.file;
import static nmea.Harness.until;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/**
 * Positions from a Bluetooth GPS, through BlueCove's emulator stack. A JVM of its own: the
 * stack stays bound to the emulator server, which ends with the test.
 */
public class BluetoothGpsTest {
    /**
     * Builds a GPRMC sentence in which only latitude, its hemisphere, longitude and its hemisphere
     * vary; empty arguments leave those fields empty.
     */
    static String rmc(String lat, String ns, String lon, String ew) {
        return "$GPRMC,120000,A," + lat + "," + ns + "," + lon + "," + ew + ",001.2,084.4,121226,,*00";
    }

    /** Starts a Java program on the test's class path; its output goes to target/LOG.log. */
    static Process java(String log, String... args) throws Exception {
        // The first three slots hold this JVM's java binary, -cp and this JVM's class path, so the
        // child process sees the same classes; the caller's arguments follow them.
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 3, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target", log + ".log")).start();
    }

    @Test
    public void bluetoothGpsSendsEachFixWithItsHemispheres() throws Exception {
        // The system hands out a free port, which is read and then released, so the emulator can
        // bind it and all three JVMs use the same registry port.
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        Process emulator = java("bluetooth-emulator", "com.intel.bluetooth.emu.EmuServer", "--port", port);
        Process device = null;
        try {
            // The device must not start until the emulator accepts a connection on that port.
            until(() -> {
                try (Socket probe = new Socket("localhost", Integer.parseInt(port))) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            // The first sentence, sent before the receiver has a fix, has empty fields.
            device = java("gps-device", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "standin.GpsDevice", file(rmc("", "", "", ""),
                rmc("5919.8000", "N", "01804.5000", "E"),
                rmc("3352.0000", "S", "15112.0000", "E"), rmc("4042.0000", "N", "07400.0000", "W"),
                rmc("2254.0000", "S", "04312.0000", "W")));
            final Harness h = new Harness(SCRIPT);
            h.command("Continue");
            h.command("Ok");
            ((ChoiceGroup) h.starter.f.get(2)).setSelectedIndex(1, true);
            // Index 1 of the login form's choice group is set just before this press; afterwards
            // exactly one device, the emulated one, must be listed.
            h.command("Login");
            until(() -> h.hasCommand("Ok"));
            assertEquals(1, h.starter.lst_devices.size());
            h.command("Ok");
            // Longitude comes first, then latitude, both in degree-minute form without their
            // leading and trailing zeros: 01804.5000 E with 5919.8000 N gives D11804.5:5919.8. The
            // empty first sentence sends no request. The digit after D follows the hemispheres: N
            // E gives 1, S E gives 3, N W gives 0 and S W gives 2.
            assertEquals("D11804.5:5919.8", h.request("D"));
            assertEquals("D315112.0:3352.0", h.request("D"));
            assertEquals("D07400.0:4042.0", h.request("D"));
            assertEquals("D24312.0:2254.0", h.request("D"));
            until(() -> h.starter.gameCanvas.bluetoothDead);
        } finally {
            // Both child processes are ended even when an assertion fails, or they would outlive
            // the test.
            emulator.destroy();
            if (device != null) {
                device.destroy();
            }
        }
    }

}
