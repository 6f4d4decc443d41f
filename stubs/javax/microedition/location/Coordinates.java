/*
 * Stand-in for the JSR-179 location API, which no package registry serves: a position in decimal
 * degrees, with only the members that unnamed.GpsListener calls.
 */
package javax.microedition.location;

public class Coordinates {
    private final double latitude;
    private final double longitude;

    /**
     * Unlike JSR-179, no range check and no altitude argument.
     */
    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
