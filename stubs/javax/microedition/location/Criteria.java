/*
 * Stand-in for the JSR-179 location API, which no package registry serves: only the members that
 * unnamed.GpsListener calls. There is one receiver, so the preferences choose nothing.
 */
package javax.microedition.location;

public class Criteria {
    /**
     * All three preferences are dropped here; JSR-179 stores them.
     */
    public void setPreferredResponseTime(int time) {
    }

    public void setPreferredPowerConsumption(int level) {
    }

    public void setCostAllowed(boolean costAllowed) {
    }
}
