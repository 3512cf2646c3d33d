/*
 * Stand-in for Tenderloin's cloud, the server that the sync jobs upload to, which can't be had here.
 * A POST to /<type> with a JSON array stores its records and answers 200 with their count;
 * anything else answers 400. It prints what it received.
 * Run on its own: java -cp target/classes cloud.CloudServer <port>
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {

    private final HttpServer server;
    private final Map<String, List<String>> records = new LinkedHashMap<>();

    /**
     * @param port the port to listen on, 0 for a free one
     */
    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String type = exchange.getRequestURI().getPath().substring(1);
                String body = read(exchange.getRequestBody());
                List<String> received = "POST".equals(exchange.getRequestMethod()) && type.matches("[\\w-]+")
                        ? splitArray(body) : null;
                String answer;
                if (received == null) {
                    System.out.println("cloud: refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
                    answer = "expected a POST of a JSON array to /<type>";
                } else {
                    synchronized (records) {
                        if (!records.containsKey(type)) {
                            records.put(type, new ArrayList<String>());
                        }
                        records.get(type).addAll(received);
                    }
                    System.out.println("cloud: received " + received.size() + " " + type + " records " + body);
                    answer = String.valueOf(received.size());
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(received == null ? 400 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * @return the top-level elements of a JSON array, or null when the text is not one
     */
    static List<String> splitArray(String json) {
        String text = json.trim();
        if (!text.startsWith("[") || !text.endsWith("]")) {
            return null;
        }
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                elements.add(text.substring(start, i).trim());
                start = i + 1;
            }
            if (depth < 0) {
                return null;
            }
        }
        String last = text.substring(start, text.length() - 1).trim();
        if (!last.isEmpty()) {
            elements.add(last);
        }
        return depth == 0 && !inString && !elements.contains("") ? elements : null;
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the records received for a type, in their order
     */
    public List<String> getRecords(String type) {
        synchronized (records) {
            return records.containsKey(type) ? new ArrayList<>(records.get(type)) : Collections.<String>emptyList();
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("cloud: listening on http://localhost:" + cloud.getPort());
    }
}
