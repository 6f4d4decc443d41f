/*
 * Feeds device positions to Starter and restarts positioning when updates stop arriving. startGps
 * obtains a location provider once, registers this object as its listener and starts a Watchdog
 * thread. Each location callback runs handleLocation on a fresh thread, which pushes coordinates,
 * a send and the GPS state to Starter and then resets the shared idleChecks counter. The Watchdog
 * raises idleChecks every checkIntervalSeconds and, once the count passes 30, drops the provider
 * and calls startGps again.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

import nmea.Starter;

public final class GpsListener implements LocationListener {
   public Starter starter;
   private LocationProvider provider;
   public GpsListener.Watchdog watchdog;
   /**
    * Seconds between watchdog checks; with 5 and the limit of 30, a restart follows about 155
    * seconds (31 checks) without any callback.
    */
   public int checkIntervalSeconds = 5;
   public int idleChecks = 0;

   public GpsListener(Starter starter) {
      this.starter = starter;
   }

   public final void startGps() {
      Criteria criteria = new Criteria();
      // Zero is the location API's no-requirement value for response time and power, so any
      // provider qualifies, including one that may cost money.
      criteria.setPreferredResponseTime(0);
      criteria.setPreferredPowerConsumption(0);
      criteria.setCostAllowed(true);

      try {
         if(this.provider == null) {
            this.provider = LocationProvider.getInstance(criteria);
            // The -1 arguments ask for the provider's default interval, timeout and maximum age.
            this.provider.setLocationListener(this, -1, -1, -1);
            System.out.println("Got a location provider!!!!!!!!!!!!!!!!!!!!!!");
         }
      } catch (Exception e) {
         System.out.println("could not get an instance of the locationprovider");
      }

      // The watchdog is made before the first update, whose handler resets it.
      if(this.watchdog == null) {
         this.watchdog = new GpsListener.Watchdog(this);
         this.watchdog.start();
      }

      try {
         // Pushes the cached fix at once. The catch sees only exceptions thrown here, before the
         // handler thread starts; a failure inside handleLocation stays in that thread.
         this.locationUpdated(this.provider, LocationProvider.getLastKnownLocation());
         System.out.println("getLastKnownLocation DID work");
      } catch (Exception e) {
         // Fall back to a fixed default position
         System.out.println("getLastKnownLocation did not work");
         this.starter.setjsrLong(83.9775D);
         this.starter.setjsrLati(28.22717D);
         this.starter.setSpeed("10");
         this.starter.setAngle(1.0D);
         this.starter.sendLongLat();
      }

   }

   public final void locationUpdated(LocationProvider locationProvider, final Location location) {
      // Handling runs off the provider's callback thread, so the Starter calls do not hold the
      // provider up; any exception thrown there is dropped.
      Thread handler = new Thread() {
         public final void run() {
            try {
               GpsListener.this.handleLocation(location);
            } catch (Exception e) {
            }

         }
      };
      handler.start();
   }

   public final void handleLocation(Location location) {
      if(location.isValid()) {
         Coordinates coordinates = location.getQualifiedCoordinates();

         try {
            this.starter.setjsrLong(coordinates.getLongitude());
            this.starter.setjsrLati(coordinates.getLatitude());
            // Speed and angle are sent as fixed values and are not taken from the fix.
            this.starter.setSpeed("10");
            this.starter.setAngle(1.0D);
            this.starter.sendLongLat();
            System.out.println("In handlelocation");
            this.starter.setGPSState(1);
         } catch (Exception e) {
            System.out.println("Error In handlelocation");
         }
      } else {
         System.out.println("Invalid location");
         this.starter.setGPSState(0);
      }

      // Runs for valid and invalid fixes alike, so any callback counts as activity for the
      // watchdog.
      this.watchdog.reset();
   }

   public final void providerStateChanged(LocationProvider locationProvider, int newState) {
   }

   // Restarts the location provider when no update arrives for more than 30 checks
   static final class Watchdog extends Thread {
      private final GpsListener listener;

      Watchdog(GpsListener listener) {
         this.listener = listener;
      }

      private static void sleepSeconds(int seconds) {
         try {
            Thread.sleep(seconds * 1000);
         } catch (InterruptedException e) {
         }

      }

      public final synchronized void reset() {
         this.listener.idleChecks = 0;
      }

      public final void run() {
         while(true) {
            sleepSeconds(this.listener.checkIntervalSeconds);
            // Handler threads reset the counter, so it is counted under the same lock.
            synchronized(this) {
               this.listener.idleChecks++;
            }
            if(this.listener.idleChecks > 30) {
               // The old provider stops calling the listener. Clearing it makes startGps fetch a
               // new one; the existing watchdog is kept because it is not null.
               if(this.listener.provider != null) {
                  this.listener.provider.setLocationListener(null, -1, -1, -1);
               }
               this.listener.provider = null;
               // Runs on the watchdog thread; startGps also replays the last known location, which
               // resets the counter once more through handleLocation.
               this.listener.startGps();
               this.listener.idleChecks = 0;
               this.listener.starter.popMessage("Restarting GPS....!");
               this.listener.starter.setGPSState(0);
            }
         }
      }
   }
}
