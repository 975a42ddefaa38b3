/* Stand-in for the back end at Config.DOMAIN and the log URLs (a sign-in, billing and log server
 * that can't be had here): an in-process HTTP server on 127.0.0.1, test scope only. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login: a user id and a ucid for each sid. New order: for a known user id, an order whose sign
 * is MD5 of accountId, amount, callbackInfo and notifyUrl, then the channel key. Log posts: 200
 * for a JSON array, else 400. Every request is kept as {path, body, reply}.
 */
public final class BackendStandIn {
    private final HttpServer server;
    private final List<String[]> requests = new CopyOnWriteArrayList<String[]>();
    private final Map<String, String> ucidOfUser = new ConcurrentHashMap<String, String>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    public BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                int status = 200;
                String reply;
                try {
                    if (path.equals("/v1/gchannel/third/account/uc/user")) {
                        reply = login(new JSONObject(body)).toString();
                    } else if (path.equals("/v1/ucpay/neworder")) {
                        reply = newOrder(new JSONObject(body)).toString();
                    } else if (path.startsWith("/v1/log/")) {
                        new JSONArray(body);
                        reply = "ok";
                    } else {
                        status = 404;
                        reply = "not found";
                    }
                } catch (Exception e) {
                    status = 400;
                    reply = String.valueOf(e.getMessage());
                }
                requests.add(new String[] {path, body, reply});
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    private JSONObject login(JSONObject request) throws Exception {
        if (request.optString("sid").isEmpty()) {
            return new JSONObject().put("code", 1).put("msg", "no sid");
        }
        String id = String.valueOf(nextId.incrementAndGet());
        ucidOfUser.put("u" + id, id);
        return new JSONObject().put("code", 0).put("userid", "u" + id).put("ucid", id);
    }

    private JSONObject newOrder(JSONObject request) throws Exception {
        String ucid = ucidOfUser.get(request.optString("userid"));
        String money = request.optString("money");
        if (ucid == null || money.isEmpty()) {
            return new JSONObject().put("code", 2).put("msg", "unknown user or no money");
        }
        String orderId = "G" + nextId.incrementAndGet();
        String signed = "accountId=" + ucid + "amount=" + money + "callbackInfo=" + orderId
                + "notifyUrl=" + request.optString("notifyurl") + request.optString("channelkey");
        byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
        return new JSONObject().put("code", 0).put("gorder_id", orderId).put("money", money)
                .put("ucid", ucid).put("sign", String.format("%032x", new BigInteger(1, digest)));
    }

    /** The address to put in Config.DOMAIN, with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies posted to this path so far, in order. */
    public List<String> bodies(String path) {
        return column(path, 1);
    }

    /** The replies sent for this path so far, in order. */
    public List<String> replies(String path) {
        return column(path, 2);
    }

    private List<String> column(String path, int index) {
        List<String> values = new ArrayList<String>();
        for (String[] request : requests) {
            if (request[0].equals(path)) {
                values.add(request[index]);
            }
        }
        return values;
    }

    public void stop() {
        server.stop(0);
    }
}
