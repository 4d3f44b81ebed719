// Stand-in for the forum server that the app talks to, which can't be had here.
import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

class ForumServer {
  static class Session { Integer memberId; String token; long lastSeen; }
  static Map<String, String> flags = new HashMap<>();
  static List<String[]> members = new ArrayList<>(), threads = new ArrayList<>();
  static Map<String, Session> sessions = new HashMap<>();
  static Path data;

  public static void main(String[] args) throws Exception {
    data = Path.of(args.length > 1 ? args[1] : "stubs/forum-server/forum.txt");
    for (var line : Files.readAllLines(data, UTF_8)) {
      var f = line.trim().split("\\s+");
      if (f[0].equals("flag")) flags.put(f[1], f[2]);
      if (f[0].equals("member")) members.add(f);
      if (f[0].equals("thread")) threads.add(f);
    }
    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
    server.createContext("/", ForumServer::handle);
    server.start();
    System.out.println("port " + server.getAddress().getPort());
    System.out.flush();
  }

  static void handle(HttpExchange ex) throws java.io.IOException {
    String sid = null, json, ok = "{\"success\":true";
    for (var c : ("" + ex.getRequestHeaders().getFirst("Cookie")).split(";\\s*"))
      if (c.startsWith("sid=")) sid = c.substring(4);
    var s = sessions.get(sid);
    if (s == null) {
      sessions.put(sid = UUID.randomUUID().toString(), s = new Session());
      ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
    }
    long now = s.lastSeen = System.currentTimeMillis();
    var form = new HashMap<String, String>();
    for (var p : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
      var kv = p.split("=", 2);
      if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
    }
    String[] m = null;
    for (var x : members) if (x[1].equals("" + s.memberId)) m = x;
    int code = 200;
    var j = new StringJoiner(",");
    switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
      case "GET /avatar.png": send(ex, 200, "image/png", Files.readAllBytes(data.resolveSibling("avatar.png"))); return;
      case "GET /config":
        for (var k : "signUpEnabled memberListVisible guestSearchEnabled messagesEnabled conversationsEnabled".split(" "))
          j.add(str(k) + ":" + str(flags.get(k)));
        json = "{" + j + "}";
        break;
      case "POST /signin":
        json = fail("Wrong user name or password.");
        for (var x : members)
          if (x[2].equals(form.get("userName")) && x[3].equals(form.get("password"))) {
            s.memberId = Integer.valueOf(x[1]);
            s.token = UUID.randomUUID().toString();
            json = ok + ",\"token\":" + str(s.token) + "}";
          }
        break;
      case "GET /user":
        if (m == null) { json = fail("Not signed in."); break; }
        var av = m[5].equals("-") ? "" : m[5].replaceFirst("^/", "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
        json = ok + ",\"user\":{\"userId\":" + m[1] + ",\"userName\":" + str(m[2]) + ",\"avatarUrl\":" + str(av) + "}}";
        break;
      case "POST /signout":
        json = fail("No session to end.");
        if (m != null && s.token.equals(form.get("token"))) { sessions.remove(sid); json = ok + "}"; }
        break;
      case "GET /statistics":
        if (!"1".equals(flags.get("statisticsPublic")) && m == null) { json = fail("Statistics are for members only."); break; }
        long posts = 0, active = 0, online = 0, guests = 0, nt = threads.size(), nm = members.size();
        for (var t : threads) posts += Long.parseLong(t[3]) + 1;
        for (var x : members) if (Long.parseLong(x[4]) > 0) active++;
        for (var x : sessions.values())
          if (now - x.lastSeen < 900_000) { online++; if (x.memberId == null) guests++; }
        var fig = Map.of("totalThreads", nt, "totalPosts", posts, "totalMembers", nm, "activeMembers", active, "totalOnline", online, "guestOnline", guests);
        for (var k : flags.get("publishedStatistics").split(","))
          if (fig.containsKey(k)) j.add(str(k) + ":" + fig.get(k));
        json = ok + ",\"data\":{" + j + "}}";
        break;
      default: code = 404; json = fail("Not found.");
    }
    send(ex, code, "application/json; charset=utf-8", json.getBytes(UTF_8));
  }

  static String str(String v) { return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

  static String fail(String msg) { return "{\"success\":false,\"message\":" + str(msg) + "}"; }

  static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }
}
