// Stand-in for Grafana Loki: serves its push API on 127.0.0.1 and prints each pushed line.
package loki;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Answers {@code POST /loki/api/v1/push} with 204 and prints every line with its stream's labels.
 */
public final class LokiServer {
    private LokiServer() {
        throw new AssertionError();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3100;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int code = 404;
            if ("POST".equals(exchange.getRequestMethod())
                    && "/loki/api/v1/push".equals(exchange.getRequestURI().getPath())) {
                try {
                    JSONArray streams = new JSONObject(new JSONTokener(exchange.getRequestBody())).getJSONArray("streams");
                    for (int i = 0; i < streams.length(); i++) {
                        JSONObject labels = streams.getJSONObject(i).getJSONObject("stream");
                        JSONArray values = streams.getJSONObject(i).getJSONArray("values");
                        for (int j = 0; j < values.length(); j++) {
                            // Lines are only printed and never stored, so unlike Loki nothing
                            // pushed here can be queried back.
                            System.out.println(labels + " " + values.getJSONArray(j).getString(1));
                        }
                    }
                    code = 204;
                } catch (JSONException e) {
                    code = 400;
                }
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Loki stand-in listening on http://127.0.0.1:" + port);
    }
}
