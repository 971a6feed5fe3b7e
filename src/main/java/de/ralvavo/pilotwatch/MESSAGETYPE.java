/*
 * Maps each message kind to a fixed integer code and back, and toString prints that code, so the
 * string form of a value is its number; for example, TAF gives "3".
 */
package de.ralvavo.pilotwatch;

import java.util.HashMap;
import java.util.Map;

public enum MESSAGETYPE
{
    AUTOMETAR(1),
    METAR(2),
    TAF(3);

    private final int value;
    private static Map<Integer, MESSAGETYPE> map = new HashMap<>();

    private MESSAGETYPE(int value)
    {
        this.value = value;
    }

    static
    {
        for (MESSAGETYPE messageType : MESSAGETYPE.values())
        {
            map.put(messageType.value, messageType);
        }
    }

    /**
     * Looks up the code in the table filled once by the static block, and returns null for any
     * code other than 1, 2 or 3.
     */
    public static MESSAGETYPE valueOf(int messageType)
    {
        return map.get(messageType);
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
