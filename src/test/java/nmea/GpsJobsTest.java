/*
 * Tests positions from the phone's location API, and the movement thresholds and degree conversion
 * that both the Bluetooth and the internal GPS input use. SCRIPT logs in and answers position
 * requests. file() writes lines to a temporary file and returns its path, which is handed to the
 * GPS inputs.
 */
package nmea;

import static nmea.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import unnamed.GpsListener;
import unnamed.NmeaUtil;

/** Positions from the phone's location API; the GPS rules that both GPS inputs rest on. */
public class GpsJobsTest {
    static final String SCRIPT = FrontJobsTest.HELLO + "02 0 \"Auth_OK100:50:100:50:1:1\"\n"
        + "D 161 b:50 b:40 b:1 i:7 i:100 b:1\n";

    static String file(String... lines) throws Exception {
        File file = File.createTempFile("gps", ".txt");
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getPath();
    }

    @Test
    public void internalGpsSendsTheFixesThatMovePastTheThresholds() throws Exception {
        // Fix two moves 0.0001 on each axis and sends nothing. Fix three moves 0.0007 and 0.0012
        // from the first and is sent. Requests carry 4 and decimal degrees, longitude first, with
        // trailing zeros dropped.
        System.setProperty("location.fixes", file("59.33050 18.07580", "59.33060 18.07590", "59.33120 18.07700"));
        final Harness h = new Harness(SCRIPT);
        h.login();
        assertEquals("D418.0758:59.3305", h.request("D"));
        assertEquals("D418.077:59.3312", h.request("D"));
        until(() -> h.starter.getGPSState() == 1 && h.starter.gameCanvas.isMapShown());
    }

    @Test
    public void watchdogRestartsTheProviderWhenUpdatesStop() throws Exception {
        final Harness h = new Harness(FrontJobsTest.HELLO);
        GpsListener gps = new GpsListener(h.starter);
        // Zero makes the watchdog check at once; the large value set afterwards keeps it from
        // firing again soon.
        gps.checkIntervalSeconds = 0;
        gps.startGps();
        until(() -> "Restarting GPS....!".equals(h.starter.gameCanvas.mapScreen.message));
        gps.checkIntervalSeconds = 3600;
    }

    @Test
    public void movementThresholdsAndDegreeConversion() throws Exception {
        Starter s = new Harness(FrontJobsTest.HELLO).starter;
        s.setjsrLati(59.33050);
        // A move of 0.00016 degrees stays under the latitude threshold and gives 0; a move of
        // 0.00035 from the first reading gives 300.
        s.setjsrLati(59.33066);
        assertEquals(0, s.getlatdiff());
        s.setjsrLati(59.33085);
        assertEquals(300, s.getlatdiff());
        s.setjsrLong(18.07580);
        // Longitude is checked 3 hundred-thousandths of a degree on either side of its threshold.
        s.setjsrLong(18.07580 + (s.getLongThreshold() - 3) / 100000.0);
        assertEquals(0, s.getlongdiff());
        s.setjsrLong(18.07580 + (s.getLongThreshold() + 3) / 100000.0);
        assertEquals(300, s.getlongdiff());

        s = new Harness(FrontJobsTest.HELLO).starter;
        s.setLati(5919.8000);
        // In degree-minute form, 0.009 minutes gives 0 and 0.015 gives 300; for longitude, 0.01
        // gives 0 and 0.04 gives 300.
        s.setLati(5919.8090);
        assertEquals(0, s.getlatdiff());
        s.setLati(5919.8150);
        assertEquals(300, s.getlatdiff());
        s.setLong(1804.5000);
        s.setLong(1804.5100);
        assertEquals(0, s.getlongdiff());
        s.setLong(1804.5400);
        assertEquals(300, s.getlongdiff());

        // Degrees are the digits before the last two integer digits, plus the minutes over 60.
        // 4916.45 is 49 + 16.45/60 = 49.27416..., and it equals 49.2742 exactly, so four decimals
        // are kept. 12.0 is 0 + 12/60 = 0.2.
        assertEquals(49.2742, NmeaUtil.degMinToDecimal(4916.45), 0);
        assertEquals(180.075, NmeaUtil.degMinToDecimal(18004.5), 0);
        assertEquals(0.2, NmeaUtil.degMinToDecimal(12.0), 0);
        assertTrue(NmeaUtil.degMinToDecimal(5919.8) == 59.33);
    }
}
