/*
 * Stand-in for the SDK vendor's servers, used by the tests and the README's example: HTTPS on
 * 127.0.0.1:443 and HTTP on :80 for the REST endpoints, and a socket.io server (TLS, on a free
 * port) with a namespace per live room. stubs/hosts points every vendor host name here. Every
 * answer is computed from the request and from the rooms a test or the example opens.
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** The name the server hands out for its socket.io port. */
    public static final String SOCKET_HOST = "room.live-host.example";
    private static final String KEYSTORE = "stubs/tls/server.p12";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static StandInServer instance;

    /**
     * A live room: its account, title, template flags and stream state, what was said in it (the
     * history the view info hands out), its documents, questionnaires and practice, and what its
     * viewers emitted. A test or the example acts as its teacher through emit and the methods below.
     */
    public static final class Room {
        public final String userId;
        public final String id;
        public final String name;
        public String chatView = "1";
        public String qaView = "1";
        public String pdfView = "1";
        public int delayTime = 3;
        public String announcement;
        /** 0 live, 1 not started, 2 ended: the play request's status. */
        public int status = 0;
        public final String liveId;
        /** Hours of time-shift (0: none) and whether the play answer lists multiQuality. */
        public int dvr;
        public int multiQuality;
        /** The stream's lines over http and https: names of stubs/hosts, all served here. */
        public List<String> hosts = Arrays.asList("stream.live-host.example");
        public List<String> secureHosts = Arrays.asList("stream.live-host.example");
        /** Pages turned from now on are animated ones, shown by their web version. */
        public boolean animatedPages;
        public final SocketIONamespace namespace;
        public volatile long liveStart = System.currentTimeMillis();
        /** The room's recording: what its replay hands out. */
        public final String recordId;
        /** Seconds, as the play info gives them; "0": nothing recorded, the play info has no URLs. */
        public String duration = "60";
        public int drawRequestTime = 1;
        /** A content token: the replay's play info carries it as pcmtoken. */
        public String pcmToken;
        /** The password the room's publisher logs in with, and the lives it created (id → heartbeats, -1 once stopped). */
        public String publisherPassword = "publish";
        public final Map<String, Integer> pushLives = new ConcurrentHashMap<>();
        final List<JSONObject> chats = new CopyOnWriteArrayList<>();
        final List<JSONObject> questions = new CopyOnWriteArrayList<>();
        final List<JSONObject> answers = new CopyOnWriteArrayList<>();
        final List<JSONObject> broadcasts = new CopyOnWriteArrayList<>();
        final List<JSONObject> pageChanges = new CopyOnWriteArrayList<>();
        final List<JSONObject> animations = new CopyOnWriteArrayList<>();
        final List<JSONObject> draws = new CopyOnWriteArrayList<>();
        /** Document entries of /api/room/docs, as RoomDocInfo reads them. */
        public final List<JSONObject> docs = new CopyOnWriteArrayList<>();
        final Map<String, JSONObject> questionnaires = new ConcurrentHashMap<>();
        final Map<String, List<JSONArray>> questionnaireAnswers = new ConcurrentHashMap<>();
        JSONObject externalQuestionnaire;
        Practice practice;
        private final Map<String, List<Object>> received = new ConcurrentHashMap<>();

        Room(String userId, String id, String name, SocketIONamespace namespace) {
            this.userId = userId;
            this.id = id;
            this.name = name;
            this.namespace = namespace;
            this.liveId = "live-" + id;
            this.recordId = "rec-" + id;
        }

        /** Sends a room event to every viewer; objects go as JSON text, as the SDK reads them. */
        public void emit(String event, Object... data) {
            namespace.getBroadcastOperations().sendEvent(event, data);
        }

        /** What viewers emitted under this event, in order (JSON text as sent). */
        public List<Object> received(String event) {
            return received.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>());
        }

        int seconds() {
            return (int) ((System.currentTimeMillis() - liveStart) / 1000);
        }

        /** The teacher's broadcast: kept for the history and sent as broadcast_msg. */
        public void broadcast(String content) throws JSONException {
            broadcasts.add(new JSONObject().put("content", content).put("time", seconds())
                    .put("publisherId", "teacher").put("publisherName", "Teacher"));
            emit("broadcast_msg", new JSONObject().put("value", new JSONObject().put("content", content).toString()).toString());
        }

        /** The teacher's answer to a question; a private one goes to its asker only. */
        public void answer(String questionId, String content, boolean isPrivate) throws JSONException {
            JSONObject question = null;
            for (JSONObject q : questions) {
                if (q.getString("encryptId").equals(questionId)) question = q;
            }
            if (question == null) throw new IllegalArgumentException("no question " + questionId);
            answers.add(new JSONObject().put("encryptId", questionId).put("isPrivate", isPrivate ? 1 : 0)
                    .put("time", seconds()).put("content", content).put("answerUserId", "teacher")
                    .put("answerUserName", "Teacher").put("answerUserAvatar", "").put("answerUserRole", "publisher"));
            JSONObject value = new JSONObject().put("questionId", questionId).put("content", content)
                    .put("userId", "teacher").put("userName", "Teacher").put("isPrivate", isPrivate ? 1 : 0)
                    .put("userAvatar", "").put("userRole", "publisher")
                    .put("questionUserId", question.getString("questionUserId"));
            emit("answer", new JSONObject().put("action", "answer").put("time", seconds()).put("value", value).toString());
        }

        /** The teacher turns to a page: its image is served here, as pageImage names it. */
        public void pageChange(String docId, String fileName, int page, int totalPage, int width, int height) throws JSONException {
            String url = pageImage(docId, page, width, height);
            pageChanges.add(new JSONObject().put("docId", docId).put("docName", fileName).put("pageNum", page)
                    .put("docTotalPage", totalPage).put("url", url).put("mode", 0).put("useSDK", animatedPages).put("width", width)
                    .put("height", height).put("encryptDocId", docId).put("time", seconds()));
            emit("page_change", new JSONObject().put("action", "page_change").put("time", seconds()).put("value",
                    new JSONObject().put("docid", docId).put("fileName", fileName).put("page", page).put("totalPage", totalPage)
                            .put("url", url).put("mode", 0).put("useSDK", animatedPages).put("width", width).put("height", height)).toString());
        }

        /**
         * The address of a page's image (a PNG of that size) on this server; an animated page's
         * web version is the same address with "/index.html" for ".jpg".
         */
        public String pageImage(String docId, int page, int width, int height) {
            return "https://image.live-cloud.example/doc/" + id + "/" + docId + "/" + page + "_" + width + "x" + height + ".jpg";
        }

        /** The teacher steps an animated page. */
        public void animation(String docId, int page, int step) throws JSONException {
            JSONObject value = new JSONObject().put("docid", docId).put("page", page).put("step", step);
            animations.add(new JSONObject().put("time", seconds()).put("encryptDocId", docId).put("pageNum", page).put("step", step));
            emit("animation_change", new JSONObject().put("action", "animation_change").put("value", value).toString());
        }

        /** The teacher draws a stroke (as DrawInfo reads it) on the board. */
        public void draw(JSONObject stroke) throws JSONException {
            draws.add(new JSONObject().put("time", seconds()).put("pageNum", stroke.optInt("page")).put("data", stroke.toString()));
            emit("draw", stroke.toString());
        }

        /** The teacher accepts a viewer's request to speak: the accept, then the speakers. */
        public void acceptSpeak(Session viewer, String videoSize) throws JSONException {
            for (SocketIOClient client : namespace.getAllClients()) {
                if (viewer.key.equals(client.getHandshakeData().getSingleUrlParam("sessionid"))) {
                    client.sendEvent("accept_speak", new JSONObject().put("videosize", videoSize).toString());
                    client.sendEvent("speak_peer_list", new JSONArray()
                            .put(new JSONObject().put("id", "teacher").put("name", "Teacher").put("role", "publisher").put("isMainSpeaker", true))
                            .put(new JSONObject().put("id", viewer.viewerId).put("name", viewer.name).put("role", "student").put("isMainSpeaker", false))
                            .toString());
                }
            }
        }

        /** Publishes a viewer's question to the whole room. */
        public void publishQuestion(String questionId) throws JSONException {
            for (JSONObject question : questions) {
                if (question.getString("encryptId").equals(questionId)) question.put("isPublish", 1);
            }
            emit("publish_question", new JSONObject().put("value", new JSONObject().put("questionId", questionId).toString()).toString());
        }

        /** Publishes a questionnaire (as QuestionnaireInfo reads it) and tells the viewers. */
        public void publishQuestionnaire(JSONObject questionnaire) throws JSONException {
            questionnaires.put(questionnaire.getString("id"), questionnaire);
            emit("questionnaire_publish", new JSONObject().put("questionnaireId", questionnaire.getString("id")).toString());
        }

        /** Publishes the statistics of a questionnaire to the viewers. */
        public void publishQuestionnaireStatis(String questionnaireId) throws JSONException {
            emit("questionnaire_publish_statis", new JSONObject().put("questionnaireId", questionnaireId).toString());
        }

        /** Publishes an external questionnaire: sent now and handed out to later fetches. */
        public void publishExternalQuestionnaire(String url, String title) throws JSONException {
            externalQuestionnaire = new JSONObject().put("url", url).put("title", title);
            emit("external_questionnaire_publish", externalQuestionnaire.toString());
        }

        /** Publishes a practice of optionCount options "A", "B", …, of which correct are right. */
        public void publishPractice(String practiceId, int type, int optionCount, String... correct) throws JSONException {
            practice = new Practice(practiceId, type, optionCount, Arrays.asList(correct));
            emit("practice_publish", new JSONObject().put("practiceId", practiceId).toString());
        }

        /** Stops the practice (no more answers) or closes it. */
        public void endPractice(boolean close) throws JSONException {
            practice.status = close ? 2 : 1;
            emit(close ? "practice_close" : "practice_stop", new JSONObject().put("practiceId", practice.id).toString());
        }
    }

    /** A practice question and the options each viewer session answered. */
    static final class Practice {
        final String id;
        final int type;
        final int optionCount;
        final List<String> correct;
        final long publishTime = System.currentTimeMillis();
        /** 0 answering, 1 stopped, 2 closed. */
        int status;
        final Map<String, List<String>> answers = new ConcurrentHashMap<>();

        Practice(String id, int type, int optionCount, List<String> correct) {
            this.id = id;
            this.type = type;
            this.optionCount = optionCount;
            this.correct = correct;
        }

        String option(int index) {
            return String.valueOf((char) ('A' + index));
        }
    }

    /** A video on demand of an account: its title, status (0 normal, 6 deleted) and whether its copies are protected (.pcm). */
    public static final class Video {
        public final String userId;
        public final String apiKey;
        public final String id;
        public final String title;
        public int status;
        public boolean pcm;

        Video(String userId, String apiKey, String id, String title) {
            this.userId = userId;
            this.apiKey = apiKey;
            this.id = id;
            this.title = title;
        }
    }

    /** A viewer session made by a login; its key is the socket's and the cookies' session id. */
    public static final class Session {
        public final String key = UUID.randomUUID().toString().replace("-", "");
        public final String viewerId;
        public volatile String name;
        public final Room room;

        Session(String viewerId, String name, Room room) {
            this.viewerId = viewerId;
            this.name = name;
            this.room = room;
        }
    }

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, Video> videos = new ConcurrentHashMap<>();
    private final List<JSONObject> danmus = new CopyOnWriteArrayList<>();
    private final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger viewerCount = new AtomicInteger();
    private final SocketIOServer socketServer;
    private final int socketPort;
    private final ServerSocket rtmpSink = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
    private final Map<String, List<int[]>> streams = new ConcurrentHashMap<>();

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
        socketServer.addNamespace("/replay");
        socketServer.start();
        Thread sink = new Thread(this::acceptStreams, "rtmp-sink");
        sink.setDaemon(true);
        sink.start();
    }

    /** Opens a live room of the account userId; viewers log in to it by roomId. */
    public Room openRoom(String userId, String roomId, String name) {
        final Room room = new Room(userId, roomId, name, socketServer.addNamespace("/" + roomId));
        rooms.put(roomId, room);
        room.namespace.addConnectListener(client -> client.sendEvent("authorized"));
        for (String event : new String[]{"chat_message", "private_chat", "question", "answer_rollcall", "reply_vote",
                "change_nickname", "room_user_count", "cancel_request_speak", "request_speak", "speak_enter",
                "speak_message", "hangup_interaction"}) {
            room.namespace.addEventListener(event, Object.class, (client, data, ack) -> {
                room.received(event).add(data == null ? "" : data);
                Session session = sessions.get(client.getHandshakeData().getSingleUrlParam("sessionid"));
                relay(room, session, client, event, data);
            });
        }
        return room;
    }

    /** What the room does with a viewer's emit: chat and questions go to the room, a private chat to its recipient. */
    private void relay(Room room, Session from, SocketIOClient client, String event, Object data) throws JSONException {
        switch (event) {
            case "chat_message": {
                String chatId = "c" + (room.chats.size() + 1);
                room.chats.add(new JSONObject().put("chatId", chatId).put("userId", from.viewerId).put("userName", from.name)
                        .put("content", data).put("userAvatar", "").put("time", room.seconds()).put("userRole", "student"));
                room.emit("chat_message", new JSONObject().put("chatId", chatId).put("userid", from.viewerId)
                        .put("username", from.name).put("msg", data).put("time", clock()).put("useravatar", "")
                        .put("userrole", "student").toString());
                break;
            }
            case "private_chat": {
                JSONObject chat = new JSONObject(String.valueOf(data));
                for (SocketIOClient other : room.namespace.getAllClients()) {
                    Session to = sessions.get(other.getHandshakeData().getSingleUrlParam("sessionid"));
                    if (to != null && to.viewerId.equals(chat.getString("touserid"))) {
                        other.sendEvent("private_chat", chat.toString());
                        chat.put("tousername", to.name);
                    }
                }
                client.sendEvent("private_chat_self", chat.toString());
                break;
            }
            case "question": {
                JSONObject asked = new JSONObject(String.valueOf(data)).getJSONObject("value");
                String questionId = "q" + (room.questions.size() + 1);
                room.questions.add(new JSONObject().put("encryptId", questionId).put("time", room.seconds())
                        .put("content", asked.getString("content")).put("questionUserId", from.viewerId)
                        .put("questionUserName", from.name).put("questionUserAvatar", "").put("isPublish", 0));
                JSONObject value = new JSONObject().put("id", questionId).put("content", asked.getString("content"))
                        .put("userId", from.viewerId).put("userName", from.name).put("userAvatar", "");
                room.emit("question", new JSONObject().put("action", "question").put("time", clock()).put("value", value).toString());
                break;
            }
            case "speak_message": {
                // The teacher's side answers an offer with the same media and one host candidate.
                JSONObject message = new JSONObject(String.valueOf(data));
                if (!"offer".equals(message.getString("event"))) {
                    break;
                }
                String offer = new JSONObject(message.getString("data")).getString("sdp");
                StringBuilder answer = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
                for (String line : offer.split("\r\n")) {
                    if (line.startsWith("m=") || line.startsWith("a=mid:")) answer.append(line).append("\r\n");
                }
                JSONObject teacher = new JSONObject().put("fromid", "teacher").put("fromname", "Teacher")
                        .put("fromrole", "publisher").put("toid", from.viewerId);
                client.sendEvent("speak_message", new JSONObject(teacher.toString()).put("event", "answer")
                        .put("data", new JSONObject().put("sdp", answer.toString()).toString()).toString());
                client.sendEvent("speak_message", new JSONObject(teacher.toString()).put("event", "").put("data",
                        new JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host")
                                .put("sdpMid", "0").put("sdpMLineIndex", 0).toString()).toString());
                break;
            }
            case "hangup_interaction":
                room.emit("speak_disconnect", new JSONObject().put("disconnectid", from.viewerId).toString());
                break;
            case "change_nickname":
                from.name = String.valueOf(data);
                client.sendEvent("change_nickname", from.name);
                break;
            case "room_user_count":
                client.sendEvent("room_user_count", String.valueOf(room.namespace.getAllClients().size()));
                break;
            default:
        }
    }

    private static String clock() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    /** Adds a video of the account userId, whose requests are signed with apiKey. */
    public Video video(String userId, String apiKey, String videoId, String title) {
        Video video = new Video(userId, apiKey, videoId, title);
        videos.put(videoId, video);
        return video;
    }

    public Session session(String key) {
        return sessions.get(key);
    }

    /** The port of the sink that rtmp://127.0.0.1:port/{app}/{stream} URLs reach (the dwrtmp stand-in's framing). */
    public int rtmpPort() {
        return rtmpSink.getLocalPort();
    }

    /** The tags a stream ("/{app}/{stream}") received so far: {type, timestamp, size} each. */
    public List<int[]> tags(String streamPath) {
        return streams.computeIfAbsent(streamPath, k -> new CopyOnWriteArrayList<>());
    }

    private void acceptStreams() {
        while (!rtmpSink.isClosed()) {
            try {
                java.net.Socket publisher = rtmpSink.accept();
                new Thread(() -> readStream(publisher), "rtmp-stream").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads "DWRTMP {path}\n", then frames of type (1 byte), timestamp and size (4 bytes each) and the tag. */
    private void readStream(java.net.Socket publisher) {
        try (java.io.DataInputStream in = new java.io.DataInputStream(publisher.getInputStream())) {
            // Unlike an RTMP server, which first completes the C0/C1/S0/S1/S2 handshake and then
            // reads chunked messages, this sink expects a plain text line naming the stream path.
            // It then takes bare frames and never writes anything back to the publisher.
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) return;
                line.append((char) c);
            }
            List<int[]> tags = tags(line.substring("DWRTMP ".length()));
            while (true) {
                int type = in.readUnsignedByte();
                int timestamp = in.readInt();
                int size = in.readInt();
                in.readFully(new byte[size]);
                tags.add(new int[]{type, timestamp, size});
            }
        } catch (IOException e) {
            // the publisher closed the stream
        }
    }

    /** The queries of every request made to this path so far, in order. */
    public List<Map<String, String>> requests(String path) {
        return requests.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if ("POST".equals(exchange.getRequestMethod())) {
            query.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        requests(path).add(query);
        if (path.endsWith(".flv") || path.endsWith(".mp4")) {
            media(exchange, path);
            return;
        }
        if (path.startsWith("/doc/") && path.endsWith(".jpg")) {
            pageImage(exchange, path);
            return;
        }
        if (path.startsWith("/doc/") && path.endsWith("/index.html")) {
            String page = "<!DOCTYPE html><html><body><script>function on_cc_live_dw_animation_change(a){}</script></body></html>";
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(exchange, 200, page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/api/room/play")) {
            String xml = "<video><copy quality=\"10\" playurl=\"http://view.example/ad/" + query.get("videoid") + ".flv\"/></video>";
            send(exchange, 200, xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject answer;
        try {
            switch (path) {
                case "/api/room/login":
                    answer = login(query);
                    break;
                case "/api/rtmp/play":
                    answer = play(query);
                    break;
                case "/api/live/time":
                    answer = rooms.containsKey(String.valueOf(query.get("roomid")))
                            ? new JSONObject().put("result", "OK").put("time", rooms.get(query.get("roomid")).seconds())
                            : new JSONObject().put("result", "FAIL");
                    break;
                case "/v21/cc/ad_video":
                    answer = rooms.containsKey(String.valueOf(query.get("roomid")))
                            ? new JSONObject().put("videoid", "ad-" + query.get("roomid")).put("userid", rooms.get(query.get("roomid")).userId)
                            : null;
                    break;
                case "/servlet/app/time":
                    answer = new JSONObject().put("time", System.currentTimeMillis());
                    break;
                case "/servlet/app/playinfo":
                    answer = playInfo(query, exchange.getRequestURI().getRawQuery());
                    break;
                case "/flash/playaction":
                case "/flash/firstbufferfull":
                case "/flash/playlog":
                case "/playlog.php":
                case "/log/report":
                case "/servlet/visitor/collect":
                    answer = new JSONObject().put("result", "OK");
                    break;
                case "/app/receive.do":
                    danmus.add(new JSONObject().put("content", query.get("content")));
                    answer = new JSONObject().put("success", true).put("msg", "");
                    break;
                case "/app/query.bo":
                    answer = new JSONObject().put("success", true).put("msg", "").put("data", new JSONArray(danmus));
                    break;
                case "/servlet/exercise/collect":
                    answer = exerciseStatistics(query);
                    break;
                case "/api/view/login/publisher":
                    answer = publisherLogin(query);
                    break;
                case "/api/live/create":
                case "/api/live/heartbeat":
                case "/api/live/stop":
                    answer = pushLive(path, query);
                    break;
                case "/api/callback/login":
                    answer = replayLogin(query);
                    break;
                case "/api/vod/v2/play/mobilesdk":
                    answer = replayPlayInfo(query);
                    break;
                case "/api/view/callback/info":
                case "/api/view/replay/v2/info":
                case "/api/view/replay/v2/chatqa/info":
                case "/api/view/replay/v2/draw/range":
                case "/api/view/replay/v2/draw/snapshot":
                    answer = replayMeta(path, query);
                    break;
                case "/report/live/login":
                case "/report/live/play":
                case "/report/live/heartbeat":
                case "/report/replay/login":
                case "/report/replay/play":
                case "/report/replay/heartbeat":
                    answer = new JSONObject().put("result", "OK");
                    break;
                case "/api/view/info":
                    answer = history(query);
                    break;
                case "/api/room/docs":
                    answer = docs(query);
                    break;
                case "/api/questionnaire/info":
                case "/api/questionnaire/submit":
                case "/api/questionnaire/statis/info":
                    answer = questionnaire(path, query, cookie);
                    break;
                case "/api/practice/info":
                case "/api/practice/submit":
                case "/api/practice/statis":
                    answer = practice(path, query, cookie);
                    break;
                default:
                    answer = null;
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            answer = null;
        }
        send(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A page image (/doc/{room}/{doc}/{page}_{w}x{h}.jpg) of a room that exists: a white PNG of that size. */
    private void pageImage(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        String[] size = parts[parts.length - 1].replaceAll("^\\d+_|\\.jpg$", "").split("x");
        if (parts.length != 5 || !rooms.containsKey(parts[2]) || size.length != 2) {
            send(exchange, 404, new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    /**
     * A room's stream (/{app}/{room}{suffix}.flv), an interval video (/ad/ad-{room}.flv) or a
     * video's copy (/vod/{video}_{quality}.mp4) that exists: a small FLV file (header, no tags).
     */
    private void media(HttpExchange exchange, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".flv".length());
        List<String> ids = new ArrayList<>(rooms.keySet());
        ids.addAll(videos.keySet());
        for (String id : ids) {
            if (name.startsWith(id) || name.equals("ad-" + id)) {
                byte[] flv = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
                exchange.getResponseHeaders().set("Content-Type", "video/x-flv");
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.matches("bytes=\\d+-\\d*")) {
                    String[] bounds = range.substring("bytes=".length()).split("-", -1);
                    int from = Integer.parseInt(bounds[0]);
                    int to = bounds[1].isEmpty() ? flv.length - 1 : Math.min(Integer.parseInt(bounds[1]), flv.length - 1);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + flv.length);
                    send(exchange, 206, Arrays.copyOfRange(flv, from, to + 1));
                    return;
                }
                send(exchange, 200, flv);
                return;
            }
        }
        send(exchange, 404, new byte[0]);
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
                        .put("dvr", room.dvr).put("multiQuality", room.multiQuality)
                        .put("documentDisplayMode", 1).put("showUserCount", 1))
                .put("viewer", viewer)
                .put("publishInfo", new JSONObject().put("isMobileDeviceType", false).put("resolution", "1280x720"));
        if (room.announcement != null) {
            datas.put("announcement", room.announcement);
        }
        return new JSONObject().put("success", true).put("msg", "").put("datas", datas);
    }

    /**
     * GET /servlet/app/playinfo: the video's play info when the request is signed with its
     * account's key (see the SDK's util.HttpUtil), else result 0.
     */
    private JSONObject playInfo(Map<String, String> query, String rawQuery) throws JSONException {
        Video video = videos.get(String.valueOf(query.get("videoid")));
        int hashAt = rawQuery == null ? -1 : rawQuery.lastIndexOf("&hash=");
        if (video == null || hashAt < 0 || !video.userId.equals(query.get("userid"))
                || !md5(rawQuery.substring(0, hashAt) + "&salt=" + video.apiKey).equals(rawQuery.substring(hashAt + "&hash=".length()))) {
            return new JSONObject().put("response", new JSONObject().put("result", 0).put("errorMsg", "bad signature or video"));
        }
        JSONArray qualities = new JSONArray();
        for (int quality : new int[]{10, 20}) {
            qualities.put(new JSONObject().put("quality", quality).put("desp", quality == 10 ? "standard" : "high").put("mediatype", "1")
                    .put("copies", new JSONArray()
                            .put(new JSONObject().put("playurl", "https://stream.live-host.example/vod/" + video.id + "_" + quality + (video.pcm ? ".pcm" : ".mp4") + "?v=1").put("priority", 1))
                            .put(new JSONObject().put("playurl", "https://stream-api.example/vod/" + video.id + "_" + quality + (video.pcm ? ".pcm" : ".mp4") + "?v=1").put("priority", 2))));
        }
        JSONObject subtitle = new JSONObject().put("url", "https://stream.live-host.example/vod/" + video.id + ".srt").put("font", "sans")
                .put("size", 16).put("color", "#ffffff").put("surroundColor", "#000000").put("bottom", 0.1).put("code", "utf-8")
                .put("sort", 1).put("subtitleName", "English");
        JSONObject marquee = new JSONObject().put("loop", 1).put("type", "text")
                .put("text", new JSONObject().put("content", video.userId).put("font_size", 20).put("color", "0xffffff"))
                .put("action", new JSONArray().put(new JSONObject().put("index", 0).put("duration", 4000)
                        .put("start", new JSONObject().put("xpos", 0).put("ypos", 0).put("alpha", 1))
                        .put("end", new JSONObject().put("xpos", 1).put("ypos", 0).put("alpha", 0.5))));
        JSONObject response = new JSONObject().put("result", 1).put("token", "token-" + video.id)
                .put("video", new JSONObject().put("status", video.status).put("title", video.title).put("statusinfo", "")
                        .put("defaultquality", 20).put("originalplay", 0).put("upid", "up-" + video.id)
                        .put("questions", new JSONArray().put(new JSONObject().put("id", "q1").put("content", "Ready?"))))
                .put("authvalidate", new JSONObject().put("enable", 1).put("freetime", 0).put("message", "").put("marquee", marquee))
                .put("qualities", qualities)
                .put("videomarks", new JSONArray().put(new JSONObject().put("marktime", 10).put("markdesc", "intro")))
                .put("subtitle", subtitle).put("defaultSubtitle", 0)
                .put("visitor", new JSONObject().put("appearTime", 5).put("imageURL", "").put("isJump", 0).put("jumpURL", "")
                        .put("title", "Who are you?").put("visitorId", "visitor-" + video.id).put("visitorMessage", new JSONArray()))
                .put("exercises", new JSONArray().put(new JSONObject().put("id", "e1").put("showTime", 30)));
        return new JSONObject().put("response", response);
    }

    /** GET /servlet/exercise/collect?exerciseId&questionMes&videoId&userId: how many answered that exercise. */
    private JSONObject exerciseStatistics(Map<String, String> query) throws JSONException {
        String exerciseId = query.get("exerciseId");
        if (isEmpty(exerciseId) || !videos.containsKey(String.valueOf(query.get("videoId")))) {
            return new JSONObject().put("error", "unknown exercise or video");
        }
        long answers = requests("/servlet/exercise/collect").stream().filter(q -> exerciseId.equals(q.get("exerciseId"))).count();
        return new JSONObject().put("accuracy", new JSONArray().put(new JSONObject().put("exerciseId", exerciseId).put("answers", answers)));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GET/POST /api/view/login/publisher?userid&roomid&name&passwd: the publisher's session, its
     * RTMP node (this server's sink) and the chat host, when the room's password matches.
     */
    private JSONObject publisherLogin(Map<String, String> query) throws JSONException {
        Room room = rooms.get(String.valueOf(query.get("roomid")));
        if (room == null || !room.userId.equals(query.get("userid")) || !room.publisherPassword.equals(query.get("passwd"))) {
            return new JSONObject().put("result", "FAIL").put("errorMsg", "wrong room or password");
        }
        Session session = new Session("publisher-" + room.id, String.valueOf(query.get("name")), room);
        sessions.put(session.key, session);
        JSONObject node = new JSONObject().put("app", "live").put("host", "127.0.0.1").put("desc", "local")
                .put("publishUrl", "rtmp://127.0.0.1:" + rtmpPort() + "/live/" + room.id).put("token", session.key.substring(0, 8))
                .put("nodeId", "node-1");
        return new JSONObject().put("result", "OK").put("name", room.name).put("desc", room.name).put("bitrate", 1000)
                .put("live", new JSONObject().put("publishUrls", new JSONArray().put(node)))
                .put("user", new JSONObject().put("name", session.name).put("id", session.viewerId).put("sessionId", session.key))
                .put("chatHost", SOCKET_HOST + ":" + socketPort);
    }

    /** The token of the room's publisher's RTMP node. */
    public String publisherToken(Room room) {
        for (Session session : sessions.values()) {
            if (session.room == room && session.viewerId.equals("publisher-" + room.id)) {
                return session.key.substring(0, 8);
            }
        }
        return null;
    }

    /** /api/live/create?roomid&… makes a live; heartbeat?liveid keeps it (while not stopped); stop?liveid ends it. */
    private JSONObject pushLive(String path, Map<String, String> query) throws JSONException {
        if (path.endsWith("/create")) {
            Room room = rooms.get(String.valueOf(query.get("roomid")));
            if (room == null || !room.userId.equals(query.get("userid"))) {
                return new JSONObject().put("result", "FAIL").put("errorMsg", "room not found");
            }
            String liveId = "push-" + room.id + "-" + (room.pushLives.size() + 1);
            room.pushLives.put(liveId, 0);
            return new JSONObject().put("result", "OK").put("live", new JSONObject().put("id", liveId));
        }
        for (Room room : rooms.values()) {
            Integer beats = room.pushLives.get(String.valueOf(query.get("liveid")));
            if (beats != null && beats >= 0) {
                room.pushLives.put(query.get("liveid"), path.endsWith("/stop") ? -1 : beats + 1);
                return new JSONObject().put("result", "OK");
            }
        }
        return new JSONObject().put("result", "FAIL").put("errorMsg", "no such live");
    }

    /** The room whose recording the query names (roomid, and recordid when given), or null. */
    private Room recording(Map<String, String> query) {
        Room room = rooms.get(String.valueOf(query.get("roomid")));
        if (room == null || !room.userId.equals(query.get("userid"))
                || (!isEmpty(query.get("recordid")) && !room.recordId.equals(query.get("recordid")))) {
            return null;
        }
        return room;
    }

    /** GET /api/callback/login?userid&roomid&liveid&recordid&viewername: a replay session of a recording. */
    private JSONObject replayLogin(Map<String, String> query) throws JSONException {
        Room room = recording(query);
        if (room == null) {
            return failure("recording " + query.get("recordid") + " of room " + query.get("roomid") + " does not exist");
        }
        String name = isEmpty(query.get("viewername")) ? "viewer" + (viewerCount.get() + 1) : query.get("viewername");
        Session session = new Session("v" + viewerCount.incrementAndGet(), name, room);
        sessions.put(session.key, session);
        JSONObject datas = new JSONObject()
                .put("pusherNode", new JSONObject().put("primary", SOCKET_HOST + ":" + socketPort))
                .put("sessionId", session.key)
                .put("template", new JSONObject().put("type", "5").put("name", "replay").put("desc", room.name)
                        .put("pdfView", room.pdfView).put("chatView", room.chatView).put("qaView", room.qaView))
                .put("live", new JSONObject().put("encryptRecordvideoId", "video-" + room.recordId)
                        .put("startTime", String.valueOf(room.liveStart)).put("endTime", String.valueOf(room.liveStart + (long) (Double.parseDouble(room.duration) * 1000))))
                .put("encryptRecordId", room.recordId)
                .put("room", new JSONObject().put("id", room.id).put("name", room.name).put("desc", room.name)
                        .put("barrage", "0").put("playPass", "0").put("documentDisplayMode", 1).put("encryptId", room.id))
                .put("viewer", new JSONObject().put("id", session.viewerId).put("name", name))
                .put("drawRequestTime", room.drawRequestTime);
        return new JSONObject().put("success", true).put("msg", "").put("datas", datas);
    }

    /** GET /api/vod/v2/play/mobilesdk?userid&videoid&recordid: where the recording plays, its length and token. */
    private JSONObject replayPlayInfo(Map<String, String> query) throws JSONException {
        for (Room room : rooms.values()) {
            if (("video-" + room.recordId).equals(query.get("videoid")) && room.userId.equals(query.get("userid"))) {
                String file = "stream.live-host.example/replay/" + room.id + ".flv";
                boolean recorded = !"0".equals(room.duration);
                JSONObject video = new JSONObject().put("playurl", recorded ? "http://" + file : "")
                        .put("secureplayurl", recorded ? "https://" + file : "").put("duration", room.duration);
                if (room.pcmToken != null) {
                    video.put("pcmtoken", room.pcmToken);
                }
                return new JSONObject().put("isValid", "true").put("video", new JSONArray().put(video));
            }
        }
        return new JSONObject().put("isValid", "false");
    }

    /**
     * The recording's pages (info), chat and Q&A (chatqa/info), draws between starttime and
     * endtime (draw/range), the draws of one page (draw/snapshot?docid&currentpage), and all of it
     * for the flexible classroom (callback/info).
     */
    private JSONObject replayMeta(String path, Map<String, String> query) throws JSONException {
        Room room = recording(query);
        if (room == null) {
            return failure("recording not found");
        }
        JSONObject meta = new JSONObject();
        if (path.endsWith("/callback/info")) {
            meta.put("chatLog", new JSONArray(room.chats)).put("question", new JSONArray(room.questions))
                    .put("answer", new JSONArray(room.answers)).put("draw", new JSONArray(room.draws))
                    .put("pageChange", new JSONArray(room.pageChanges)).put("animation", new JSONArray(room.animations));
        } else if (path.endsWith("/v2/info")) {
            meta.put("broadcast", new JSONArray(room.broadcasts)).put("pageChange", new JSONArray(room.pageChanges))
                    .put("animation", new JSONArray(room.animations));
        } else if (path.endsWith("/chatqa/info")) {
            meta.put("chatLog", new JSONArray(room.chats)).put("question", new JSONArray(room.questions))
                    .put("answer", new JSONArray(room.answers));
        } else {
            JSONArray draws = new JSONArray();
            for (JSONObject draw : room.draws) {
                boolean wanted = path.endsWith("/snapshot")
                        ? String.valueOf(draw.getInt("pageNum")).equals(query.get("currentpage"))
                            && new JSONObject(draw.getString("data")).optString("docid").equals(query.get("docid"))
                        : draw.getInt("time") >= Integer.parseInt(query.get("starttime"))
                            && draw.getInt("time") <= Integer.parseInt(query.get("endtime"));
                if (wanted) draws.put(draw);
            }
            meta.put("draw", draws);
        }
        return new JSONObject().put("success", true).put("msg", "").put("datas", new JSONObject().put("meta", meta));
    }

    /** GET /api/rtmp/play?userid&roomid: the room's stream state, its lines, qualities and audio streams. */
    private JSONObject play(Map<String, String> query) throws JSONException {
        Room room = rooms.get(query.get("roomid"));
        if (room == null || !room.userId.equals(query.get("userid"))) {
            return new JSONObject().put("result", "room not found");
        }
        JSONArray qualities = new JSONArray().put(new JSONObject().put("app", "live").put("desc", "source").put("suffix", ""))
                .put(new JSONObject().put("app", "live").put("desc", "low").put("suffix", "_low"));
        JSONArray audio = new JSONArray();
        for (String host : room.secureHosts) {
            audio.put("https://" + host + "/live/" + room.id + "_audio.flv");
        }
        JSONObject live = new JSONObject().put("status", room.status).put("liveId", room.liveId).put("stream", room.id)
                .put("host", new JSONArray(room.hosts)).put("secureHosts", new JSONArray(room.secureHosts))
                .put("quality", qualities).put("audioStream", audio);
        if (room.multiQuality == 1) {
            live.put("multiQuality", qualities);
        }
        return new JSONObject().put("result", "OK").put("upid", "up-" + room.id).put("live", live);
    }

    /**
     * GET /api/view/info?userid&roomid&key: what the room has said so far, for the viewer of key:
     * the published questions and the viewer's own, every answer (the SDK drops others' private ones).
     */
    private JSONObject history(Map<String, String> query) throws JSONException {
        Session session = sessions.get(String.valueOf(query.get("key")));
        if (session == null || !session.room.id.equals(query.get("roomid"))) {
            return failure("not logged in to this room");
        }
        Room room = session.room;
        List<JSONObject> questions = new ArrayList<>();
        for (JSONObject question : room.questions) {
            if (question.getInt("isPublish") == 1 || question.getString("questionUserId").equals(session.viewerId)) {
                questions.add(question);
            }
        }
        JSONObject meta = new JSONObject().put("isPublishing", room.status == 0 ? "1" : "0");
        putIfAny(meta, "broadcast", room.broadcasts);
        putIfAny(meta, "question", questions);
        putIfAny(meta, "answer", room.answers);
        putIfAny(meta, "chatLog", room.chats);
        putIfAny(meta, "pageChange", room.pageChanges);
        putIfAny(meta, "animation", room.animations);
        putIfAny(meta, "draw", room.draws);
        return new JSONObject().put("success", true).put("msg", "").put("datas", new JSONObject().put("meta", meta));
    }

    private static void putIfAny(JSONObject meta, String key, List<JSONObject> items) throws JSONException {
        if (!items.isEmpty()) {
            meta.put(key, new JSONArray(items));
        }
    }

    /** GET /api/room/docs?roomid&userid: the room's documents. */
    private JSONObject docs(Map<String, String> query) throws JSONException {
        Room room = rooms.get(query.get("roomid"));
        if (room == null || !room.userId.equals(query.get("userid"))) {
            return failure("room not found");
        }
        return new JSONObject().put("success", true).put("msg", "")
                .put("datas", new JSONObject().put("docs", new JSONArray(room.docs)));
    }

    /** The session a cookie "name=key" names, or null. */
    private Session cookieSession(String cookie, String name) {
        return cookie.startsWith(name + "=") ? sessions.get(cookie.substring(name.length() + 1)) : null;
    }

    /**
     * Questionnaires, session cookie "sessionid": info?questionnaireId (or, without it, the
     * external questionnaire), submit?…&answers (JSON text [{subjectId, selectedOptionIds[]}]),
     * statis/info?questionnaireId (counts of every option chosen).
     */
    private JSONObject questionnaire(String path, Map<String, String> query, String cookie) throws JSONException {
        Session session = cookieSession(cookie, "sessionid");
        if (session == null) {
            return failure("session expired").put("errorCode", 401);
        }
        Room room = session.room;
        String id = query.containsKey("questionnaireid") ? query.get("questionnaireid") : query.get("questionnaireId");
        if (path.endsWith("/info") && id == null) {
            return room.externalQuestionnaire == null ? failure("no external questionnaire")
                    : new JSONObject().put("success", true).put("msg", "").put("datas", room.externalQuestionnaire.toString());
        }
        JSONObject questionnaire = room.questionnaires.get(String.valueOf(id));
        if (questionnaire == null) {
            return null;
        }
        List<JSONArray> answers = room.questionnaireAnswers.computeIfAbsent(questionnaire.getString("id"), k -> new CopyOnWriteArrayList<>());
        if (path.endsWith("/submit")) {
            try {
                answers.add(new JSONArray(query.get("answers")));
            } catch (JSONException e) {
                return failure("answers malformed");
            }
            return new JSONObject().put("success", true).put("msg", "submitted");
        }
        JSONObject datas = new JSONObject();
        if (path.endsWith("/statis/info")) {
            JSONObject statis = new JSONObject(questionnaire.toString()).put("submitAnswerViewerCount", answers.size());
            JSONArray subjects = statis.getJSONArray("subjects");
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject subject = subjects.getJSONObject(i);
                JSONArray options = subject.optJSONArray("options");
                for (int j = 0; options != null && j < options.length(); j++) {
                    JSONObject option = options.getJSONObject(j);
                    int count = 0;
                    for (JSONArray answer : answers) {
                        for (int k = 0; k < answer.length(); k++) {
                            JSONObject chosen = answer.getJSONObject(k);
                            if (chosen.getString("subjectId").equals(subject.getString("id"))
                                    && chosen.getJSONArray("selectedOptionIds").toString().contains("\"" + option.getString("id") + "\"")) {
                                count++;
                            }
                        }
                    }
                    option.put("selectedCount", count).put("correct", option.optInt("correct", 0));
                }
            }
            datas.put("questionnaire", statis);
        } else {
            datas.put("questionnaire", questionnaire);
        }
        return new JSONObject().put("success", true).put("msg", "").put("errorCode", 0).put("datas", datas.toString());
    }

    /**
     * Practice, session cookie "sessionId" (and the sessionId parameter): info, submit?options=A,B
     * and statis, all computed from the room's practice and its answers.
     */
    private JSONObject practice(String path, Map<String, String> query, String cookie) throws JSONException {
        Session session = cookieSession(cookie, "sessionId");
        if (session == null || !session.key.equals(query.get("sessionId"))) {
            return failure("session expired");
        }
        Practice practice = session.room.practice;
        if (path.endsWith("/info")) {
            JSONObject datas = new JSONObject().put("isExist", practice != null && practice.status == 0 ? 1 : 0);
            if (practice != null && practice.status == 0) {
                JSONArray options = new JSONArray();
                for (int i = 0; i < practice.optionCount; i++) {
                    options.put(new JSONObject().put("id", practice.option(i)).put("index", i));
                }
                datas.put("practice", new JSONObject().put("id", practice.id).put("type", practice.type)
                        .put("status", practice.status).put("publishTime", String.valueOf(practice.publishTime))
                        .put("isAnswered", practice.answers.containsKey(session.key)).put("options", options));
            }
            return new JSONObject().put("success", true).put("msg", "").put("datas", datas.toString());
        }
        if (practice == null || !practice.id.equals(query.get("practiceId"))) {
            return failure("no practice " + query.get("practiceId"));
        }
        if (path.endsWith("/submit")) {
            if (practice.status != 0) {
                return failure("practice " + practice.id + " is over");
            }
            practice.answers.put(session.key, Arrays.asList(String.valueOf(query.get("options")).split(",")));
        }
        int answered = practice.answers.size();
        int right = 0;
        for (List<String> chosen : practice.answers.values()) {
            if (new HashSet<>(chosen).equals(new HashSet<>(practice.correct))) right++;
        }
        JSONArray options = new JSONArray();
        for (int i = 0; i < practice.optionCount; i++) {
            int count = 0;
            for (List<String> chosen : practice.answers.values()) {
                if (chosen.contains(practice.option(i))) count++;
            }
            options.put(new JSONObject().put("id", practice.option(i)).put("index", i).put("count", count)
                    .put("percent", percent(count, answered)).put("isCorrect", practice.correct.contains(practice.option(i)) ? 1 : 0));
        }
        JSONObject result = new JSONObject().put("id", practice.id).put("type", practice.type).put("options", options);
        if (path.endsWith("/submit")) {
            List<String> mine = practice.answers.get(session.key);
            result.put("answerResult", new HashSet<>(mine).equals(new HashSet<>(practice.correct)) ? 1 : 0);
        } else {
            result.put("status", practice.status).put("answerPersonNum", answered).put("correctPersonNum", right)
                    .put("correctRate", percent(right, answered));
        }
        return new JSONObject().put("success", true).put("msg", "").put("datas", new JSONObject().put("practice", result).toString());
    }

    private static String percent(int count, int of) {
        return (of == 0 ? 0 : Math.round(100f * count / of)) + "%";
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
