// Stand-in for the push-notification, e-mail sending and mailing-list services the app posts to: a small
// HTTP server on 127.0.0.1 that keeps each request body as a file in its folder (one per request, numbered in
// order of arrival, named by path) and answers 200 {"success":true}; a new member of a mailing list
// (/3.0/lists/<list id>/members/) is answered as the list service does, with its e-mail address and status.
// Started by the host and the tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EndpointServer {

    private static final String FOLDER_PROPERTY = "stubserver.folder.";
    private static final Map<Integer, EndpointServer> running = new HashMap<>();

    private final int port;
    private final File folder;
    private final HttpServer server;
    private int count;

    private EndpointServer(int port, File folder, boolean listen) throws IOException {
        this.port = port;
        this.folder = folder;
        if (!listen) {
            server = null;
            return;
        }
        folder.mkdirs();
        String[] kept = folder.list();
        count = kept == null ? 0 : kept.length;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = readAll(exchange.getRequestBody());
                save(path, body);
                byte[] answer = (path.matches("/3\\.0/lists/[^/]+/members/?") ? newMember(body) : "{\"success\":true}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        System.setProperty(FOLDER_PROPERTY + port, folder.getAbsolutePath());
    }

    /**
     * Starts the server on the port, or returns the one already running there in this process. A server
     * started from another class loader (another Robolectric sandbox) is found by the folder it keeps bodies in,
     * which the process's properties hold; the one returned then reads that folder. A null folder means that of
     * the running server, or a new temporary folder.
     */
    public static synchronized EndpointServer start(int port, File folder) {
        EndpointServer endpointServer = running.get(port);
        if (endpointServer == null) {
            String runningFolder = System.getProperty(FOLDER_PROPERTY + port);
            try {
                if (runningFolder != null)
                    endpointServer = new EndpointServer(port, new File(runningFolder), false);
                else
                    endpointServer = new EndpointServer(port, folder != null ? folder : Files.createTempDirectory("endpoint").toFile(), true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            running.put(port, endpointServer);
        }
        return endpointServer;
    }

    public void stop() {
        synchronized (EndpointServer.class) {
            running.remove(port);
        }
        if (server != null) {
            server.stop(0);
            System.clearProperty(FOLDER_PROPERTY + port);
        }
    }

    // The bodies received on the path ("/push", "/email" or a list's members path), oldest first.
    public synchronized List<String> received(String path) {
        String prefix = fileName(path) + "-";
        String[] names = folder.list();
        if (names == null) names = new String[0];
        Arrays.sort(names);
        List<String> bodies = new ArrayList<>();
        for (String name : names) {
            if (name.startsWith(prefix)) {
                try {
                    bodies.add(new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return bodies;
    }

    private synchronized void save(String path, byte[] body) throws IOException {
        count++;
        Files.write(new File(folder, String.format("%s-%06d.json", fileName(path), count)).toPath(), body);
    }

    private static String newMember(byte[] body) throws IOException {
        try {
            JSONObject member = new JSONObject(new String(body, StandardCharsets.UTF_8));
            return new JSONObject().put("email_address", member.get("email_address")).put("status", member.get("status")).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String fileName(String path) {
        return path.replaceAll("^/+", "").replaceAll("[^A-Za-z0-9_]", "_");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
