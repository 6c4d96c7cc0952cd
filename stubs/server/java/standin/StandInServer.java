/*
 * Stand-in for the SDK vendor's servers, used by the tests and the README's example: HTTPS on
 * 127.0.0.1:443 and HTTP on :80 for the REST endpoints, and a socket.io server (TLS, on a free
 * port) with a namespace per live room. stubs/hosts points every vendor host name here. Every
 * answer is computed from the request and from the rooms a test or the example opens.
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** The name the server hands out for its socket.io port. */
    public static final String SOCKET_HOST = "room.live-host.example";
    private static final String KEYSTORE = "stubs/tls/server.p12";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static StandInServer instance;

    /** A live room: its account, title and the template flags the login hands out. */
    public static final class Room {
        public final String userId;
        public final String id;
        public final String name;
        public String chatView = "1";
        public String qaView = "1";
        public String pdfView = "1";
        public int delayTime = 3;
        public String announcement;
        public final SocketIONamespace namespace;

        Room(String userId, String id, String name, SocketIONamespace namespace) {
            this.userId = userId;
            this.id = id;
            this.name = name;
            this.namespace = namespace;
        }
    }

    /** A viewer session made by a login; its key is the socket's and the cookies' session id. */
    public static final class Session {
        public final String key = UUID.randomUUID().toString().replace("-", "");
        public final String viewerId;
        public final String name;
        public final Room room;

        Session(String viewerId, String name, Room room) {
            this.viewerId = viewerId;
            this.name = name;
            this.room = room;
        }
    }

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger viewerCount = new AtomicInteger();
    private final SocketIOServer socketServer;
    private final int socketPort;

    public static synchronized StandInServer get() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return instance;
    }

    private StandInServer() throws Exception {
        byte[] keystore = Files.readAllBytes(Paths.get(KEYSTORE));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new java.io.ByteArrayInputStream(keystore), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        try (ServerSocket probe = new ServerSocket(0)) {
            socketPort = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new java.io.ByteArrayInputStream(keystore));
        config.setKeyStorePassword(new String(PASSWORD));
        config.setAuthorizationListener(data -> sessions.containsKey(String.valueOf(data.getSingleUrlParam("sessionid"))));
        socketServer = new SocketIOServer(config);
        socketServer.start();
    }

    /** Opens a live room of the account userId; viewers log in to it by roomId. */
    public Room openRoom(String userId, String roomId, String name) {
        Room room = new Room(userId, roomId, name, socketServer.addNamespace("/" + roomId));
        rooms.put(roomId, room);
        return room;
    }

    public Session session(String key) {
        return sessions.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            switch (path) {
                case "/api/room/login":
                    answer = login(query);
                    break;
                default:
                    answer = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /api/room/login?userid&roomid[&viewername&groupid…]: a session in an open room. */
    private JSONObject login(Map<String, String> query) throws JSONException {
        String userId = query.get("userid");
        String roomId = query.get("roomid");
        if (isEmpty(userId) || isEmpty(roomId)) {
            return failure("userid and roomid are required");
        }
        Room room = rooms.get(roomId);
        if (room == null || !room.userId.equals(userId)) {
            return failure("room " + roomId + " of user " + userId + " does not exist");
        }
        String name = isEmpty(query.get("viewername")) ? "viewer" + (viewerCount.get() + 1) : query.get("viewername");
        Session session = new Session("v" + viewerCount.incrementAndGet(), name, room);
        sessions.put(session.key, session);

        String node = SOCKET_HOST + ":" + socketPort;
        JSONObject viewer = new JSONObject().put("id", session.viewerId).put("name", name).put("key", session.key);
        if (!isEmpty(query.get("groupid"))) {
            viewer.put("groupId", query.get("groupid"));
        }
        JSONObject datas = new JSONObject()
                .put("pusherNode", new JSONObject().put("primary", node).put("backup", node))
                .put("pusher", new JSONObject().put("nsp", room.id))
                .put("template", new JSONObject().put("type", "5").put("name", "live").put("desc", room.name)
                        .put("pdfView", room.pdfView).put("chatView", room.chatView).put("qaView", room.qaView))
                .put("room", new JSONObject().put("id", room.id).put("name", room.name).put("desc", room.name)
                        .put("barrage", "0").put("playPass", "0").put("delayTime", room.delayTime)
                        .put("documentDisplayMode", 1).put("showUserCount", 1))
                .put("viewer", viewer)
                .put("publishInfo", new JSONObject().put("isMobileDeviceType", false).put("resolution", "1280x720"));
        if (room.announcement != null) {
            datas.put("announcement", room.announcement);
        }
        return new JSONObject().put("success", true).put("msg", "").put("datas", datas);
    }

    private static JSONObject failure(String msg) throws JSONException {
        return new JSONObject().put("success", false).put("msg", msg);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
