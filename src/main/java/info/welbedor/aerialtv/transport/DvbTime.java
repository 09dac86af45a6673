package info.welbedor.aerialtv.transport;

/**
 * Class for DVB time operations.
 */
public class DvbTime {
    /**
     * Gets the date corresponding to the given Modified Julian Date as Unix epoch seconds.
     */
    static long dvbTimeToEpoch(int mjd, int bcdHours, int bcdMinutes, int bcdSeconds) {
        // An all-ones MJD and time means undefined, reported as Long.MIN_VALUE.
        if (mjd == 0xFFFF && bcdHours == 0xFF && bcdMinutes == 0xFF && bcdSeconds == 0xFF) return Long.MIN_VALUE; // non-valid time

        // first turn the time from BCD to linear
        int hours = fromBcd(bcdHours);
        int minutes = fromBcd(bcdMinutes);
        int seconds = fromBcd(bcdSeconds);

        // then covert to epoch time
        return mjdToEpoch(mjd, hours, minutes, seconds);
    }

    /**
     * Example: 0x01, 0x30, 0x00 gives 1*3600 + 30*60 + 0 = 5400 seconds.
     */
    static int bcdToSeconds(int bcdHours, int bcdMinutes, int bcdSeconds) {
        int hours = fromBcd(bcdHours);
        int minutes = fromBcd(bcdMinutes);
        int seconds = fromBcd(bcdSeconds);
        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Converts a Binary Coded Decimal byte to its decimal value
     */
    private static int fromBcd(int bcd) {
        // Example: 0x59 gives 5*10 + 9 = 59. Nibbles above 9 are not checked.
        int one = bcd & 0xF;
        int ten = bcd >> 4;
        return ten * 10 + one;
    }

    /**
     * Gets the date corresponding to the given Modified Julian Date as Unix epoch seconds.
     */
    private static long mjdToEpoch(int mjd, int hour, int minute, int second) {
        //MJD start time is 17 November 1858, epoch time start is 01 January 1970
        int daysBeforeEpoch = 40587;
        // The long cast avoids int overflow, since mjd*86400 exceeds int range. Example: mjd 40588
        // at 01:00:00 gives (1*24 + 1)*3600 = 90000.
        return ((((long) mjd) - daysBeforeEpoch) * 24 + hour) * 3600 + minute * 60 + second;
    }
}
