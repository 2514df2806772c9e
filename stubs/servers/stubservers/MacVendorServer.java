/*
 * Stand-in: a local replacement of the public MAC vendor lookup service that
 * WifiScannerActivity.lookupVendor calls (GET <base><mac>, default base
 * "http://api.macvendors.com/"). It answers with the vendor name as plain text from the small OUI
 * table macvendors.txt beside this file, and 404 for a MAC whose prefix is not in the table.
 */
package stubservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MacVendorServer {

    /**
     * Binds 127.0.0.1 on a free port and points the app's fourg.macvendors.url at it.
     */
    public static HttpServer start() throws IOException {
        Map<String, String> vendors = readTable();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> answer(exchange, vendors));
        server.start();
        System.setProperty("fourg.macvendors.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, String> vendors) throws IOException {
        String mac = exchange.getRequestURI().getPath().substring(1);
        String vendor = vendors.get(prefixOf(mac));
        byte[] body = (vendor != null ? vendor : "{\"errors\":{\"detail\":\"Not Found\"}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(vendor != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The first three bytes as six uppercase hex digits, whatever the separators; null when the
     * text does not start with them.
     */
    private static String prefixOf(String mac) {
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        return hex.length() >= 6 ? hex.substring(0, 6) : null;
    }

    /**
     * Lines "XX:XX:XX<tab>Vendor name"; lines starting with # are comments.
     */
    private static Map<String, String> readTable() throws IOException {
        Map<String, String> vendors = new HashMap<>();
        InputStream in = MacVendorServer.class.getResourceAsStream("macvendors.txt");
        if (in == null) {
            throw new IOException("stubservers/macvendors.txt is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\t", 2);
                vendors.put(prefixOf(parts[0]), parts[1].trim());
            }
        }
        return vendors;
    }
}
