/*
 * Checks the low-level rules the phone and watch code depend on, without starting any service. It
 * tests that PilotMessage survives an XML round trip for every value type, special characters and
 * reused keys, and how its parser fails. It also tests MESSAGETYPE's code lookup, and that DWDData
 * reads its stamp as UTC whatever the default time zone.
 */
package de.ralvavo.pilotwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The rules the jobs rest on: the message format between phone and watch, message types, METAR stamps. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void pilotMessageRoundTripKeepsEveryType() {
        PilotMessage sent = new PilotMessage("setconfig");
        sent.putString("OPENWEATHERMAP_APIKEY", "abc def");
        sent.putString("EMPTY", "");
        // Quotes, an ampersand and angle brackets must be escaped by toXMLString and restored by
        // the parser.
        sent.putString("STATION_0", "Quotes \"A\" & 'B' <1>");
        sent.putLong("MESSAGE_TIMESTAMP", 1695999600123L);
        sent.putDouble("latitude", -52.123456);
        sent.putBoolean("SYNC_WITH_NTP", true);
        sent.putBoolean("HOURLY_BEEP", false);
        sent.putFloat("STEP_LENGTH", 0.7f);
        sent.putInt("DWD_RADIUS_KM", 50);
        // An ampersand in a key checks escaping inside attributes as well.
        sent.putInt("R&D", 1);
        // The same key is used under two types, and each type keeps its own value.
        sent.putString("WEATHER_JSON", "x");
        sent.putInt("WEATHER_JSON", 7);

        PilotMessage got = PilotMessage.fromXMLString(sent.toXMLString());

        assertEquals("setconfig", got.getMessage());
        assertEquals("abc def", got.getString("OPENWEATHERMAP_APIKEY"));
        assertEquals("", got.getString("EMPTY"));
        assertEquals("Quotes \"A\" & 'B' <1>", got.getString("STATION_0"));
        assertEquals(1695999600123L, got.getLong("MESSAGE_TIMESTAMP"));
        assertEquals(-52.123456, got.getDouble("latitude"), 1e-9);
        assertTrue(got.getBoolean("SYNC_WITH_NTP"));
        assertFalse(got.getBoolean("HOURLY_BEEP"));
        assertEquals(0.7f, got.getFloat("STEP_LENGTH"), 1e-6);
        assertEquals(50, got.getInt("DWD_RADIUS_KM"));
        assertEquals(1, got.getInt("R&D"));
        assertEquals("x", got.getString("WEATHER_JSON"));
        assertEquals(7, got.getInt("WEATHER_JSON"));
        // A string key that was never put reads as null.
        assertNull(got.getString("missing"));
    }

    @Test
    public void pilotMessageFailuresReturnNullOrTheSectionsReadSoFar() {
        // Unparseable text and an empty command both give null instead of a message.
        assertNull(PilotMessage.fromXMLString("not xml"));
        assertNull(PilotMessage.fromXMLString("<message><command></command></message>"));

        // A long that does not parse stops reading after the strings section.
        PilotMessage partial = PilotMessage.fromXMLString("<message><command>weatherdata</command>"
                + "<strings><string key=\"WEATHER_JSON\">{}</string></strings>"
                + "<longs><long key=\"MESSAGE_TIMESTAMP\">soon</long></longs>"
                + "<doubles/><booleans/><floats/><integers><integer key=\"DATACOUNT\">1</integer></integers></message>");
        assertEquals("weatherdata", partial.getMessage());
        assertEquals("{}", partial.getString("WEATHER_JSON"));
        // The integers section comes after the failed long, so DATACOUNT is absent and getInt
        // throws NullPointerException.
        assertThrowsNullPointer(() -> partial.getInt("DATACOUNT"));

        // A missing section keeps the ones before it.
        PilotMessage noDoubles = PilotMessage.fromXMLString("<message><command>getowmdata</command>"
                + "<strings/><longs><long key=\"MESSAGE_TIMESTAMP\">5</long></longs>"
                + "<booleans><boolean key=\"RESULT\">T</boolean></booleans></message>");
        assertEquals(5L, noDoubles.getLong("MESSAGE_TIMESTAMP"));
        // With no doubles section, reading stops there, so the booleans after it are lost.
        assertThrowsNullPointer(() -> noDoubles.getBoolean("RESULT"));
    }

    @Test
    public void messageTypeLooksUpItsCode() {
        // valueOf(int) maps a code to its constant, toString gives the code as text, and an
        // unknown code gives null.
        assertEquals(MESSAGETYPE.METAR, MESSAGETYPE.valueOf(2));
        assertEquals("3", MESSAGETYPE.TAF.toString());
        assertNull(MESSAGETYPE.valueOf(9));
    }

    @Test
    public void dwdStampIsReadAsUtc() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        try {
            // This zone is two hours ahead of UTC. Reading the stamp as local time would land two
            // hours early, and the assertion would fail by 7,200,000 ms.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            DWDData data = new DWDData();
            // The stamp is twelve digits, from year down to minute.
            data.setData("202309291220", 1500f, MESSAGETYPE.METAR, "EDDB", "Berlin", "EDDB 291220Z");
            assertEquals(java.time.Instant.parse("2023-09-29T12:20:00Z").toEpochMilli(), data.timestamp);
            assertEquals("EDDB", data.stationId);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /**
     * Passes only if the lambda throws NullPointerException; any other exception propagates to the
     * test.
     */
    private static void assertThrowsNullPointer(Runnable r) {
        try {
            r.run();
        } catch (NullPointerException expected) {
            return;
        }
        throw new AssertionError("expected the key to be missing");
    }
}
