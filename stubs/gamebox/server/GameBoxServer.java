// Stand-in for the game box server, which can't be had here: a small working replacement used by the
// app's tests and by the README's start command. The app reaches it through the JVM proxy setting
// (http.proxyHost/http.proxyPort = 127.0.0.1 and its port); it can also be called directly.
// Its data lives in stubs/gamebox/data (tab-separated text, game folders, placeholder PNGs); every
// answer is computed from the request and the state held in memory.
// Run: java stubs/gamebox/server/GameBoxServer.java [port] [dataDir]
package gamebox.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GameBoxServer {
    /** Points a signed-in user gets with the first token_init of each day. */
    public static final int DAILY_POINTS = 5;

    /** Version the config answers; the app's own versionName by default, so no update prompt. */
    public volatile String appVer = System.getProperty("gamebox.ver", "1.2.0.0");
    /** Where the day of the daily points comes from; a test may move it on. */
    public volatile Clock clock = Clock.systemDefaultZone();
    /** Game files go out chunked, with no Content-Length, while set; a test may set it. */
    public volatile boolean chunked;
    /** Number of "log" calls (installs). */
    public volatile int installs;
    /** Messages received by "suggest". */
    public final List<String> suggestions = Collections.synchronizedList(new ArrayList<>());
    /** The address of each call, query string included. */
    public final List<String> addresses = Collections.synchronizedList(new ArrayList<>());

    static class Game {
        int gindex, version, price, color;
        String guid;
        List<Integer> tags;
        Map<String, String> row; // the line of games.tsv
    }

    static class User {
        int uid, coin3;
        String name, password, email;
        List<Integer> favorites = new ArrayList<>(), paid = new ArrayList<>();
        LocalDate bonusDay; // last day the daily points were given

        User(int uid, String name, String password, String email, int coin3) {
            this.uid = uid;
            this.name = name;
            this.password = password;
            this.email = email;
            this.coin3 = coin3;
        }
    }

    private final File dataDir;
    private final List<Game> games = new ArrayList<>();
    private final List<Map<String, String>> catalogs, goods;
    private final List<Integer> picks = new ArrayList<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>(); // token -> uid signed in, 0 for a guest
    private HttpServer server;
    private ExecutorService executor;

    GameBoxServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (Map<String, String> r : readTsv("games.tsv")) {
            Game g = new Game();
            g.row = r;
            g.gindex = num(r, "gindex");
            g.guid = r.get("guid");
            g.version = num(r, "version");
            g.price = num(r, "price");
            g.color = Integer.parseInt(r.get("color"), 16);
            g.tags = ints(r.get("tags"));
            games.add(g);
        }
        catalogs = readTsv("catalogs.tsv");
        goods = readTsv("goods.tsv");
        for (String line : lines("picks.txt")) picks.add(Integer.parseInt(line.strip()));
        for (Map<String, String> r : readTsv("users.tsv")) {
            User u = new User(num(r, "uid"), r.get("username"), r.get("password"), r.get("email"), num(r, "coin3"));
            u.favorites.addAll(ints(r.get("favorites")));
            users.put(u.uid, u);
        }
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) with the data of dataDir. */
    public static GameBoxServer start(int port, File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        GameBoxServer s = new GameBoxServer(dataDir);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool(); // the app downloads with several threads at once
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        GameBoxServer s = start(port, new File(args.length > 1 ? args[1] : "stubs/gamebox/data"));
        System.out.println("game box server on 127.0.0.1:" + s.port());
    }

    // ---- data files ----

    /** The lines of a data file, without blank lines and "#" comments. */
    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(dataDir, name).toPath(), UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).collect(Collectors.toList());
    }

    /** Tab-separated text: a header line, then one record a line. */
    private List<Map<String, String>> readTsv(String name) throws IOException {
        List<String> ls = lines(name);
        String[] head = ls.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String l : ls.subList(1, ls.size())) {
            String[] f = l.split("\t", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i], i < f.length ? f[i] : "");
            rows.add(row);
        }
        return rows;
    }

    private static List<Integer> ints(String csv) {
        return Arrays.stream(csv.split(",")).filter(s -> !s.isBlank()).map(s -> Integer.parseInt(s.strip()))
                .collect(Collectors.toList());
    }

    private Game game(int gindex) { return games.stream().filter(g -> g.gindex == gindex).findFirst().orElse(null); }

    private List<Game> games(List<Integer> gindexes) {
        return gindexes.stream().map(this::game).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private Path gameDir(Game g) { return new File(dataDir, "games/" + g.guid).toPath(); }

    /** The game's files, sorted. */
    private List<Path> gameFiles(Game g) {
        try (Stream<Path> s = Files.walk(gameDir(g))) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String md5(byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b)); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            addresses.add(ex.getRequestURI().toString());
            if (ex.getRequestMethod().equals("POST")) q.putAll(query(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            String type = "application/json; charset=utf-8";
            if (path.equals("/api.php")) send(ex, 200, type, json(api(q, base)).getBytes(UTF_8));
            else if (path.equals("/m/cfg.php")) send(ex, 200, type, json(config(base)).getBytes(UTF_8));
            else if (path.startsWith("/m/")) htmlPage(ex, path.substring(3), q, base);
            else if (path.startsWith("/res/")) resource(ex, path.substring(5));
            else if (path.startsWith("/img/")) image(ex, path.substring(5));
            else notFound(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("error: " + e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); // sets Content-Length
        ex.getResponseBody().write(body); // handle() closes the exchange
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
    }

    // ---- /m/cfg.php ----

    private Map<String, Object> config(String base) {
        List<Object> goodsList = new ArrayList<>();
        for (Map<String, String> g : goods)
            goodsList.add(obj("name", g.get("name"), "price", num(g, "price"), "desc", g.get("desc"),
                    "short_desc", g.get("short_desc"), "goods_id", g.get("goods_id")));
        return obj("app_infos", obj("ver", appVer, "url", base + "/m/download.php", "url2", base + "/m/update.php"),
                "api_base", base + "/api.php", "url_baseres", base + "/res", "html_intro", base + "/m/intro.php",
                "goods", goodsList, "wap_alipay", base + "/m/alipay.php", "enable_logout", true);
    }

    // ---- /api.php?action=...&token=... ----

    private synchronized Map<String, Object> api(Map<String, String> q, String base) {
        String token = q.getOrDefault("token", "");
        Integer signedIn = sessions.get(token); // null: an unknown token
        User user = signedIn == null ? null : users.get(signedIn);
        Game game = game(number(q.get("gindex"), -1));
        switch (q.getOrDefault("action", "")) {
            case "log":
                installs++;
                return obj("status", 1);
            case "token_init": {
                if (signedIn == null) { // unknown or empty token: a new one, for a guest
                    token = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(token, 0);
                }
                int hpAdd = 0;
                if (user != null && !LocalDate.now(clock).equals(user.bonusDay)) {
                    user.bonusDay = LocalDate.now(clock);
                    user.coin3 += DAILY_POINTS;
                    hpAdd = DAILY_POINTS;
                }
                return ok(obj("token", token, "uid", user == null ? "0" : "" + user.uid, "hpAdd", hpAdd));
            }
            case "login": {
                if (signedIn == null) return fail("请先初始化");
                User u = userByName(q.getOrDefault("username", ""));
                if (u == null || !u.password.equals(q.get("password"))) return fail("用户名或密码错误");
                sessions.put(token, u.uid);
                return ok(obj("uid", "" + u.uid));
            }
            case "logout":
                if (signedIn != null) sessions.put(token, 0);
                return obj("status", 1);
            case "user_info": {
                String uid = q.getOrDefault("uid", "");
                User u = uid.matches("\\d{1,9}") ? users.get(Integer.parseInt(uid)) : null;
                if (u == null && !uid.equals("0")) return fail("用户不存在");
                return ok(obj(uid, obj("coin3", u == null ? 0 : u.coin3, "avatar", base + "/img/avatar/" + uid + ".png",
                        "client_vip_timeline", "0")));
            }
            case "paid_games":
                return ok(obj("gindexes", user == null ? List.of() : new ArrayList<>(user.paid)));
            case "catalog": {
                List<Object> out = new ArrayList<>();
                for (Map<String, String> c : catalogs)
                    out.add(obj("type", c.get("type"), "name", c.get("name"),
                            "count", catalogue(c.get("type"), num(c, "id")).size(), "id", num(c, "id")));
                return ok(out);
            }
            case "list_all": {
                List<Game> list = catalogue(q.getOrDefault("type", ""), number(q.get("id"), 0));
                return list == null ? fail("没有这个分类") : pageOf(list, q, 12, base);
            }
            case "favorite":
                return user == null ? fail("请先登录") : pageOf(games(user.favorites), q, 10, base);
            case "mine":
                return user == null ? fail("请先登录") : pageOf(games(user.paid), q, 10, base);
            case "list_by_editor":
                return ok(obj("games", gameList(games(picks), base)));
            case "game_info":
                return game == null ? fail("游戏不存在") : ok(obj("" + game.gindex, gameJson(game, base)));
            case "pay_for_game": {
                if (game == null) return fail("游戏不存在");
                if (user == null) return fail("请先登录");
                if (!user.paid.contains(game.gindex)) { // a second purchase costs nothing
                    if (user.coin3 < game.price) return fail("积分不足");
                    user.coin3 -= game.price;
                    user.paid.add(game.gindex);
                }
                return ok(obj("coin3", user.coin3));
            }
            case "suggest": {
                String msg = q.getOrDefault("msg", "").strip();
                if (msg.isEmpty()) return fail("内容不能为空");
                suggestions.add(msg);
                return obj("status", 1);
            }
            case "register": {
                String name = q.getOrDefault("username", "").strip(), password = q.getOrDefault("password", "");
                if (name.isEmpty()) return fail("用户名不能为空");
                if (password.isEmpty()) return fail("密码不能为空");
                if (userByName(name) != null) return fail("用户名已被注册");
                int uid = users.keySet().stream().max(Integer::compare).orElse(10000) + 1;
                User u = new User(uid, name, password, q.getOrDefault("email", ""), 0);
                users.put(u.uid, u);
                return ok(obj("uid", "" + u.uid));
            }
            default:
                return fail("未知的操作");
        }
    }

    private User userByName(String name) {
        return users.values().stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }

    /** Games of a catalogue: "all" is every game, "tag" those carrying tag id; null for another type. */
    private List<Game> catalogue(String type, int id) {
        if (type.equals("all")) return games;
        if (type.equals("tag")) return games.stream().filter(g -> g.tags.contains(id)).collect(Collectors.toList());
        return null;
    }

    /** One page (counted from 1) of a list; status 2 for a page past the last one. */
    private Map<String, Object> pageOf(List<Game> list, Map<String, String> q, int defaultLimit, String base) {
        int page = Math.max(1, number(q.get("page"), 1)), limit = number(q.get("limit"), defaultLimit);
        if (limit < 1) limit = defaultLimit;
        int from = (page - 1) * limit;
        if (page > 1 && from >= list.size()) return obj("status", 2, "msg", "没有更多了");
        List<Game> slice = list.subList(Math.min(from, list.size()), Math.min(from + limit, list.size()));
        return ok(obj("games", gameList(slice, base)));
    }

    private List<Object> gameList(List<Game> list, String base) {
        return list.stream().map(g -> gameJson(g, base)).collect(Collectors.toList());
    }

    /** A game, its fields in the order the app reads them; size is the sum of its files. */
    private Map<String, Object> gameJson(Game g, String base) {
        Map<String, String> r = g.row;
        String img = base + "/img/";
        long updated = LocalDate.parse(r.get("updated")).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
        long size = gameFiles(g).stream().mapToLong(p -> p.toFile().length()).sum();
        return obj("width", num(r, "width"), "height", num(r, "height"), "author_name", r.get("author_name"),
                "name", r.get("name"), "description", r.get("description"), "guid", g.guid, "version", g.version,
                "title", img + "cover/" + g.gindex + ".png", "gindex", g.gindex, "author_uid", num(r, "author_uid"),
                "price", g.price, "update_time", (int) updated, "hot_description", r.get("hot_description"),
                "status", r.get("status"), "score", num(r, "score"), "score_num", num(r, "score_num"),
                "entergame", num(r, "entergame"), "word_num", num(r, "word_num"), "size", (int) size, "new", num(r, "new"),
                "thumbs", List.of(img + "thumb/" + g.gindex + "-1.png", img + "thumb/" + g.gindex + "-2.png"));
    }

    private static int num(Map<String, String> row, String key) { return Integer.parseInt(row.get(key)); }

    /** A number from the query, or dflt when it is missing or not a number. */
    private static int number(String s, int dflt) {
        try { return Integer.parseInt(s.strip()); }
        catch (RuntimeException e) { return dflt; }
    }

    private static Map<String, Object> ok(Object data) { return obj("status", 1, "data", data); }
    private static Map<String, Object> fail(String msg) { return obj("status", 0, "msg", msg); }

    /** An ordered JSON object from key, value pairs. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A tiny JSON writer: maps, collections, strings, numbers, booleans. */
    static String json(Object v) {
        if (v instanceof Map) return ((Map<?, ?>) v).entrySet().stream()
                .map(e -> json(e.getKey().toString()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (v instanceof Collection)
            return ((Collection<?>) v).stream().map(GameBoxServer::json).collect(Collectors.joining(",", "[", "]"));
        if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray())
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.append('"').toString();
    }

    // ---- game files: /res/web/<guid>/<version>/Map.bin and /res/shareres/<md5[0..2]>/<md5> ----

    private void resource(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        if (p.length == 4 && p[0].equals("web") && p[3].equals("Map.bin")) {
            for (Game g : games)
                if (g.guid.equals(p[1]) && p[2].equals("" + g.version)) {
                    send(ex, 200, "application/octet-stream", fileMap(g));
                    return;
                }
        } else if (p.length == 3 && p[0].equals("shareres") && p[1].length() == 2 && p[2].startsWith(p[1])) {
            for (Game g : games)
                for (Path f : gameFiles(g)) {
                    byte[] b = Files.readAllBytes(f);
                    if (!md5(b).equals(p[2])) continue;
                    if (chunked) { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(b); }
                    else send(ex, 200, "application/octet-stream", b);
                    return;
                }
        }
        notFound(ex);
    }

    /** Map.bin: int32 count, then per file: string name, int32 size, string md5 (little-endian, as OWRFile). */
    private byte[] fileMap(Game g) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Path> files = gameFiles(g);
        writeInt(out, files.size());
        for (Path f : files) {
            byte[] b = Files.readAllBytes(f);
            writeString(out, gameDir(g).relativize(f).toString().replace(File.separatorChar, '/'));
            writeInt(out, b.length);
            writeString(out, md5(b));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) out.write(v >>> (8 * i));
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(UTF_8);
        writeInt(out, b.length);
        out.write(b, 0, b.length);
    }

    // ---- images: /img/cover/<gindex>.png, /img/thumb/<gindex>-<1|2>.png, /img/avatar/<uid>.png; "!WxH" scales ----

    private static final Pattern IMAGE =
            Pattern.compile("(cover|thumb|avatar)/(\\d{1,9})(-[12])?\\.png(?:!(\\d{1,4})x(\\d{1,4}))?");

    private void image(HttpExchange ex, String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        if (!m.matches() || m.group(1).equals("thumb") != (m.group(3) != null)) { notFound(ex); return; }
        int id = Integer.parseInt(m.group(2)), tint = 0xffffff; // white leaves the picture as it is
        if (!m.group(1).equals("avatar")) { // covers and thumbs take the game's colour
            Game g = game(id);
            if (g == null) { notFound(ex); return; }
            tint = g.color;
        } else if (id != 0 && !users.containsKey(id)) { notFound(ex); return; }
        BufferedImage src = ImageIO.read(new File(dataDir, "img/" + m.group(1) + ".png"));
        int w = m.group(4) == null ? src.getWidth() : Math.max(1, Math.min(2048, Integer.parseInt(m.group(4))));
        int h = m.group(5) == null ? src.getHeight() : Math.max(1, Math.min(2048, Integer.parseInt(m.group(5))));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = img.createGraphics();
        gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        gr.drawImage(src, 0, 0, w, h, null);
        gr.dispose();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) { // multiply each channel by the tint
                int c = img.getRGB(x, y), out = 0;
                for (int s = 0; s <= 16; s += 8) out |= ((c >> s & 0xff) * (tint >> s & 0xff) / 255) << s;
                img.setRGB(x, y, out);
            }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        send(ex, 200, "image/png", bytes.toByteArray());
    }

    // ---- pages: /m/intro.php, update.php, download.php, alipay.php, alipay_cancel.php ----

    private void htmlPage(HttpExchange ex, String name, Map<String, String> q, String base) throws IOException {
        if (name.equals("download.php")) { // the app's update download; there is no package here
            byte[] note = ("game box " + appVer + ": this stand-in has no package.\n").getBytes(UTF_8);
            send(ex, 200, "application/octet-stream", note);
            return;
        }
        Map<String, String> good = goods.stream().filter(g -> g.get("goods_id").equals(q.get("good_id")))
                .findFirst().orElse(null); // the order of the payment page
        String[] page = switch (name) { // title, body
            case "intro.php" -> new String[] {"游戏制作", "<p>用制作工具写下你的故事，发布后就会出现在游戏盒子里。</p>"
                    + "<p>盒子里现在有 " + games.size() + " 款游戏，其中 "
                    + games.stream().filter(g -> g.price == 0).count() + " 款免费。</p>"
                    + "<p><a href=\"" + base + "/m/update.php\">查看游戏盒子的最新版本</a></p>"};
            case "update.php" -> new String[] {"版本更新", "<p>最新版本：" + esc(appVer) + "</p>"
                    + "<p><a href=\"" + base + "/m/download.php\">下载新版</a></p>"};
            // This order page only echoes the order fields and a cancel link; unlike a real Alipay
            // checkout, nothing can be paid here.
            case "alipay.php" -> new String[] {"确认订单", "<p>商品编号：" + esc(q.get("good_id")) + "</p>"
                    + (good == null ? "<p>未知的商品</p>" : "<p>商品：" + esc(good.get("name"))
                        + "（" + esc(good.get("desc")) + "）</p><p>价格：" + esc(good.get("price")) + " 元</p>")
                    + "<p>用户名：" + esc(q.get("username")) + "</p><p>用户 ID：" + esc(q.get("uid")) + "</p>"
                    + "<p>设备：" + esc(q.get("device_id")) + "</p><p>此处不能付款。</p>"
                    + "<p><a href=\"" + base + "/m/alipay_cancel.php\">取消订单</a></p>"};
            case "alipay_cancel.php" -> new String[] {"订单已取消", "<p>订单已取消，没有扣款。</p>"};
            default -> null;
        };
        if (page == null) { notFound(ex); return; }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head>"
                + "<body><h1>" + page[0] + "</h1>" + page[1] + "</body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
