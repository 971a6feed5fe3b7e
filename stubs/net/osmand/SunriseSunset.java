// Stand-in for net.osmand.SunriseSunset: sunrise and sunset for a place and day, computed with the
// sunrise/sunset algorithm of the Almanac for Computers (1990, US Naval Observatory).
package net.osmand;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunriseSunset {
    private static final double OFFICIAL_ZENITH = 90.833;

    private final Date sunrise;
    private final Date sunset;

    public SunriseSunset(double latitude, double longitude, Date date, TimeZone timeZone) {
        this(latitude, longitude, date, timeZone, OFFICIAL_ZENITH);
    }

    public SunriseSunset(double latitude, double longitude, Date date, TimeZone timeZone, double zenith) {
        Calendar local = Calendar.getInstance(timeZone);
        local.setTime(date);
        sunrise = compute(latitude, longitude, local, zenith, true);
        sunset = compute(latitude, longitude, local, zenith, false);
    }

    public Date getSunrise() {
        return sunrise;
    }

    public Date getSunset() {
        return sunset;
    }

    // The event on the given local day as an instant, or null when the sun does not reach the zenith that day.
    private static Date compute(double latitude, double longitude, Calendar local, double zenith, boolean rising) {
        int dayOfYear = local.get(Calendar.DAY_OF_YEAR);
        double lngHour = longitude / 15.0;
        double t = dayOfYear + ((rising ? 6.0 : 18.0) - lngHour) / 24.0;

        // Sun's mean anomaly and true longitude
        double m = 0.9856 * t - 3.289;
        double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360.0);

        // Right ascension, in the same quadrant as the true longitude, in hours
        double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360.0);
        ra += Math.floor(l / 90.0) * 90.0 - Math.floor(ra / 90.0) * 90.0;
        ra /= 15.0;

        // Declination and local hour angle
        double sinDec = 0.39782 * sin(l);
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (cos(zenith) - sinDec * sin(latitude)) / (cosDec * cos(latitude));
        if (cosH > 1.0 || cosH < -1.0) {
            return null;
        }
        double h = Math.toDegrees(Math.acos(cosH));
        if (rising) {
            h = 360.0 - h;
        }
        h /= 15.0;

        // Local mean time of the event, then UT
        double meanTime = h + ra - 0.06571 * t - 6.622;
        double ut = normalize(meanTime - lngHour, 24.0);

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        long instant = utc.getTimeInMillis() + Math.round(ut * 3600000.0);

        // Keep the event on the asked day in the given time zone
        Calendar check = Calendar.getInstance(local.getTimeZone());
        check.setTimeInMillis(instant);
        int dayDiff = compareDay(check, local);
        if (dayDiff > 0) {
            instant -= 86400000L;
        } else if (dayDiff < 0) {
            instant += 86400000L;
        }
        return new Date(instant);
    }

    private static int compareDay(Calendar a, Calendar b) {
        int diff = Integer.compare(a.get(Calendar.YEAR), b.get(Calendar.YEAR));
        return diff != 0 ? diff : Integer.compare(a.get(Calendar.DAY_OF_YEAR), b.get(Calendar.DAY_OF_YEAR));
    }

    private static double normalize(double value, double range) {
        double result = value % range;
        return result < 0 ? result + range : result;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
