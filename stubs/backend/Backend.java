// Replacement for the app's backend, which can't be reached here: POST /api/apontamentos on
// loopback. It keeps each record it accepts.
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final Pattern EVENT_ID = Pattern.compile(
        "\\s*\\{.*\"client_event_id\"\\s*:\\s*(\"[^\"]*\"|[^,}\\s]+).*}\\s*", Pattern.DOTALL);
    public List<String> received = new CopyOnWriteArrayList<>();
    private final Set<String> eventIds = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public Backend(int port, String token) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/apontamentos", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher eventId = EVENT_ID.matcher(body);
            int code = !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                : !eventId.matches() ? 400
                : !eventIds.add(eventId.group(1)) ? 409 : 201;
            if (code == 201) received.add(body);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
