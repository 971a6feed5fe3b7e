/*
 * Holds a command string plus six typed key-value maps, and converts them to and from a small XML
 * document. toXMLString writes the command and then one section per value type in a fixed order.
 * fromXMLString reads those sections back in the same order into a new message through the put
 * methods. Booleans travel as T or F, and doubles and floats are written in US-locale fixed
 * notation, so the reader's valueOf calls can parse what the writer produced.
 */
package de.ralvavo.pilotwatch;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PilotMessage
{
    private String message;
    /**
     * Each value type has its own map, so the same key can exist in several maps without clashing,
     * and putting a key again in one map replaces its value.
     */
    private HashMap<String, String> strings;
    private HashMap<String, Long> longs;
    private HashMap<String, Double> doubles;
    private HashMap<String, Boolean> booleans;
    private HashMap<String, Float> floats;
    private HashMap<String, Integer> integers;

    public PilotMessage(String message) {
        this.message = message;

        strings = new HashMap<>();
        longs = new HashMap<>();
        doubles = new HashMap<>();
        booleans = new HashMap<>();
        floats = new HashMap<>();
        integers = new HashMap<>();
    }

    public String toXMLString() {
        // The document is built by string concatenation. The command, keys and string values are
        // escaped with htmlEncode, while numbers are inserted as formatted. Entries within a
        // section follow HashMap iteration order, which the reader does not depend on.
        String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>";
        msg += String.format("<command>%s</command>", TextUtils.htmlEncode(message));

        msg += "<strings>";
        for(Map.Entry<String, String> entry : strings.entrySet()) {
            msg += String.format("<string key=\"%s\">%s</string>", TextUtils.htmlEncode(entry.getKey()), TextUtils.htmlEncode(entry.getValue()));
        }
        msg += "</strings>";

        msg += "<longs>";
        for(Map.Entry<String, Long> entry : longs.entrySet()) {
            msg += String.format("<long key=\"%s\">%d</long>", TextUtils.htmlEncode(entry.getKey()), entry.getValue());
        }
        msg += "</longs>";

        msg += "<doubles>";
        for(Map.Entry<String, Double> entry : doubles.entrySet()) {
            // Locale.US keeps the decimal separator a dot, which Double.valueOf needs when reading
            // it back. %f rounds to six decimals, so 0.1234567 is written as 0.123457.
            msg += String.format(Locale.US, "<double key=\"%s\">%f</double>", TextUtils.htmlEncode(entry.getKey()), entry.getValue());
        }
        msg += "</doubles>";

        msg += "<booleans>";
        for(Map.Entry<String, Boolean> entry : booleans.entrySet()) {
            // T and F are what the reader compares against when it turns this text back into a
            // boolean.
            msg += String.format("<boolean key=\"%s\">%s</boolean>", TextUtils.htmlEncode(entry.getKey()), entry.getValue() ? "T" : "F");
        }
        msg += "</booleans>";

        msg += "<floats>";
        for(Map.Entry<String, Float> entry : floats.entrySet()) {
            // Written in the same US-locale, six-decimal form as doubles, and Float.valueOf reads
            // it back.
            msg += String.format(Locale.US, "<float key=\"%s\">%f</float>", TextUtils.htmlEncode(entry.getKey()), entry.getValue());
        }
        msg += "</floats>";

        msg += "<integers>";
        for(Map.Entry<String, Integer> entry : integers.entrySet()) {
            msg += String.format("<integer key=\"%s\">%d</integer>", TextUtils.htmlEncode(entry.getKey()), entry.getValue());
        }
        msg += "</integers>";

        msg+= "</message>";

        return msg;
    }

    /**
     * Returns null if the XML or its command cannot be read. A later failure stops parsing but
     * still returns the message with only the sections read so far. Such failures include a
     * missing section, an empty number or boolean element, or a number that does not parse. An
     * empty string element reads as "".
     */
    public static PilotMessage fromXMLString(String xml)
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it, so no external entities get resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder builder;
        PilotMessage pm = null;
        try {
            builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(xml)));

            NodeList lstCommand = document.getElementsByTagName("command");
            // Takes the value of the first child node of the first command element anywhere in the
            // document. An empty command element has no child, so this throws before pm is
            // created.
            String command = lstCommand.item(0).getFirstChild().getNodeValue();
            pm = new PilotMessage(command);

            // getElementsByTagName searches the whole document, so the first strings element found
            // is used. If there is none, item(0) is null, the cast yields null, and the next line
            // throws.
            Element eleStrings = (Element) (document.getElementsByTagName("strings").item(0));
            NodeList lstString = eleStrings.getElementsByTagName("string");
            for (int i=0; i < lstString.getLength(); i++) {
                Element ele = (Element) lstString.item(i);
                if (ele != null) {
                    // getTextContent joins all text below the element, so an empty element does
                    // not fail here as it does in the number sections.
                    pm.putString(ele.getAttribute("key"), ele.getTextContent());
                }
            }

            Element eleLongs = (Element) (document.getElementsByTagName("longs").item(0));
            NodeList lstLongs = eleLongs.getElementsByTagName("long");
            for (int i=0; i < lstLongs.getLength(); i++) {
                Element ele = (Element) lstLongs.item(i);
                if (ele != null) {
                    // Long.valueOf throws NumberFormatException for text such as "1.5" or a value
                    // outside the long range, and that ends parsing at this section.
                    pm.putLong(ele.getAttribute("key"), Long.valueOf(ele.getFirstChild().getNodeValue()));
                }
            }

            Element eleDoubles = (Element) (document.getElementsByTagName("doubles").item(0));
            NodeList lstDoubles = eleDoubles.getElementsByTagName("double");
            for (int i=0; i < lstDoubles.getLength(); i++) {
                Element ele = (Element) lstDoubles.item(i);
                if (ele != null) {
                    pm.putDouble(ele.getAttribute("key"), Double.valueOf(ele.getFirstChild().getNodeValue()));
                }
            }

            Element eleBooleans = (Element) (document.getElementsByTagName("booleans").item(0));
            NodeList lstBooleans = eleBooleans.getElementsByTagName("boolean");
            for (int i=0; i < lstBooleans.getLength(); i++) {
                Element ele = (Element) lstBooleans.item(i);
                if (ele != null) {
                    // Only the exact text T becomes true, so F, t or any other text becomes false.
                    pm.putBoolean(ele.getAttribute("key"), ele.getFirstChild().getNodeValue().equals("T"));
                }
            }

            Element eleFloats = (Element) (document.getElementsByTagName("floats").item(0));
            NodeList lstFloats = eleFloats.getElementsByTagName("float");
            for (int i=0; i < lstFloats.getLength(); i++) {
                Element ele = (Element) lstFloats.item(i);
                if (ele != null) {
                    pm.putFloat(ele.getAttribute("key"), Float.valueOf(ele.getFirstChild().getNodeValue()));
                }
            }

            Element eleIntegers = (Element) (document.getElementsByTagName("integers").item(0));
            NodeList lstInteger = eleIntegers.getElementsByTagName("integer");
            for (int i=0; i < lstInteger.getLength(); i++) {
                Element ele = (Element) lstInteger.item(i);
                if (ele != null) {
                    pm.putInt(ele.getAttribute("key"), Integer.valueOf(ele.getFirstChild().getNodeValue()));
                }
            }
        } catch (Exception e) {
            // Reached on any failure, including the NullPointerException from a missing section or
            // an empty element. The stack trace is logged under the PilotWatch tag and is not
            // rethrown.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("PilotWatch", "Unable to parse XML: " + sw.toString());
        }

        return pm;
    }

    public String getMessage() { return message; }

    public void putString(String key, String string) { strings.put(key, string); }
    public void putLong(String key, long l) { longs.put(key, l); }
    public void putDouble(String key, double d) { doubles.put(key, d); }
    public void putBoolean(String key, boolean b) { booleans.put(key, b); }
    public void putFloat(String key, float f) { floats.put(key, f); }
    public void putInt(String key, int i) { integers.put(key, i); }

    public String getString(String key) { return strings.get(key); }
    /**
     * Unboxing throws NullPointerException when the key was never put. This holds for every getter
     * from here down, unlike getString, which returns null.
     */
    public long getLong(String key) { return longs.get(key); }
    public double getDouble(String key) { return doubles.get(key); }
    public boolean getBoolean(String key) { return booleans.get(key); }
    public float getFloat(String key) { return floats.get(key); }
    public int getInt(String key) { return integers.get(key); }
}
