/*
 * Stand-in: a local replacement of the VPN server-list service that network.RetrofitAPIClient calls
 * (GET <base>response, default base "https://api.example/engine/vpnserviceapi/"). It answers
 * {"countries": [...], "msz": ...} built from vpnservers.txt beside this file (name, code,
 * credentials); each server's "file_location" and "vpn_flag" point back at this server, which
 * serves the config (/configs/<code>.ovpn, an .ovpn text with its "remote" line) and a plain flag
 * (/flags/<code>.png, one solid colour per server, drawn here). Anything else is a 404.
 */
package stubservers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class VpnListServer {

    /**
     * Binds 127.0.0.1 on a free port and points the app's fourg.vpnserver.url at it.
     */
    public static HttpServer start() throws IOException {
        List<String[]> servers = readTable();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> answer(exchange, servers, base));
        server.start();
        System.setProperty("fourg.vpnserver.url", base);
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> servers, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/response")) {
            send(exchange, 200, "application/json", list(servers, base).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (String[] s : servers) {
            if (path.equals("/configs/" + s[1] + ".ovpn")) {
                send(exchange, 200, "application/x-openvpn-profile", config(s[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/flags/" + s[1] + ".png")) {
                send(exchange, 200, "image/png", flag(s[1]));
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject list(List<String[]> servers, String base) {
        JsonArray countries = new JsonArray();
        for (String[] s : servers) {
            JsonObject item = new JsonObject();
            item.addProperty("vpnname", s[0]);
            item.addProperty("vpncode", s[1]);
            item.addProperty("username", s[2]);
            item.addProperty("password", s[3]);
            item.addProperty("vpn_flag", base + "flags/" + s[1] + ".png");
            item.addProperty("file_location", base + "configs/" + s[1] + ".ovpn");
            countries.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("countries", countries);
        response.addProperty("msz", "success");
        return response;
    }

    private static String config(String code) {
        return "client\ndev tun\nproto udp\nremote " + code + ".vpn.example 1194\n"
                + "resolv-retry infinite\nnobind\nauth-user-pass\nverb 3\n";
    }

    /** A 60x40 PNG of one colour, its hue taken from the server code. */
    private static byte[] flag(String code) throws IOException {
        float hue = (Math.abs(code.hashCode()) % 360) / 360f;
        int rgb = java.awt.Color.HSBtoRGB(hue, 0.7f, 0.8f);
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 60; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Lines "name<TAB>code<TAB>username<TAB>password"; lines starting with # are comments.
     */
    private static List<String[]> readTable() throws IOException {
        List<String[]> servers = new ArrayList<>();
        InputStream in = VpnListServer.class.getResourceAsStream("vpnservers.txt");
        if (in == null) {
            throw new IOException("stubservers/vpnservers.txt is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                servers.add(line.split("\t"));
            }
        }
        return servers;
    }
}
