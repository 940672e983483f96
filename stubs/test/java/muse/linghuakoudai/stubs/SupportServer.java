// Stand-in for the support chat server (https://support.example:3024/), which cannot be had here:
// a socket.io server on 127.0.0.1 that keeps the messages between borrowers and agents.
package muse.linghuakoudai.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SupportServer {
    /** Every message, oldest first, as {body, addresser, recipient, type}. */
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final Map<String, SocketIOClient> borrowers = new ConcurrentHashMap<>();
    private final Map<String, String> agents = new ConcurrentHashMap<>();
    private final ObjectMapper json = new ObjectMapper();
    private final SocketIOServer server;
    private final int port;

    public SupportServer() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addMultiTypeEventListener("borrower", (client, args, ack) -> {
            String user = args.get(0), agent = args.get(1);
            borrowers.put(user, client);
            agents.put(user, agent);
            client.sendEvent("borrower_chat_record", record(user, agent));
        }, String.class, String.class);
        server.addEventListener("receive_borrower_message", Map.class, (client, message, ack) -> messages.add(message));
        server.addDisconnectListener(client -> borrowers.values().remove(client));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The connection of a borrower, or null when none is connected. */
    public SocketIOClient borrower(String user) {
        return borrowers.get(user);
    }

    /** The agent that a borrower asked for. */
    public String agentOf(String user) {
        return agents.get(user);
    }

    /** The agent's side: stores the message and sends it, its body URL-encoded, to the borrower if connected. */
    public void fromKefu(String agent, String user, String type, String body) {
        messages.add(Map.of("body", body, "addresser", agent, "recipient", user, "type", type));
        SocketIOClient client = borrowers.get(user);
        if (client != null) {
            client.sendEvent("receive_kefu_message",
                    Map.of("addresser", agent, "type", type, "body", URLEncoder.encode(body, StandardCharsets.UTF_8)));
        }
    }

    /** The messages between a borrower and an agent, as URL-encoded, comma-separated JSON objects. */
    private String record(String user, String agent) throws JsonProcessingException {
        List<String> record = new ArrayList<>();
        for (Map<String, String> message : messages) {
            if (message.get("addresser").equals(user) && message.get("recipient").equals(agent)
                    || message.get("addresser").equals(agent) && message.get("recipient").equals(user)) {
                record.add(json.writeValueAsString(message));
            }
        }
        return URLEncoder.encode(String.join(",", record), StandardCharsets.UTF_8);
    }

    public void stop() {
        server.stop();
    }
}
