// Stand-in for the internet services the app calls, on this machine: OpenWeatherMap current weather, NOAA's
// station list and METAR cycle files, the PilotWatch update site (HTTP, port 80) and an NTP server (UDP 123).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServers {
    public static final long DEFAULT_NTP_SKEW = 2000;
    public static final String DEFAULT_UPDATE_VERSION = "1.0-20240115";

    // State lives in System properties: under Robolectric each sandbox loads this class again.
    private static final String STARTED = "servers.started";
    private static final String NTP_SKEW = "servers.ntpSkew";
    private static final String UPDATE_VERSION = "servers.updateVersion";
    private static final String STATION_LINE = "servers.stationLine";
    private static final Pattern CYCLE = Pattern.compile("/data/observations/metar/cycles/(\\d\\d)Z\\.TXT");

    /** Starts the HTTP server (port 80) and the NTP server (UDP 123) once per JVM, on daemon threads. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            try {
                InetAddress loopback = InetAddress.getLoopbackAddress();
                HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
                http.createContext("/", StubServers::handle);
                DatagramSocket ntp = new DatagramSocket(123, loopback);
                // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
                Thread starter = new Thread(http::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                Thread ntpThread = new Thread(() -> serveNtp(ntp), "ntp-stub");
                ntpThread.setDaemon(true);
                ntpThread.start();
            } catch (BindException e) {
                // Already served, by another class loader's copy or another process.
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    public static void setNtpSkew(long millis) {
        System.setProperty(NTP_SKEW, Long.toString(millis));
    }

    public static void setUpdateVersion(String version) {
        System.setProperty(UPDATE_VERSION, version);
    }

    /** One more line for the end of NOAA's station list, as the list may hold. */
    public static void addStationLine(String line) {
        System.setProperty(STATION_LINE, line + "\n");
    }

    public static void reset() {
        System.clearProperty(NTP_SKEW);
        System.clearProperty(UPDATE_VERSION);
        System.clearProperty(STATION_LINE);
    }

    private static String updateVersion() {
        return System.getProperty(UPDATE_VERSION, DEFAULT_UPDATE_VERSION);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Matcher cycle = CYCLE.matcher(path);
        if (host.equals("api.openweathermap.org") && path.equals("/data/2.5/weather")) {
            weather(ex, query(ex.getRequestURI().getRawQuery()));
        } else if (host.equals("tgftp.nws.noaa.gov") && path.equals("/data/nsd_cccc.txt")) {
            send(ex, 200, "text/plain", String.join("\n", lines("nsd_cccc.txt")) + "\n" + System.getProperty(STATION_LINE, ""));
        } else if (host.equals("tgftp.nws.noaa.gov") && cycle.matches() && Integer.parseInt(cycle.group(1)) < 24) {
            send(ex, 200, "text/plain", cycle(Integer.parseInt(cycle.group(1))));
        } else if (host.equals("pilotwatch.example") && path.equals("/version.txt")) {
            send(ex, 200, "text/plain", updateVersion() + "\n");
        } else if (host.equals("pilotwatch.example") && path.equals("/PilotWatch.apk")) {
            send(ex, 200, "application/vnd.android.package-archive", apk());
        } else if (host.equals("pilotwatch.example") && path.equals("/")) {
            send(ex, 200, "text/html", new String(resource("update.html"), StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "Not Found\n");
        }
    }

    private static void weather(HttpExchange ex, Map<String, String> q) throws IOException {
        List<String> keys = new ArrayList<>();
        List<String[]> places = new ArrayList<>();
        for (String line : lines("owm.txt")) {
            String[] f = line.split(";", -1);
            if (f[0].equals("key")) {
                keys.add(f[1]);
            } else {
                places.add(f);
            }
        }
        // Only keys listed in the data file pass, whereas OpenWeatherMap checks keys issued to
        // accounts.
        if (!keys.contains(q.get("appid"))) {
            send(ex, 401, "application/json", "{\"cod\":401, \"message\": \"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}");
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
            return;
        }
        // Readings are not live: every field but coord and dt comes from the data-file row nearest
        // the asked point, so one place always gets the same weather.
        String[] p = places.get(0);
        for (String[] place : places) {
            if (distance(lat, lon, place) < distance(lat, lon, p)) {
                p = place;
            }
        }
        String json = String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                + "\"weather\":[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],\"base\":\"stations\","
                + "\"main\":{\"temp\":%s,\"humidity\":%s,\"pressure\":%s},%s"
                + "\"wind\":{\"speed\":%s%s%s},\"clouds\":{\"all\":%s},\"dt\":%d,\"name\":\"%s\",\"cod\":200}",
                number(lon), number(lat), p[3], p[4], p[5], p[6], p[7], p[8], p[9],
                p[10].isEmpty() ? "" : "\"visibility\":" + p[10] + ",",
                p[11], p[12].isEmpty() ? "" : ",\"deg\":" + p[12], p[13].isEmpty() ? "" : ",\"gust\":" + p[13],
                p[14], System.currentTimeMillis() / 1000, p[0]);
        send(ex, 200, "application/json", json);
    }

    // Great-circle distance in radians from lat/lon to a place line (name;lat;lon;...).
    private static double distance(double lat, double lon, String[] place) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(place[1]));
        double dla = la2 - la1, dlo = Math.toRadians(Double.parseDouble(place[2]) - lon);
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * Math.asin(Math.sqrt(h));
    }

    // As OpenWeatherMap writes coordinates: at most 4 decimals, no trailing zeros (0, 52.52).
    private static String number(double v) {
        return new BigDecimal(String.format(Locale.US, "%.4f", v)).stripTrailingZeros().toPlainString();
    }

    /**
     * Each hour's file repeats the same bundled reports, stamped with today's UTC date and the
     * asked hour, even for hours still ahead; NOAA's files hold the reports issued in that hour.
     */
    private static String cycle(int hour) throws IOException {
        ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC);
        StringBuilder out = new StringBuilder();
        for (String report : lines("metar.txt")) {
            out.append(String.format(Locale.US, "%d/%02d/%02d %02d:00\n%s %02d%02d00Z%s\n\n",
                    today.getYear(), today.getMonthValue(), today.getDayOfMonth(), hour,
                    report.substring(0, 4), today.getDayOfMonth(), hour, report.substring(4)));
        }
        return out.toString();
    }

    /**
     * The package is a zip with one text entry named as the manifest, so Android cannot install
     * it.
     */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<!-- stand-in PilotWatch " + updateVersion() + " -->\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void serveNtp(DatagramSocket socket) {
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(new byte[48], 48);
                socket.receive(in);
                // Replies give this machine's clock plus the skew rather than a reference clock:
                // with the default 2000 ms a client computes an offset of
                // ((t+2000−t)+(t+2000−t))/2, about +2000 ms.
                long skew = Long.getLong(NTP_SKEW, DEFAULT_NTP_SKEW);
                TimeStamp received = TimeStamp.getNtpTime(System.currentTimeMillis() + skew);
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(in);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setVersion(request.getVersion());
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setStratum(1);
                reply.setPrecision(-20);
                reply.setReferenceId(0x47505300); // "GPS"
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + skew));
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                socket.send(out);
            } catch (IOException | IllegalArgumentException e) {
                // A failed or malformed request: keep serving.
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    // The data file's lines without its # comment lines.
    private static List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : new String(resource(name), StandardCharsets.UTF_8).split("\n")) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServers.class.getResourceAsStream("/servers/" + name)) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
