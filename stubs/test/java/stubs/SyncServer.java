package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the sync server and the update server, on this machine's loopback, port 80 (the
 * hosts file of the tests points both host names here): answers the sync check, keeps every
 * record posted to /data with the sensor's ID, and serves the version list from a data file.
 */
public class SyncServer {
    private static final Charset Gb2312 = Charset.forName("gb2312");

    /** Every record posted, each with the ID of the post it came in. */
    public final List<JSONObject> Records = Collections.synchronizedList(new ArrayList<>());
    /** How many records each post carried. */
    public final List<Integer> Posts = Collections.synchronizedList(new ArrayList<>());
    public String VersionFile = "stubs/test/resources/version.xml";
    private final HttpServer server;

    public SyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::Check);
        server.createContext("/data", this::Data);
        server.createContext("/beacon/android/version.xml", this::Versions);
        server.start();
    }

    public void Stop() {
        server.stop(0);
    }

    private void Check(HttpExchange exchange) throws IOException {
        Answer(exchange, 200, "application/json", "{\"Result\":true}".getBytes(Gb2312));
    }

    private void Data(HttpExchange exchange) throws IOException {
        try {
            JSONObject post = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), Gb2312));
            JSONArray body = post.getJSONArray("Body");
            for (int i = 0; i < body.length(); i++) {
                Records.add(body.getJSONObject(i).put("ID", post.getString("ID")).put("TypeID", post.getInt("TypeID")));
            }
            Posts.add(body.length());
            Answer(exchange, 200, "application/json", ("{\"Result\":true,\"Count\":" + body.length() + "}").getBytes(Gb2312));
        } catch (Exception ex) {
            Answer(exchange, 400, "application/json", ("{\"Result\":false,\"Error\":" + JSONObject.quote(ex.toString()) + "}").getBytes(Gb2312));
        }
    }

    private void Versions(HttpExchange exchange) throws IOException {
        Answer(exchange, 200, "text/xml", Files.readAllBytes(Paths.get(VersionFile)));
    }

    private static void Answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("application/json") ? ";charset=gb2312" : ""));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
