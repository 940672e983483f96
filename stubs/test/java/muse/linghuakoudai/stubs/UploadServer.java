// Stand-in for the image upload server (https://media.example/Fast/index/image_to_oss), which cannot
// be had here: HTTP on 127.0.0.1 that stores each posted Base64 picture and serves it back.
package muse.linghuakoudai.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadServer {
    /** The stored pictures by their path. */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Fast/index/image_to_oss";
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            try {
                byte[] picture = Base64.getMimeDecoder().decode(form.get("base64"));
                if (picture.length == 0) {
                    throw new IllegalArgumentException("no picture");
                }
                String stored = "/" + form.get("platform") + "/" + pictures.size() + ".jpg";
                pictures.put(stored, picture);
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + stored;
                reply = URLEncoder.encode("{\"image_url\":\"" + url + "\"}", StandardCharsets.UTF_8).getBytes();
                status = 200;
            } catch (RuntimeException e) {
                reply = "no decodable base64".getBytes();
                status = 400;
            }
        } else {
            reply = pictures.get(exchange.getRequestURI().getPath());
            status = reply == null ? 404 : 200;
        }
        exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply != null) {
                out.write(reply);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}
