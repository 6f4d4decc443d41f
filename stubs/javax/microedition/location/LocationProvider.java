/*
 * Stand-in for the JSR-179 location API, which no package registry serves, and for the phone's GPS
 * receiver behind it: a plain stand-in, not a receiver. The phone has one receiver, so every
 * getInstance gives the same provider. Its fixes come from the text file that the system property
 * location.fixes names, one "latitude longitude" pair in decimal degrees a line; once a listener
 * is set, they are handed to it in turn, one a second, on the provider's own thread, and the last
 * one handed on is the last known location. With no such setting the provider gives no fixes.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class LocationProvider {
    private static LocationProvider instance;
    private static Location lastKnown;
    private LocationListener listener;
    private Thread feeder;

    /**
     * Criteria is ignored; JSR-179 gives null when no provider meets it.
     */
    public static synchronized LocationProvider getInstance(Criteria criteria) {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    public static Location getLastKnownLocation() {
        return lastKnown;
    }

    /** The interval is in seconds; -1 or 0 asks for the default of one second. */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        final String fixes = System.getProperty("location.fixes");
        if (listener == null || fixes == null || feeder != null) {
            return;
        }
        // Here 0 also gives a fix each second; in JSR-179, 0 asks for state changes only.
        final long period = interval > 0 ? interval * 1000L : 1000L;
        feeder = new Thread() {
            public void run() {
                feed(fixes, period);
            }
        };
        feeder.start();
    }

    private void feed(String fixes, long period) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fixes));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] pair = line.trim().split("[\\s,]+");
                    if (pair.length < 2 || line.trim().startsWith("#")) {
                        continue;
                    }
                    Thread.sleep(period);
                    Location fix = new Location(new Coordinates(Double.parseDouble(pair[0]), Double.parseDouble(pair[1])));
                    lastKnown = fix;
                    LocationListener current;
                    synchronized (this) {
                        current = listener;
                    }
                    if (current != null) {
                        current.locationUpdated(this, fix);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            System.out.println("location.fixes: " + e);
        } catch (InterruptedException e) {
        }
    }
}
