/*
 * Stand-in for the JSR-179 location API, which no package registry serves: one fix of the
 * receiver stand-in, with only the members that unnamed.GpsListener calls.
 */
package javax.microedition.location;

public class Location {
    private final Coordinates coordinates;

    Location(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    /**
     * Gives plain Coordinates here; JSR-179 returns QualifiedCoordinates.
     */
    public Coordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
