package unnamed;

public final class NmeaUtil {

    /* reads a big-endian int from four bytes starting at the offset */
    public static final int readInt(byte[] bytes, int offset) {
        int result = 0;
        for (int c = 0; c < 4; c++) {
            // Bytes are masked to 0 to 255 before shifting, which prevents sign extension; for
            // example, {0,0,1,0} gives 256. Four bytes must exist from the offset.
            result += (0xff & bytes[c + offset]) << (3 - c) * 8;
        }
        return result;
    }

    /* converts NMEA ddmm.mmmm to decimal degrees, rounded to four places */
    public static double degMinToDecimal(double degMin) {
        double degree = Math.floor(degMin / 100);
        // The minutes are the part left below 100. For example, 4916.4500 gives 49 + 16.45/60 =
        // 49.2742.
        double min = (degMin - degree * 100) / 60;
        double decimal = degree + min;
        // Adding 0.00005 before truncating rounds half up for positive values only. Negative
        // inputs are truncated toward zero.
        int factor = (int) (((decimal + 0.00005) * 10000));
        return factor / (double) 10000;
    }
}
