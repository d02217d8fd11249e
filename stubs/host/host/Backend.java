/*
 * Stand-in for the app's backend server (the member, query and gear-center services on port 8081 and the
 * download server on port 8181), run inside the Robolectric host. It keeps real state in memory and computes
 * every answer from it, in the envelope the app parses: {"error_code":"<code>","body":{...}}.
 * Port 8181 serves the files under stubs/host/www (help pages, the app-version file, firmware info and files).
 *
 * Services by path: /ronaldo-member and /member-service (accounts, profiles, friends, fitness upload),
 * /query (day summaries, member detail, boards), /ronaldo-gearcenter (gear_auth); a command sent to another
 * service gets 40001, an unknown path 404. Codes: 40002 bad request; 41001 user name taken; 41002 wrong
 * password; 41003 no such account; 41004 unknown or ended token (every command but register, login and
 * forget_password needs a live "tid"; a new login ends the account's older tokens);
 * 41006 wrong old password; 42002 already followed; 42004 following oneself; 42003 (gear_auth) and 42005
 * (user_update with the last-read time of a band) for a band bound to another account, with auth_flag 2
 * and that account's user name masked as abc***xyz in bind_username. auth_flag 1 is never sent: the app
 * exits on it.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {

    public static final int API_PORT = 8081;
    public static final int DOWNLOAD_PORT = 8181;
    public static final String API_HOST = "http://api.wristband.example:8081";

    /** One registered account. */
    public static class Account {
        public String uid, username, pwdMd5, qrcode;
        public String name = "", gender = "1", height = "170", weight = "60", stride = "45", birth = "1980-01-01";
        public byte[] headimg;
        public long headimgTime;
        public long lastUploadFitness;
        public int uploadKey;
        /** last read time of a band (MAC without colons) in seconds */
        public final Map<String, String> lastReadTimes = new HashMap<>();
        public final Set<String> follows = new LinkedHashSet<>();
        /** remarks on followed members, URL-encoded as the app sends them */
        public final Map<String, String> remarks = new HashMap<>();
        /** uploaded fitness rows by MAC and the row's own id */
        public final Map<String, JSONObject> fitness = new LinkedHashMap<>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();   // by username
    public final Map<String, String> tokens = new HashMap<>();             // tid -> uid
    public final Map<String, String> gearOwners = new HashMap<>();         // MAC without colons -> uid
    public final Map<String, Set<String>> likes = new HashMap<>();         // memberid_datestr -> uids
    /** the new passwords "mailed" on forget_password, by user name */
    public final Map<String, String> mailbox = new HashMap<>();
    private final File www;
    private int nextUid = 10001;

    private static Backend running;

    public Backend(File www) {
        this.www = www;
    }

    /** Starts the stand-in (or returns the running one, emptied) on 127.0.0.1:8081 and :8181. */
    public static synchronized Backend start() throws IOException {
        if (running == null) {
            running = new Backend(new File("stubs/host/www"));
        }
        serve(API_PORT, running::handleApi);
        serve(DOWNLOAD_PORT, running::handleDownload);
        running.reset();
        return running;
    }

    /**
     * Each Robolectric sandbox has its own copy of this class, but a port can be bound once: the servers
     * are kept JVM-wide (the JDK's classes are shared) and pointed at the copy that starts last.
     */
    private static void serve(int port, HttpHandler handler) throws IOException {
        String key = "host.Backend." + port;
        HttpServer server = (HttpServer) System.getProperties().get(key);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.start();
            System.getProperties().put(key, server);
        } else {
            server.removeContext("/");
        }
        server.createContext("/", handler);
    }

    public synchronized void reset() {
        accounts.clear();
        tokens.clear();
        gearOwners.clear();
        likes.clear();
        mailbox.clear();
        nextUid = 10001;
    }

    public synchronized Account byUid(String uid) {
        for (Account a : accounts.values()) {
            if (a.uid.equals(uid)) return a;
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod())) {
            Account a = path.startsWith("/headimg/") ? byUid(path.substring("/headimg/".length()).split("_")[0]) : null;
            byte[] img = a == null ? null : a.headimg;
            send(ex, img == null ? 404 : 200, img == null ? new byte[0] : img);
            return;
        }
        if (service(path) == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        String answer;
        try {
            JSONObject request = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject body = request.optJSONObject("body");
            answer = (body == null ? reply(40002, null) : call(path, request.optString("action_cmd"), body)).toString();
        } catch (JSONException e) {
            answer = "{\"error_code\":\"40002\",\"body\":{}}";
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void handleDownload(HttpExchange ex) throws IOException {
        File f = new File(www, ex.getRequestURI().getPath());
        if (!f.isFile() || !f.getCanonicalPath().startsWith(www.getCanonicalPath())) {
            send(ex, 404, "<html><head><title>404 Not Found</title></head><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- commands

    static JSONObject reply(int code, JSONObject body) throws JSONException {
        return new JSONObject().put("error_code", String.valueOf(code)).put("body", body == null ? new JSONObject() : body);
    }

    /** The service a path names: "member", "query" or "gear"; null for no service. */
    private static String service(String path) {
        switch (path) {
            case "/ronaldo-member":
            case "/member-service":
                return "member";
            case "/query":
                return "query";
            case "/ronaldo-gearcenter":
                return "gear";
            default:
                return null;
        }
    }

    /** Runs one command as the service at path would; also what a test uses to act as another phone. */
    public synchronized JSONObject call(String path, String cmd, JSONObject b) throws JSONException {
        String service = cmd.startsWith("query_") ? "query" : "gear_auth".equals(cmd) ? "gear" : "member";
        if (!service.equals(service(path))) return reply(40001, null);
        switch (cmd) {
            case "register": return register(b);
            case "login": return login(b);
            case "forget_password": return forgetPassword(b);
        }
        String tid = b.optString("tid");
        Account me = tokens.containsKey(tid) ? byUid(tokens.get(tid)) : null;
        if (me == null) return reply(41004, null);
        switch (cmd) {
            case "logout": tokens.remove(tid); return reply(200, null);
            case "user_update": return userUpdate(me, b);
            case "change_password": return changePassword(me, b);
            case "user_headimg_upload": return headimgUpload(me, b);
            case "gear_auth": return gearAuth(me, b);
            case "get_qrcode": return reply(200, new JSONObject().put("qrcode", me.qrcode));
            case "follow": return follow(me, b);
            case "unfollow": return me.follows.remove(b.optString("member_id")) ? reply(200, null) : reply(40002, null);
            case "friends_remark": return remark(me, b);
            case "friends": return friends(me);
            case "member_zan": return like(me, b);
            case "upload_fitness": return uploadFitness(me, b);
            case "query_member_summary_bylist": return summaries(me, b);
            case "query_member_detail": return memberDetail(b);
            case "query_board": return board(b);
            case "query_board_rank": return reply(200, new JSONObject().put("rank", ranking(b.optString("datestr")).indexOf(me) + 1));
            default: return reply(40001, null);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The password hash the app sends: MD5 of the UTF-8 text as 32 lower-case hex digits. */
    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Account newAccount(String username, String pwdMd5) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.username = username;
        a.pwdMd5 = pwdMd5;
        a.qrcode = "M" + a.uid + UUID.randomUUID().toString().substring(0, 6);
        accounts.put(username, a);
        return a;
    }

    private JSONObject register(JSONObject b) throws JSONException {
        String username = decode(b.optString("username"));
        String pwd = b.optString("pwd");
        if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pwd.length() < 6 || pwd.length() > 16) {
            return reply(40002, null);
        }
        if (accounts.containsKey(username)) return reply(41001, null);
        // register carries the password in plain text; it is kept as login sends it
        newAccount(username, md5(pwd));
        return reply(200, null);
    }

    private JSONObject login(JSONObject b) throws JSONException {
        Account a = accounts.get(decode(b.optString("username")));
        if (a == null) return reply(41003, null);
        if (!a.pwdMd5.equals(b.optString("pwd"))) return reply(41002, null);
        return loggedIn(a);
    }

    private JSONObject loggedIn(Account a) throws JSONException {
        tokens.values().removeIf(a.uid::equals);
        String tid = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tid, a.uid);
        JSONObject body = new JSONObject().put("tid", tid).put("uid", a.uid);
        for (Map.Entry<String, String> e : a.lastReadTimes.entrySet()) body.put("LT_" + e.getKey(), e.getValue());
        return reply(200, body);
    }

    /** Sets a new password and "mails" it: the mailbox keeps it for the account's user name. */
    private JSONObject forgetPassword(JSONObject b) throws JSONException {
        Account a = accounts.get(decode(b.optString("email", b.optString("username"))));
        if (a == null) return reply(41003, null);
        String pwd = UUID.randomUUID().toString().substring(0, 8);
        a.pwdMd5 = md5(pwd);
        mailbox.put(a.username, pwd);
        return reply(200, null);
    }

    /** Masks a user name the way it is shown to another account: abc***xyz. */
    static String mask(String name) {
        return name.length() > 6 ? name.substring(0, 3) + "***" + name.substring(name.length() - 3) : name;
    }

    private static String mac(String mac) {
        return mac.replace(":", "").toUpperCase();
    }

    /** The answer for a band bound to an account other than me, or null when it is free or mine. */
    private JSONObject boundElsewhere(Account me, String mac, int code) throws JSONException {
        String owner = gearOwners.get(mac(mac));
        if (owner == null || owner.equals(me.uid)) return null;
        return reply(code, new JSONObject().put("auth_flag", 2).put("bind_username", encode(mask(byUid(owner).username))));
    }

    private JSONObject userUpdate(Account me, JSONObject b) throws JSONException {
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONObject refused = k.startsWith("LT_") ? boundElsewhere(me, k.substring(3), 42005) : null;
            if (refused != null) return refused;
        }
        if (b.has("name")) me.name = decode(b.optString("name"));
        me.gender = b.optString("gender", me.gender);
        me.height = b.optString("height", me.height);
        me.weight = b.optString("weight", me.weight);
        me.stride = b.optString("stride", me.stride);
        me.birth = b.optString("birth", me.birth);
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.startsWith("LT_")) me.lastReadTimes.put(mac(k.substring(3)), b.optString(k));
        }
        return reply(200, null);
    }

    private JSONObject changePassword(Account me, JSONObject b) throws JSONException {
        if (!me.pwdMd5.equals(b.optString("old_password"))) return reply(41006, null);
        me.pwdMd5 = b.optString("new_password");
        return reply(200, null);
    }

    private JSONObject headimgUpload(Account me, JSONObject b) throws JSONException {
        try {
            me.headimg = Base64.getMimeDecoder().decode(b.optString("img"));
        } catch (IllegalArgumentException e) {
            return reply(40002, null);
        }
        me.headimgTime = System.currentTimeMillis() / 1000;
        return reply(200, null);
    }

    private JSONObject gearAuth(Account me, JSONObject b) throws JSONException {
        if (b.optString("mac_id").isEmpty()) return reply(40002, null);
        JSONObject refused = boundElsewhere(me, b.optString("mac_id"), 42003);
        if (refused != null) return refused;
        gearOwners.put(mac(b.optString("mac_id")), me.uid);
        return reply(200, new JSONObject().put("auth_flag", 0));
    }

    private JSONObject follow(Account me, JSONObject b) throws JSONException {
        for (Account a : accounts.values()) {
            if (a.qrcode.equals(b.optString("qrcode").trim())) {
                if (a == me) return reply(42004, null);
                return me.follows.add(a.uid) ? reply(200, null) : reply(42002, null);
            }
        }
        return reply(40002, null);
    }

    private JSONObject remark(Account me, JSONObject b) throws JSONException {
        if (!me.follows.contains(b.optString("member_id"))) return reply(40002, null);
        me.remarks.put(b.optString("member_id"), b.optString("remark"));
        return reply(200, null);
    }

    private String headimgUrl(Account a) {
        return a.headimg == null ? "" : encode(API_HOST + "/headimg/" + a.uid + "_" + a.headimgTime + ".jpg");
    }

    /** Me first (the list is the ranking among friends), then the members I follow. */
    private JSONObject friends(Account me) throws JSONException {
        List<String> ids = new ArrayList<>();
        ids.add(me.uid);
        ids.addAll(me.follows);
        JSONArray list = new JSONArray();
        for (String uid : ids) {
            Account a = byUid(uid);
            list.put(new JSONObject().put("memberid", a.uid).put("headimg", headimgUrl(a))
                    .put("headimg_updatetime", a.headimgTime)
                    .put("remark", me.remarks.containsKey(uid) ? me.remarks.get(uid) : "")
                    .put("name", encode(a.name)).put("username", encode(a.username)).put("contact", encode(a.username))
                    .put("last_upload_fitness_timestamp", a.lastUploadFitness));
        }
        return reply(200, new JSONObject().put("friends", list));
    }

    private JSONObject like(Account me, JSONObject b) throws JSONException {
        if (byUid(b.optString("member_id")) == null) return reply(40002, null);
        String key = b.optString("member_id") + "_" + b.optString("datestr");
        if (!likes.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(me.uid)) return reply(40002, null);
        return reply(200, null);
    }

    /** Rows of a member's uploads on one day ("yyyy-MM-dd" of the row's own local datetime). */
    static List<JSONObject> dayRows(Account a, String datestr) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : a.fitness.values()) {
            if (row.optString("datetime").startsWith(datestr)) rows.add(row);
        }
        return rows;
    }

    static int daySum(Account a, String datestr, String field) {
        int sum = 0;
        for (JSONObject row : dayRows(a, datestr)) sum += row.optInt(field);
        return sum;
    }

    private JSONObject summaries(Account me, JSONObject b) throws JSONException {
        JSONArray ids = b.optJSONArray("memberidlist");
        String date = b.optString("datestr");
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Account a = byUid(ids.optString(i));
            if (a == null) continue;
            Set<String> liked = likes.get(a.uid + "_" + date);
            out.put(new JSONObject().put("memberid", a.uid).put("sum_step", daySum(a, date, "step"))
                    .put("sum_calories", daySum(a, date, "calories"))
                    .put("zan_number", liked == null ? 0 : liked.size())
                    .put("zan_enable", liked != null && liked.contains(me.uid) ? 0 : 1));
        }
        return reply(200, new JSONObject().put("membersummarys", out));
    }

    /** Step sums of the days asked for, and the first day's rows ("detail_aggregate"). */
    private JSONObject memberDetail(JSONObject b) throws JSONException {
        Account a = byUid(b.optString("memberid"));
        JSONArray dates = b.optJSONArray("datestrlist");
        if (a == null || dates == null) return reply(40002, null);
        JSONArray out = new JSONArray();
        for (int i = 0; i < dates.length(); i++) {
            out.put(new JSONObject().put("datestr", dates.optString(i)).put("sum_step", daySum(a, dates.optString(i), "step")));
        }
        JSONArray first = new JSONArray();
        for (JSONObject row : dayRows(a, dates.optString(0))) first.put(row);
        return reply(200, new JSONObject().put("datalist", out).put("detail_aggregate", first));
    }

    /** All members, most steps on the day first. */
    List<Account> ranking(String date) {
        List<Account> all = new ArrayList<>(accounts.values());
        all.sort(Comparator.comparingInt((Account a) -> -daySum(a, date, "step")).thenComparing(a -> a.uid));
        return all;
    }

    private JSONObject board(JSONObject b) throws JSONException {
        String date = b.optString("datestr");
        List<Account> all = ranking(date);
        int skip = b.optInt("dataskip"), limit = b.optInt("datalimit", 30);
        JSONArray out = new JSONArray();
        for (int i = skip; i < all.size() && i < skip + limit; i++) {
            Account a = all.get(i);
            out.put(new JSONObject().put("memberid", a.uid).put("name", encode(a.name)).put("username", encode(a.username))
                    .put("sum_step", daySum(a, date, "step")).put("headimg", headimgUrl(a)));
        }
        return reply(200, new JSONObject().put("memberlist", out));
    }

    /** Keeps the rows (a row sent again replaces itself) and answers the upload's key, one more each time. */
    private JSONObject uploadFitness(Account me, JSONObject b) throws JSONException {
        JSONArray rows = b.optJSONArray("datalist");
        if (rows == null) return reply(40002, null);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            me.fitness.put(mac(row.optString("mac_id")) + "_" + row.optString("id"), row);
        }
        me.lastUploadFitness = System.currentTimeMillis() / 1000;
        return reply(200, new JSONObject().put("key", ++me.uploadKey));
    }
}
