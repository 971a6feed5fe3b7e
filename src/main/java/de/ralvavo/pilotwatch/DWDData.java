package de.ralvavo.pilotwatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

class DWDData
{
    long timestamp;
    float distance;
    MESSAGETYPE type;
    String stationId;
    String station;
    String telegram;

    /**
     * Parses a yyyyMMddHHmm stamp in the default time zone, then adds that zone's UTC offset. The
     * offset is taken for the current moment, not for the parsed date.
     */
    public void setData(String timestamp, float distance, MESSAGETYPE type, String stationId, String station, String telegram) throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getDefault());
        int offset = now.getTimeZone().getOffset(now.getTimeInMillis());

        long date = sdf.parse(timestamp).getTime() + offset;
        setData(date, distance, type, stationId, station, telegram);
    }

    public void setData(long timestamp, float distance, MESSAGETYPE type, String stationId, String station, String telegram)
    {
        this.timestamp = timestamp;
        this.distance = distance;
        this.type = type;
        this.stationId = stationId;
        this.station = station;
        this.telegram = telegram;
    }
}
