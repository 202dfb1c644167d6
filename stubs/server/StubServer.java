// Stand-in for the app's HTTP API, the object store (OSS-style PUT), the SMS sender
// (codes are printed to stdout) and the bug tracker, for running the app here.
//
// Run:  java StubServer.java PORT SESSION_SECONDS DATA_DIR [LOG_FILE]
// DATA_DIR holds users.txt and version.txt. All state is kept in memory.
// Every event prints one line to stdout, or to LOG_FILE when given; see log(...) calls for the formats.

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final SecureRandom RND = new SecureRandom();
    static final Object LOCK = new Object();
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?[; ]name=\"([^\"]*)\"");
    static final Set<String> NEED_SESSION = Set.of("logout", "token", "upload", "voice", "log/add", "data/index", "data/rank", "data/column");

    static class User { String id, userName, name, phone, pwHash, uploadType; boolean voice; }
    static class Session { String id; User user; long created; }
    static class Upload { User user; String name, path, size, customer, link; long seconds; LocalDate date; }
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

    // ---- state (guarded by LOCK) ----
    static long sessionMillis;
    static final List<User> users = new ArrayList<>();
    static final Map<String, String> version = new LinkedHashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();          // phone -> latest SMS code
    static final Set<String> verified = new HashSet<>();               // phones verified by submit
    static final Map<String, String> stsTokens = new HashMap<>();      // AK -> security token
    static final Map<String, byte[]> objects = new HashMap<>();        // "bucket/key" -> bytes
    static final List<Upload> uploads = new ArrayList<>();
    static final Map<String, List<byte[]>> takes = new HashMap<>();    // user_name -> voice takes
    static final List<Map<String, String>> logs = new ArrayList<>();
    static final List<Map<String, String>> bugs = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 4) {
            System.err.println("usage: java StubServer.java PORT SESSION_SECONDS DATA_DIR [LOG_FILE]");
            System.exit(2);
        }
        if (args.length == 4) OUT = new PrintStream(new FileOutputStream(args[3]), true, StandardCharsets.UTF_8);
        int port = Integer.parseInt(args[0]);
        sessionMillis = Long.parseLong(args[1]) * 1000;
        loadData(Path.of(args[2]));

        ExecutorService pool = Executors.newFixedThreadPool(4);
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.createContext("/", ex -> handle(ex, true));
        api.setExecutor(pool);
        api.start();
        boolean bugPort = false;
        try {
            HttpServer bug = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            bug.createContext("/", ex -> handle(ex, false));
            bug.setExecutor(pool);
            bug.start();
            bugPort = true;
        } catch (IOException e) {
            log("WARN cannot listen on 127.0.0.1:80 (" + e.getMessage() + "), /bug/create only on port " + port);
        }
        log("LISTEN " + port);
        if (bugPort) log("LISTEN 80");
    }

    static void loadData(Path dir) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("users.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length != 7) throw new IOException("bad line in users.txt: " + line);
            User u = new User();
            u.id = f[0].trim(); u.userName = f[1].trim(); u.name = f[2].trim(); u.phone = f[3].trim();
            u.pwHash = md5(md5(f[4].trim())); u.uploadType = f[5].trim(); u.voice = Boolean.parseBoolean(f[6].trim());
            users.add(u);
        }
        for (String line : Files.readAllLines(dir.resolve("version.txt"), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            version.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    // ---- dispatch ----
    static void handle(HttpExchange ex, boolean apiPort) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply r;
            synchronized (LOCK) {
                if (path.equals("/bug/create")) r = bug(params(ex, body));
                else if (apiPort && path.startsWith("/mobile/")) r = api(ex, path.substring("/mobile/".length()), body);
                else if (apiPort && !path.startsWith("/bug/")) r = store(ex, path.substring(1), body);
                else r = json(404, "-1", "接口不存在", Map.of());
            }
            send(ex, r);
        } catch (Exception e) {
            log("ERROR " + ex.getRequestURI() + " " + e);
            try { send(ex, json(500, "-1", "服务器错误", Map.of())); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static Reply api(HttpExchange ex, String ep, byte[] body) {
        Map<String, String> p = params(ex, body);
        Session s = session(ex);
        if (NEED_SESSION.contains(ep) && s == null) return json(200, "419", "登录已过期，请重新登录", Map.of());
        switch (ep) {
            case "login": return login(p);
            case "send": return sendCode(p);
            case "submit": return submit(p);
            case "reset": return reset(p);
            case "logout":
                sessions.remove(s.id);
                log("LOGOUT " + s.user.userName);
                return ok("退出成功", Map.of());
            case "token": return token(s.user);
            case "upload": return upload(s.user, p);
            case "voice": return voice(ex, body, s.user, p);
            case "log/add": return addLog(s.user, p);
            case "data/index": return dataIndex(s.user, p);
            case "data/rank": return dataRank(s.user, p);
            case "data/column": return dataColumn(s.user, p);
            case "app/appVersion":
                log("VERSION");
                Map<String, Object> v = new LinkedHashMap<>();
                for (String k : List.of("version_code", "version_name", "content")) v.put(k, version.getOrDefault(k, ""));
                return ok("获取成功", v);
            case "app/qrcodeUrl": return qrcodePage();
            default: return json(404, "-1", "接口不存在", Map.of());
        }
    }

    // ---- accounts ----
    static Reply login(Map<String, String> p) {
        User u;
        String tag = p.getOrDefault("tag", "");
        if (tag.equals("1")) {
            u = find(p.get("name"), null);
            if (u == null || !u.pwHash.equals(p.getOrDefault("password", "").toLowerCase())) return fail("用户名或密码错误");
        } else if (tag.equals("2")) {
            u = find(null, p.get("phone"));
            if (u == null) return fail("该手机号未注册");
            if (!useCode(u.phone, p.get("verify"))) return fail("验证码错误");
        } else {
            return fail("登录方式错误");
        }
        Session s = new Session();
        s.id = hex(16); s.user = u; s.created = System.currentTimeMillis();
        sessions.put(s.id, s);
        log("LOGIN " + u.userName);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", u.id);
        info.put("phone", u.phone);
        info.put("name", u.name);
        info.put("email", "");
        info.put("brand_id", "");
        info.put("business_id", "");
        info.put("status", "1");
        info.put("upload_type", u.uploadType);
        info.put("created_at", "");
        info.put("updated_at", "");
        info.put("user_name", u.userName);
        info.put("last_login_time", LocalDateTime.now().format(TIME));
        info.put("password_time", "");
        info.put("voice", u.voice);
        Reply r = ok("登录成功", Map.of("user_info", info));
        r.headers().put("Set-Cookie", "SESSION=" + s.id + "; Path=/; HttpOnly");
        return r;
    }

    static Reply sendCode(Map<String, String> p) {
        User u = find(null, p.get("phone"));
        if (u == null) return fail("该手机号未注册");
        String code = String.format("%06d", RND.nextInt(1_000_000));
        codes.put(u.phone, code);
        log("SMS " + u.phone + " " + code);
        return ok("验证码已发送", Map.of());
    }

    static Reply submit(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        if (!useCode(phone, p.get("verify"))) return fail("验证码错误");
        verified.add(phone);
        log("VERIFY " + phone);
        return ok("验证成功", Map.of());
    }

    static Reply reset(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        String pw = p.getOrDefault("password", "").toLowerCase();
        User u = find(null, phone);
        if (u == null || !verified.contains(phone)) return fail("请先验证手机号");
        if (!pw.equals(p.getOrDefault("repassword", "").toLowerCase())) return fail("两次密码不一致");
        if (pw.isEmpty()) return fail("密码不能为空");
        u.pwHash = pw;
        verified.remove(phone);
        log("RESET " + phone);
        return ok("密码重置成功", Map.of());
    }

    /** Checks the latest code sent to phone; a matching code is used up. */
    static boolean useCode(String phone, String code) {
        String want = codes.get(phone);
        if (want == null || code == null || !want.equals(code.trim())) return false;
        codes.remove(phone);
        return true;
    }

    static User find(String userName, String phone) {
        for (User u : users)
            if ((userName != null && u.userName.equals(userName)) || (phone != null && u.phone.equals(phone))) return u;
        return null;
    }

    static Session session(HttpExchange ex) {
        List<String> values = ex.getRequestHeaders().get("Cookie");   // Headers are case-insensitive
        if (values == null) return null;
        long now = System.currentTimeMillis();
        for (String v : values)
            for (String c : v.split(";")) {
                c = c.trim();
                if (!c.startsWith("SESSION=")) continue;
                String id = c.substring("SESSION=".length());
                Session s = sessions.get(id);
                if (s != null && now - s.created < sessionMillis) return s;
                if (s != null) sessions.remove(id);
            }
        return null;
    }

    // ---- uploads and voice ----
    static Reply token(User u) {
        String ak = "STS." + hex(8), token = hex(32);
        stsTokens.put(ak, token);
        log("TOKEN " + u.userName + " " + ak);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("success", true);
        d.put("error", "");
        d.put("accessKeyId", ak);
        d.put("accessKeySecret", hex(16));
        d.put("securityToken", token);
        // The expiration is only reported: the pair kept in stsTokens is never removed or compared
        // with it. Real temporary credentials stop working once they expire.
        d.put("expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        return ok("获取成功", d);
    }

    static Reply upload(User u, Map<String, String> p) {
        String name = p.getOrDefault("name", ""), path = p.getOrDefault("path", "");
        String customer = p.getOrDefault("customer", ""), link = p.getOrDefault("link", "");
        if (name.isEmpty() || path.isEmpty()) return fail("参数缺失");
        if (u.uploadType.equals("1") && (customer.isBlank() || link.isBlank())) return fail("客户信息缺失");
        for (Upload x : uploads)
            if (x.user == u && x.name.equals(name)) return fail("文件名已存在");
        String key = objectKey(path);
        byte[] data = key == null ? null : objects.get(key);
        if (data == null) return fail("文件不存在");
        Upload up = new Upload();
        up.user = u; up.name = name; up.path = path; up.size = p.getOrDefault("file_size", "");
        up.customer = customer; up.link = link; up.seconds = adtsSeconds(data); up.date = LocalDate.now();
        uploads.add(up);
        log("UPLOAD " + u.userName + " " + name + " " + path);
        return ok("上传成功", Map.of());
    }

    /** https://BUCKET.HOST/KEY -> "BUCKET/KEY"; for an IP or localhost host, the path is /BUCKET/KEY. */
    static String objectKey(String url) {
        int i = url.indexOf("://");
        if (i < 0) return null;
        String rest = url.substring(i + 3);
        int q = rest.indexOf('?');
        if (q >= 0) rest = rest.substring(0, q);
        int slash = rest.indexOf('/');
        if (slash < 0) return null;
        String host = rest.substring(0, slash).replaceFirst(":\\d+$", "");
        String key = URLDecoder.decode(rest.substring(slash + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
        if (host.equals("localhost") || host.matches("[0-9.]+")) return key;
        return host.split("\\.")[0] + "/" + key;
    }

    /** Duration of AAC ADTS data in whole seconds (0 when not ADTS). */
    static long adtsSeconds(byte[] b) {
        int i = 0, frames = 0, rate = 0;
        while (i + 7 <= b.length && (b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xF0) == 0xF0) {
            int sfi = (b[i + 2] >> 2) & 0x0F;
            if (sfi >= ADTS_RATES.length) break;
            if (rate == 0) rate = ADTS_RATES[sfi];
            int len = ((b[i + 3] & 0x03) << 11) | ((b[i + 4] & 0xFF) << 3) | ((b[i + 5] & 0xE0) >> 5);
            if (len < 7 || i + len > b.length) break;
            frames++;
            i += len;
        }
        return rate == 0 ? 0 : Math.round(frames * 1024.0 / rate);
    }

    static Reply voice(HttpExchange ex, byte[] body, User u, Map<String, String> p) {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String tag = parts.containsKey("tag") ? new String(parts.get("tag"), StandardCharsets.UTF_8).trim() : p.getOrDefault("tag", "");
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) return fail("文件为空");
        List<byte[]> mine = takes.computeIfAbsent(u.userName, k -> new ArrayList<>());
        mine.add(file);
        if (tag.equals("true")) u.voice = true;
        log("VOICE " + u.userName + " " + mine.size() + " " + tag + " " + file.length);
        return ok("上传成功", Map.of());
    }

    static Reply addLog(User u, Map<String, String> p) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("user", u.userName);
        for (String k : List.of("first_level_name", "second_level_name", "function_name", "remark")) e.put(k, p.getOrDefault(k, ""));
        logs.add(e);
        log("LOG " + u.userName + " " + e.get("function_name") + " " + e.get("remark"));
        return ok("记录成功", Map.of());
    }

    // ---- statistics ----
    static Reply dataIndex(User u, Map<String, String> p) {
        LocalDate[] r = range(p);
        if (r == null) return fail("日期格式错误");
        long[] ct = countAndTotal(u, r[0], r[1]);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("upload_count", String.valueOf(ct[0]));
        d.put("upload_time", hms(ct[1]));
        d.put("upload_avg", hms(ct[0] == 0 ? 0 : ct[1] / ct[0]));
        return ok("获取成功", d);
    }

    static Reply dataRank(User u, Map<String, String> p) {
        LocalDate[] r = range(p);
        if (r == null) return fail("日期格式错误");
        long[] mine = countAndTotal(u, r[0], r[1]);
        int numRank = 1, timeRank = 1;
        for (User other : users) {
            long[] o = countAndTotal(other, r[0], r[1]);
            if (o[0] > mine[0]) numRank++;
            if (o[1] > mine[1]) timeRank++;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("num_rank", String.valueOf(numRank));
        d.put("time_rank", String.valueOf(timeRank));
        return ok("获取成功", d);
    }

    static Reply dataColumn(User u, Map<String, String> p) {
        LocalDate[] r = range(p);
        if (r == null) return fail("日期格式错误");
        String type = p.getOrDefault("type", "");
        if (!Set.of("1", "2", "3").contains(type)) return fail("类型错误");
        LocalDate start = r[0].isBefore(r[1].minusDays(30)) ? r[1].minusDays(30) : r[0];
        List<Object> days = new ArrayList<>();
        for (LocalDate day = start; !day.isAfter(r[1]); day = day.plusDays(1)) {
            long[] ct = countAndTotal(u, day, day);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("time", day.format(DAY));
            if (type.equals("1")) d.put("num", ct[0]);
            else if (type.equals("2")) d.put("num", hms(ct[1]));
            else d.put("num", hms(ct[0] == 0 ? 0 : ct[1] / ct[0]));
            days.add(d);
        }
        return ok("获取成功", days);
    }

    /** [count, total seconds] of the user's uploads dated from..to inclusive. */
    static long[] countAndTotal(User u, LocalDate from, LocalDate to) {
        long n = 0, total = 0;
        for (Upload x : uploads)
            if (x.user == u && !x.date.isBefore(from) && !x.date.isAfter(to)) { n++; total += x.seconds; }
        return new long[]{n, total};
    }

    static LocalDate[] range(Map<String, String> p) {
        try {
            LocalDate a = LocalDate.parse(p.getOrDefault("start", ""), DAY), b = LocalDate.parse(p.getOrDefault("end", ""), DAY);
            return a.isAfter(b) ? null : new LocalDate[]{a, b};
        } catch (Exception e) {
            return null;
        }
    }

    /** Seconds as "H Mmin S", e.g. 3930 -> "1 5min 30". */
    static String hms(long s) {
        return (s / 3600) + " " + (s % 3600 / 60) + "min " + (s % 60);
    }

    static Reply qrcodePage() {
        String v = version.getOrDefault("version_name", "");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>下载</title></head><body>"
                + "<p><a href=\"#\">下载最新版本 " + esc(v) + "</a></p><p>" + esc(version.getOrDefault("content", "")) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    // ---- object store and bug tracker ----
    static Reply store(HttpExchange ex, String key, byte[] body) {
        String method = ex.getRequestMethod();
        if (method.equals("PUT")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
            String ak = auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 4 ? auth.substring(4, auth.indexOf(':')) : "";
            // The access key id is read from an "OSS AK:signature" Authorization header, and the
            // request passes when that id and the x-oss-security-token match a pair issued by
            // token(). The signature after the colon is never checked here, whereas the real
            // object store verifies it against the request.
            if (!key.contains("/") || !stsTokens.containsKey(ak) || !stsTokens.get(ak).equals(token))
                return ossError(403, "AccessDenied", "The OSS Access Key Id or security token is invalid.");
            objects.put(key, body);
            log("PUT " + key + " " + body.length);
            Reply r = new Reply(200, "application/xml", new byte[0], new LinkedHashMap<>());
            r.headers().put("ETag", "\"" + md5(body) + "\"");
            return r;
        }
        if (method.equals("GET")) {
            byte[] data = objects.get(key);
            if (data == null) return ossError(404, "NoSuchKey", "The specified key does not exist.");
            return new Reply(200, "application/octet-stream", data, new LinkedHashMap<>());
        }
        // Only PUT and GET are served here. Other object-store methods such as DELETE or HEAD,
        // which the real service supports, get this 405.
        return ossError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    static Reply ossError(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>";
        return new Reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    static Reply bug(Map<String, String> p) {
        Map<String, String> b = new LinkedHashMap<>();
        for (String k : List.of("user", "Notification", "BugAbstract", "BugLevel", "BugInfo", "BugFile", "BugPosition")) b.put(k, p.getOrDefault(k, ""));
        bugs.add(b);
        log("BUG " + b.get("BugLevel") + " " + b.get("BugInfo") + " " + b.get("BugFile") + " " + b.get("BugAbstract"));
        return new Reply(200, "application/json; charset=utf-8", "{\"errcode\":\"0\",\"message\":\"ok\",\"data\":{}}".getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    // ---- request parsing ----
    /** Query parameters plus the body's form (urlencoded or multipart text) fields. */
    static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            multipart(type, body).forEach((k, v) -> p.put(k, new String(v, StandardCharsets.UTF_8)));
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Parts of a multipart body by name; the boundary comes from Content-Type or, if absent, the body's first line. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String s = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        String boundary = null;
        if (contentType != null) {
            Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (m.find()) boundary = m.group(1).trim();
        }
        if (boundary == null) {
            int eol = s.indexOf("\r\n");
            if (!s.startsWith("--") || eol < 0) return parts;
            boundary = s.substring(2, eol).trim();
        }
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;                   // closing delimiter
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = s.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String head = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                Matcher m = PART_NAME.matcher(head);
                if (m.find()) parts.put(m.group(1), part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = next + 2;
        }
        return parts;
    }

    // ---- responses ----
    static Reply ok(String message, Object data) { return json(200, "0", message, data); }

    static Reply fail(String message) { return json(200, "-1", message, Map.of()); }

    static Reply json(int status, String errcode, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", errcode);
        m.put("message", message);
        m.put("data", data);
        return new Reply(status, "application/json; charset=utf-8", toJson(m).getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    static void send(HttpExchange ex, Reply r) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type());
        r.headers().forEach(h::set);
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        if (r.body().length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(r.body()); }
    }

    /** Minimal JSON writer: Map, List, String, Boolean, Number, null. */
    static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof Boolean || o instanceof Number) return o.toString();
        if (o instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(quote(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("[");
            for (Object x : l) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(x));
            }
            return sb.append(']').toString();
        }
        return quote(o.toString());
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    // ---- helpers ----
    /** One line to stdout; line breaks inside values are written as \n. */
    static void log(String line) {
        OUT.println(line.replace("\r", "\\r").replace("\n", "\\n"));
        OUT.flush();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return toHex(b);
    }

    static String md5(String s) { return md5(s.getBytes(StandardCharsets.UTF_8)); }

    static String md5(byte[] b) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }
}
