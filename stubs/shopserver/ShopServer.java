// Stand-in for the app's shop server, which can't be had here. This is NOT the real server: it is a
// small in-memory look-alike for local runs and tests, built on the JDK alone. It serves the signed
// /app/* POST API (public data, update check, SMS codes, register, password reset, login, auto-login,
// WeChat Pay request building), the simple HTML pages the app opens in its WebViews, generated PNG
// pictures and a generated update "APK". Its SMS gateway prints each message and appends it to an
// outbox file instead of sending it to a phone.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.*;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
    static { System.setProperty("java.awt.headless", "true"); }

    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_OUTBOX = "target/sms-outbox.txt";
    static final String SIGN_KEY = "YOUR_SIGN_KEY", DES_KEY = "YOUR_DES_KEY", WX_APP_ID = "YOUR_WX_APP_ID";
    static final String RELOGIN = "登录已失效,请重新登录";
    private static final SecureRandom RND = new SecureRandom();
    private static final Pattern HEAD = Pattern.compile("/head/([^/]+)\\.png"), PIC = Pattern.compile("/pic/([^/]+)\\.png");
    private static ShopServer instance;

    // The store: every access to these fields is synchronized on `store`.
    private final Object store = new Object();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>(); // uid -> fields
    private final Map<String, String> uidByMobile = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();                  // codeKey -> {mobile, type, code}
    private int nextUid = 10001;
    private int versionCode = 26;
    private String versionName = "1.2.6", versionMsg = "修复已知问题", mustUpdate = "0", xyVer = "1";

    private final String reqKey = hex(16);
    private final Path outbox;
    private final int wantedPort;
    private HttpServer server;
    private String base;

    private ShopServer(int port, String outboxFile) {
        wantedPort = port;
        outbox = Paths.get(outboxFile).toAbsolutePath();
    }

    // ---------------------------------------------------------------- Java API

    /** Starts the server once per JVM (daemon threads) and returns it; later calls return the running one. */
    public static synchronized ShopServer ensureStarted(int port) {
        if (instance == null) {
            ShopServer s = new ShopServer(port, DEFAULT_OUTBOX);
            s.start();
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String outboxFile = DEFAULT_OUTBOX;
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) usage(args[i]);
            opt.put(args[i].substring(2), args[++i]);
        }
        if (opt.containsKey("port")) port = Integer.parseInt(opt.remove("port"));
        if (opt.containsKey("outbox")) outboxFile = opt.remove("outbox");
        ShopServer s = new ShopServer(port, outboxFile);
        s.setUpdate(Integer.parseInt(opt.getOrDefault("version-code", "" + s.versionCode)),
                opt.getOrDefault("version-name", s.versionName), opt.getOrDefault("version-msg", s.versionMsg),
                opt.getOrDefault("must-update", s.mustUpdate));
        s.xyVer = opt.getOrDefault("xy-ver", s.xyVer);
        for (String k : List.of("version-code", "version-name", "version-msg", "must-update", "xy-ver")) opt.remove(k);
        if (!opt.isEmpty()) usage("--" + opt.keySet().iterator().next());
        synchronized (ShopServer.class) {
            s.start();
            instance = s;
        }
        System.out.println("ShopServer stand-in running at " + s.getBaseUrl() + " (SMS outbox: " + s.getOutboxPath() + ")");
        new CountDownLatch(1).await(); // the server threads are daemons: keep the JVM alive
    }

    private static void usage(String bad) {
        System.err.println("unknown or incomplete option " + bad + "\nusage: ShopServer [--port N] [--outbox FILE] [--version-code N]"
                + " [--version-name S] [--version-msg S] [--must-update 0|1] [--xy-ver S]");
        System.exit(2);
    }

    public void setUpdate(int code, String name, String msg, String mustUpdate) {
        synchronized (store) {
            versionCode = code;
            versionName = name;
            versionMsg = msg;
            this.mustUpdate = mustUpdate;
        }
    }

    public String getOutboxPath() { return outbox.toString(); }
    public String getReqKey() { return reqKey; }
    public String getBaseUrl() { return base; }

    /** Creates a user as register does; returns a copy of uid, suid, sid, name, headimgurl, appLoginKey. */
    public Map<String, String> addUser(String mobile, String password) {
        synchronized (store) {
            if (!mobile.matches("\\d{11}")) throw new IllegalArgumentException("手机号格式错误");
            if (uidByMobile.containsKey(mobile)) throw new IllegalArgumentException("该手机号已注册");
            return pub(createUser(mobile, password));
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** Stops serving, as when the server is down; the store is kept, and start() serves again. */
    public void stop() {
        server.stop(0);
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "shopserver");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        Thread starter = new Thread(server::start, "shopserver-start");
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/app/")) api(ex, path.substring(5));
            else page(ex, path, parse(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "服务器错误".getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return m;
    }

    // ---------------------------------------------------------------- /app/* API

    private void api(HttpExchange ex, String name) throws IOException {
        String reply;
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) reply = res(405, "请使用POST请求", "");
        else {
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            String key = name.equals("getPublicData") || name.equals("checkUpdate") ? SIGN_KEY : reqKey;
            if (!sign(p, key).equalsIgnoreCase(p.getOrDefault("sign", "").trim())) reply = res(401, "签名错误", "");
            else synchronized (store) { reply = call(name, p); }
        }
        send(ex, 200, "application/json; charset=utf-8", reply.getBytes(UTF_8));
    }

    private String call(String name, Map<String, String> p) {
        String mobile = v(p, "mobile"), uid = v(p, "uid");
        Map<String, String> u = users.get(uid);
        switch (name) {
            case "getPublicData":
                return res(200, "成功", obj("reqKey", reqKey, "xyVer", xyVer));
            case "checkUpdate":
                return res(200, "成功", obj("version_code", versionCode, "version_name", versionName, "version_msg", versionMsg,
                        "download_url", base + "download/lmsc.apk", "must_update", mustUpdate));
            case "toAppGetSms": {
                String type = v(p, "type");
                if (!mobile.matches("\\d{11}")) return res(400, "手机号格式错误", "");
                if (!type.equals("1") && !type.equals("2")) return res(400, "验证码类型错误", "");
                if (type.equals("1") && uidByMobile.containsKey(mobile)) return res(400, "该手机号已注册", "");
                if (type.equals("2") && !uidByMobile.containsKey(mobile)) return res(400, "该手机号未注册", "");
                String code = String.format("%06d", RND.nextInt(1_000_000)), codeKey = hex(16);
                codes.put(codeKey, new String[]{mobile, type, code});
                sms(mobile, "【料码商城】您的验证码是" + code);
                return res(200, "验证码已发送", codeKey);
            }
            case "toAppMobileReg":
            case "toAppFindLoginPwd": {
                boolean reg = name.equals("toAppMobileReg");
                String pwd = v(p, "pwd");
                if (!mobile.matches("\\d{11}")) return res(400, "手机号格式错误", "");
                if (pwd.length() < 6 || pwd.length() > 18) return res(400, "密码长度应为6-18位", "");
                if (reg && uidByMobile.containsKey(mobile)) return res(400, "该手机号已注册", "");
                if (!reg && !uidByMobile.containsKey(mobile)) return res(400, "该手机号未注册", "");
                String[] c = codes.get(v(p, "codeKey"));
                if (c == null || !c[0].equals(mobile) || !c[1].equals(reg ? "1" : "2") || !c[2].equals(v(p, "code")))
                    return res(400, "验证码错误", "");
                codes.remove(v(p, "codeKey"));
                if (reg) return res(200, "注册成功", pub(createUser(mobile, pwd)));
                users.get(uidByMobile.get(mobile)).put("password", pwd);
                return res(200, "密码重置成功", "");
            }
            case "toAppLogin": {
                String login = v(p, "loginname");
                Map<String, String> who = users.get(uidByMobile.getOrDefault(login, login));
                String pwd = desDecrypt(v(p, "password"));
                if (who == null || pwd == null || !pwd.equals(who.get("password"))) return res(403, "用户名或密码错误", "");
                who.put("sid", hex(16));
                return res(200, "登录成功", pub(who));
            }
            case "toAppAutoLogin": {
                String type = v(p, "loginType");
                boolean ok = u != null && (type.equals("1") && v(p, "appLoginKey").equals(u.get("appLoginKey"))
                        || type.equals("2") && v(p, "sid").equals(u.get("sid")));
                if (!ok) return res(403, RELOGIN, "");
                u.put("sid", hex(16));
                return res(200, "登录成功", pub(u));
            }
            case "toAppWxPay": {
                if (u == null || !v(p, "sid").equals(u.get("sid"))) return res(403, RELOGIN, "");
                String orderNo = v(p, "orderNo");
                if (orderNo.isEmpty()) return res(400, "订单号不能为空", "");
                Map<String, Object> pay = obj("appid", WX_APP_ID, "partnerid", "1900000109", "prepayid", "wx" + orderNo,
                        "noncestr", hex(16), "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay");
                Map<String, String> toSign = new HashMap<>();
                pay.forEach((k, val) -> toSign.put(k, (String) val));
                pay.put("sign", sign(toSign, SIGN_KEY));
                return res(200, "成功", pay);
            }
            default:
                return res(404, "接口不存在", "");
        }
    }

    private Map<String, String> createUser(String mobile, String password) {
        String uid = String.valueOf(nextUid++);
        Map<String, String> u = new LinkedHashMap<>();
        String[] kv = {"uid", uid, "suid", "s" + uid, "sid", hex(16), "name", "用户" + mobile.substring(mobile.length() - 4),
                "headimgurl", base + "head/" + uid + ".png", "appLoginKey", hex(16), "mobile", mobile, "password", password};
        for (int i = 0; i < kv.length; i += 2) u.put(kv[i], kv[i + 1]);
        users.put(uid, u);
        uidByMobile.put(mobile, uid);
        return u;
    }

    /** The fields a client may see, in a fresh map. */
    private static Map<String, String> pub(Map<String, String> u) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : List.of("uid", "suid", "sid", "name", "headimgurl", "appLoginKey")) m.put(k, u.get(k));
        return m;
    }

    /** The stand-in SMS gateway: print the message and append it to the outbox file. */
    private void sms(String mobile, String text) {
        String line = mobile + " " + text;
        System.out.println("SMS " + line);
        try {
            Files.createDirectories(outbox.getParent());
            Files.write(outbox, (line + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- GET pages

    private void page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String uid = v(q, "uid"), html;
        Map<String, String> u;
        Matcher m = HEAD.matcher(path);
        boolean knownHead;
        synchronized (store) { // work on copies outside the lock
            u = users.containsKey(uid) ? new HashMap<>(users.get(uid)) : null;
            knownHead = m.matches() && users.containsKey(m.group(1));
        }
        if (path.equals("/lmscindex")) {
            if (u == null || v(q, "sid").isEmpty() || !v(q, "sid").equals(u.get("sid"))) {
                ex.getResponseHeaders().set("Location", base + "loginIndex?uid=" + URLEncoder.encode(uid, UTF_8));
                send(ex, 302, "text/html; charset=utf-8", new byte[0]);
                return;
            }
            html = html("料码商城", "<h1>料码商城</h1><p>欢迎你，" + esc(u.get("name")) + "</p>");
        } else if (path.equals("/loginIndex")) {
            html = html("登录失效", "<h1>登录已失效</h1><p>登录已失效,请重新登录</p>");
        } else if (path.equals("/share") && u != null) {
            html = html("分享", "<h1>关注作者 " + esc(u.get("name")) + "</h1>");
        } else if (path.equals("/showPro")) {
            html = html("商品", "<h1>商品 " + esc(v(q, "spid")) + "</h1>");
        } else if (path.equals("/showGroup")) {
            html = html("分组", "<h1>分组 " + esc(v(q, "sgid")) + "</h1>");
        } else if (path.equals("/showGzm")) {
            html = html("料码", "<h1>料码 " + esc(v(q, "ugid")) + "</h1>");
        } else if (path.equals("/xieyi/user")) {
            html = html("用户协议", "<h1>用户协议</h1><p>本协议是你与料码商城之间关于使用本应用的约定。（测试用替身文本）</p>");
        } else if (path.equals("/xieyi/privacy")) {
            html = html("隐私政策", "<h1>隐私政策</h1><p>我们仅收集提供服务所必需的信息。（测试用替身文本）</p>");
        } else if (knownHead) {
            send(ex, 200, "image/png", png("head-" + m.group(1)));
            return;
        } else if ((m = PIC.matcher(path)).matches()) {
            send(ex, 200, "image/png", png("pic-" + m.group(1)));
            return;
        } else if (path.equals("/download/lmsc.apk")) {
            send(ex, 200, "application/vnd.android.package-archive", apk());
            return;
        } else {
            send(ex, 404, "text/html; charset=utf-8", html("404", "<h1>404 页面不存在</h1>").getBytes(UTF_8));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7F7F7F) | 0x404040; // not too dark
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private byte[] apk() {
        String unit;
        synchronized (store) { unit = "LMSC-UPDATE " + versionName + " " + versionCode + "\n"; }
        return unit.repeat(64 * 1024 / unit.length() + 1).substring(0, 64 * 1024).getBytes(UTF_8);
    }

    // ---------------------------------------------------------------- helpers: sign, DES, JSON

    /** Uppercase hex MD5 of the non-empty params (minus "sign") sorted by key as k=v&... then key=KEY. */
    static String sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (String k : new TreeSet<>(params.keySet())) {
            String val = params.get(k) == null ? "" : params.get(k).trim();
            if (!k.equals("sign") && !val.isEmpty()) sb.append(k).append('=').append(val).append('&');
        }
        return md5(sb.append("key=").append(key).toString());
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64(DES(plain)) back to plain, or null when it can't be decrypted. */
    static String desDecrypt(String b64) {
        try {
            Cipher c = Cipher.getInstance("DES");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes(UTF_8))));
            // tolerate Base64 line breaks and a '+' that arrived as a space
            String clean = b64.replaceAll("[\\r\\n]", "").replace(' ', '+');
            return new String(c.doFinal(Base64.getDecoder().decode(clean)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String v(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null ? "" : s.trim();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String res(int status, String msg, Object data) {
        return json(obj("status", status, "msg", msg, "data", data));
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
