/*
 * Stand-in for the app's web API (content-server.example and media-host.example), which can't be had here.
 * A small HTTP server on this machine, on the JDK alone, serving a data folder:
 *   items.txt    content items, a line each: id|type|tableType|votes|name|title
 *   history.txt  notification history, a line each: id|title|message|file (message or file may be empty)
 *   files/       the media files
 * The app's URLs stay: point the JVM's proxy (http.proxyHost, http.proxyPort) at it.
 * Start: java stubs/webapi/WebApiStandIn.java PORT FOLDER
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves, on the loopback address only, HTTP answers built from text files in one folder, reading
 * those files afresh on each request. Requests to a path ending in /controllers/ApiController.php
 * are told apart by query: apiCall=0 gives the items as JSON, fcmData=1 the history, and voteCall
 * with id adds voteCall to an in-memory tally for an id found in items.txt. Item votes are the
 * file's count plus that tally, which is lost when the process ends. Other paths containing
 * /files/ return the file named by their last segment; anything else gets 404.
 */
public class WebApiStandIn {
    private final File folder;
    private final HttpServer server;
    private final Map<Integer, Integer> votesAdded = new HashMap<>();

    public WebApiStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebApiStandIn standIn = new WebApiStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("web API stand-in on 127.0.0.1:" + standIn.getPort() + " serving " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getQuery());
        File file = new File(folder, "files/" + new File(path).getName());
        int status = 200;
        byte[] body;
        if (path.endsWith("/controllers/ApiController.php") && "0".equals(query.get("apiCall"))) {
            body = items().getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/controllers/ApiController.php") && "1".equals(query.get("fcmData"))) {
            body = history().getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/controllers/ApiController.php") && query.containsKey("voteCall")) {
            body = vote(query.get("voteCall"), query.get("id")).getBytes(StandardCharsets.UTF_8);
        } else if (path.contains("/files/") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = "{\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String items() throws IOException {
        StringBuilder data = new StringBuilder();
        List<String[]> records = read("items.txt", 6);
        for (String[] item : records) {
            int votes = Integer.parseInt(item[3]) + votesAdded.getOrDefault(Integer.parseInt(item[0]), 0);
            data.append(data.length() == 0 ? "" : ",")
                    .append("{\"id\":").append(item[0]).append(",\"type\":").append(item[1])
                    .append(",\"tableType\":").append(item[2]).append(",\"votes\":").append(votes)
                    .append(",\"name\":").append(quote(item[4])).append(",\"title\":").append(quote(item[5])).append('}');
        }
        return "{\"results\":" + records.size() + ",\"data\":[" + data + "]}";
    }

    private String history() throws IOException {
        StringBuilder data = new StringBuilder();
        for (String[] entry : read("history.txt", 4)) {
            data.append(data.length() == 0 ? "{" : ",{").append("\"id\":").append(entry[0])
                    .append(",\"title\":").append(quote(entry[1]));
            if (!entry[2].isEmpty()) {
                data.append(",\"message\":").append(quote(entry[2]));
            }
            if (!entry[3].isEmpty()) {
                data.append(",\"file\":").append(quote(entry[3]));
            }
            data.append('}');
        }
        return "{\"data\":[" + data + "]}";
    }

    private String vote(String voteCall, String id) throws IOException {
        try {
            int itemId = Integer.parseInt(id);
            for (String[] item : read("items.txt", 6)) {
                if (Integer.parseInt(item[0]) == itemId) {
                    votesAdded.merge(itemId, Integer.parseInt(voteCall), Integer::sum);
                    return "{\"message\":\"success\"}";
                }
            }
            return "{\"message\":\"no item " + itemId + "\"}";
        } catch (NumberFormatException e) {
            return "{\"message\":\"bad vote\"}";
        }
    }

    private List<String[]> read(String name, int fields) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(new File(folder, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                records.add(line.split("\\|", fields));
            }
        }
        return records;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return values;
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
