/*
 * Stand-in: a local replacement of the version service that the update check of installed apps
 * calls (VersionService through APIClient: POST <base>checkversion, base from the setting
 * fourg.versionservice.url). It speaks the engine's data protocol with the engine stand-in's own
 * cipher (engine.app.ecrypt.MCrypt): the request's data field holds the encrypted JSON of an
 * UpdateRequest; the answer's data field holds {"status":"0","app_details":{package: version}}
 * encrypted the same way, with the latest version of each app found in versions.txt beside this
 * file. Apps not in the table are left out. A request it cannot read gets 400.
 */
package stubservers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import engine.app.ecrypt.MCrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionServer {

    private static final List<Integer> batchSizes = Collections.synchronizedList(new ArrayList<>());

    /**
     * Binds 127.0.0.1 on a free port and points the app's fourg.versionservice.url at it.
     */
    public static HttpServer start() throws IOException {
        Map<String, String> versions = readTable();
        batchSizes.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/checkversion", exchange -> answer(exchange, versions));
        server.start();
        System.setProperty("fourg.versionservice.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /** The number of apps in each request answered since the last start, in order. */
    public static List<Integer> batchSizes() {
        synchronized (batchSizes) {
            return new ArrayList<>(batchSizes);
        }
    }

    private static void answer(HttpExchange exchange, Map<String, String> versions) throws IOException {
        MCrypt crypt = new MCrypt();
        int code = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject update = JsonParser.parseString(
                    new String(crypt.decrypt(request.get("data").getAsString()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject found = new JsonObject();
            int apps = 0;
            for (JsonElement app : update.getAsJsonArray("app_details")) {
                apps++;
                String pkg = app.getAsJsonObject().get("package_name").getAsString();
                if (versions.containsKey(pkg)) {
                    found.addProperty(pkg, versions.get(pkg));
                }
            }
            batchSizes.add(apps);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "0");
            answer.add("app_details", found);
            JsonObject data = new JsonObject();
            data.addProperty("data", MCrypt.bytesToHex(crypt.encrypt(answer.toString())));
            body = data.toString();
        } catch (Exception unreadable) {
            code = 400;
            body = "{\"message\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Lines "package<tab>version"; lines starting with # are comments.
     */
    private static Map<String, String> readTable() throws IOException {
        Map<String, String> versions = new HashMap<>();
        InputStream in = VersionServer.class.getResourceAsStream("versions.txt");
        if (in == null) {
            throw new IOException("stubservers/versions.txt is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\t", 2);
                versions.put(parts[0].trim(), parts[1].trim());
            }
        }
        return versions;
    }
}
