// Stand-in for the game platform's servers: login, phone codes, binding, customer service, orders and rewards (with their pages), one HTTPS server on 127.0.0.1:443 for every host name.
package com.dordetor.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain socket server rather than com.sun.net.httpserver: the pay verify call puts raw JSON
 * ({"...":...}) in its query, which the JDK server refuses (400, URISyntaxException).
 * State lives in memory; one server per JVM (class loader).
 */
public final class PlatformServer {
    private static PlatformServer server;

    static final class Account {
        String uid, accId, guid, token, pwd, game, created, lastLogin, email = "", partner = "", bindUid = "";
    }

    static final class Ticket {
        String nid, uid, game, subject;
        final List<String[]> entries = new ArrayList<>(); // {content, date}
    }

    static final class Order {
        String id, uid, game, channel, product, serverId, key, facOid, payDate;
        boolean paid;
    }

    static final class Req {
        String path, host;
        final Map<String, String> p = new HashMap<>();

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }
    }

    private final Map<String, Account> byUid = new HashMap<>(), byAccId = new HashMap<>(),
            byFb = new HashMap<>(), byPhone = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), serials = new HashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int accounts, ticketSeq, orderSeq;
    private volatile boolean offline;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });

    private PlatformServer() {
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized PlatformServer start() {
        if (server != null) return server;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            // inside Robolectric Conscrypt is provider 1 and the JDK's own TLS no longer works
            Provider conscrypt = Security.getProvider("Conscrypt");
            SSLContext ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            final ServerSocket socket = ctx.getServerSocketFactory().createServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 443), 50);
            final PlatformServer s = new PlatformServer();
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        final Socket c = socket.accept();
                        s.pool.execute(() -> s.serve(c));
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "standin-accept");
            accept.setDaemon(true);
            accept.start();
            server = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in did not start", e);
        }
    }

    /** A test takes the servers off the network (true) or back: connections are then closed unanswered. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** The last code sent to this phone by sendPhoneAuth and not yet used, as the phone would show it. */
    public synchronized String phoneCode(String phone) {
        return codes.get(phone);
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            if (offline) return;
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c, last = 0;
            while ((c = in.read()) >= 0) {
                head.write(c);
                last = (last << 8) | c;
                if (last == 0x0d0a0d0a) break;
            }
            String[] lines = head.toString(StandardCharsets.UTF_8).split("\r\n");
            String line = lines[0];
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            Req r = new Req();
            int length = 0;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon < 0) continue;
                String name = lines[i].substring(0, colon).trim(), value = lines[i].substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
                if (name.equalsIgnoreCase("Host")) r.host = value.replaceFirst(":\\d+$", "");
            }
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) parse(r, target.substring(q + 1));
            parse(r, new String(in.readNBytes(length), StandardCharsets.UTF_8));
            String body = handle(r);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            String type = body.startsWith("<") ? "text/html" : "application/json";
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: " + b.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            out.flush();
        } catch (Exception e) {
            // the client sees a closed connection
        }
    }

    /** Form or query fields, decoded once; a raw JSON Desc (pay verify's query) runs to the end. */
    private static void parse(Req r, String s) {
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            if (pair.startsWith("Desc={")) {
                r.p.put("Desc", s.substring(s.indexOf("Desc={") + 5));
                return;
            }
            r.p.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private synchronized String handle(Req r) {
        String[] seg = r.path.split("/");
        String route = seg.length > 2 ? seg[1] + "/" + seg[2] : "", arg = seg.length > 3 ? seg[3] : "";
        String host = r.host == null ? "api.example" : r.host;
        try {
            switch (route) {
                case "auth_login/auth_game": return login(r);
                case "auth_sdk/sendPhoneAuth": return sendCode(r);
                case "auth_sdk/accBind": return bind(r);
                case "auth_sdk/changePwd": return changePwd(r);
                case "auth_sdk/service_new": return arg.equals("-1") ? newTicket(r) : reply(r, arg);
                case "auth_sdk/service_list": return tickets(r);
                case "auth_sdk/service_query": return ticket(r);
                case "auth_sdk/payTracking": return payTracking(r);
                case "auth_sdk/SDK_NewsUrl": return ok("https://" + host + "/pages/news/" + arg);
                case "auth_sdk/FansUrl": return ok("https://" + host + "/pages/fans/" + arg);
                case "auth_sdk/HamiUrl":
                    if (r.get("ServerID").isEmpty()) return no("請先選擇伺服器");
                    return ok("https://" + host + "/pages/hami/" + arg + "/" + r.get("ServerID"));
                case "auth_sdk/SerEvent": return serEvents(r);
                case "auth_sdk/GetSerNum": return serNum(r);
                case "mobile_main/api_askpay": return askPay(r);
                case "pay/google": return verify(r); // pay/google/verify/
                case "mobile_main/index": return store(r);
                case "pages/news": return page(arg + " 最新消息", eventList(arg));
                case "pages/fans": return page(arg + " 粉絲團", "<p>已有 " + players(arg) + " 位玩家加入</p>"
                        + "<a href=\"/pages/news/" + esc(arg) + "\">最新消息</a>");
                case "pages/hami":
                    return page(arg + " Hami 點數兌換", "<p>伺服器 " + esc(seg.length > 4 ? seg[4] : "") + "</p>" + eventList(arg));
                default: return no("查無此服務");
            }
        } catch (Exception e) {
            return "{\"auth\":\"0\",\"desc\":\"資料格式錯誤\"}";
        }
    }

    // ---- accounts ----

    private String login(Req r) throws JSONException {
        String acc = r.get("AccID"), pwd = r.get("Pwd"), game = r.get("GameID"), sign = r.get("sign");
        int type = Integer.parseInt(r.get("LoginType"));
        String base = acc + pwd + r.get("timecall") + game + "YOUR_SIGN_KEY";
        if (!sign.equals(md5(base + type))) return no("簽章錯誤");
        String plain = dec(pwd); // the client URL-encodes Pwd before signing and sending
        Account a;
        switch (type) {
            case 0:
                a = newAccount(game, null);
                break;
            case 3:
                a = byAccId.get(acc);
                if (a == null || !a.token.equals(plain)) return no("登入憑證已失效，請重新登入");
                break;
            case 4:
                a = byFb.get(acc);
                if (a == null) bindTo(a = newAccount(game, acc), "FaceBook", acc);
                a.email = r.get("Email");
                break;
            case 6:
                a = byUid.get(acc);
                if (a == null) return no("查無此帳號");
                if (!a.pwd.equals(plain)) return no("密碼錯誤");
                break;
            case 7:
                if (!plain.equals(codes.get(acc))) return no("驗證碼錯誤");
                codes.remove(acc);
                a = byPhone.get(acc);
                if (a == null) bindTo(a = newAccount(game, acc), "MobilePhone", acc);
                break;
            default:
                return no("不支援的登入方式");
        }
        a.lastLogin = now();
        JSONObject d = new JSONObject().put("Uid", a.uid).put("Guid", a.guid).put("AccID", a.accId)
                .put("SGAccID", a.bindUid).put("RecoveryID", a.pwd).put("Token", a.token).put("ProjectID", game)
                .put("CreateDate", a.created).put("LastLogin", a.lastLogin)
                .put("AccWSGFlag", a.partner.isEmpty() ? "0" : "1").put("PartnerName", a.partner);
        for (String f : new String[] {"Acc", "Order", "Service", "Fans", "News", "Award"}) d.put("Float_" + f, "1");
        // Hami (a phone carrier's rewards) only for phone-bound accounts
        d.put("Float_Award_Hami", a.partner.equals("MobilePhone") ? "1" : "0");
        return ok(d);
    }

    private Account newAccount(String game, String accId) {
        Account a = new Account();
        a.uid = String.valueOf(10000000 + ++accounts);
        a.accId = accId != null ? accId : "guest" + a.uid;
        a.guid = md5("guid" + a.uid).substring(0, 16);
        a.token = md5(a.uid + random.nextLong());
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 8; i++) pwd.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        a.pwd = pwd.toString();
        a.game = game;
        a.created = now();
        byUid.put(a.uid, a);
        byAccId.put(a.accId, a);
        return a;
    }

    private void bindTo(Account a, String partner, String id) {
        a.partner = partner;
        a.bindUid = id;
        (partner.equals("FaceBook") ? byFb : byPhone).put(id, a);
    }

    /** Checks sign = md5(AccID as sent + Uid + salt + timecall + Token), then account and token: an Account or a message. */
    private Object account(Req r, String salt) {
        String acc = r.get("AccID"), uid = r.get("Uid"), token = r.get("Token");
        if (!r.get("sign").equals(md5(acc + uid + salt + r.get("timecall") + token))) return "簽章錯誤";
        Account a = byUid.get(uid);
        if (a == null || !a.accId.equals(dec(acc)) || !a.token.equals(token)) return "帳號或登入憑證錯誤，請重新登入";
        return a;
    }

    private String sendCode(Req r) throws JSONException {
        String phone = r.get("Phone");
        if (!phone.matches("\\d{6,15}")) return no("請輸入正確的手機號碼");
        if (r.get("Type").equals("AccBind") && byPhone.containsKey(phone)) return no("此門號已綁定其他帳號");
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok("驗證碼已發送至 +" + r.get("Codes") + " " + phone);
    }

    private String bind(Req r) throws JSONException {
        String part = r.get("PartID"), id = r.get("BindUid");
        boolean fb = part.equals("FaceBook");
        if (!fb && !part.equals("MobilePhone")) return no("不支援的綁定方式");
        Object o = account(r, fb ? "SIGN_SALT_PLACEHOLDER" : "YOUR_SIGN_KEY");
        if (!(o instanceof Account a)) return no((String) o);
        if (!a.partner.isEmpty()) return no("此帳號已綁定");
        if ((fb ? byFb : byPhone).containsKey(id)) return no(fb ? "此Facebook帳號已綁定其他帳號" : "此門號已綁定其他帳號");
        if (!fb) {
            if (!new JSONObject(r.get("Desc")).optString("AuthCodes").equals(codes.get(id))) return no("驗證碼錯誤");
            codes.remove(id);
        }
        bindTo(a, part, id);
        return ok(new JSONObject().put("AccWSGFlag", "1").put("SGAccID", a.bindUid).put("PartnerName", a.partner));
    }

    private String changePwd(Req r) throws JSONException {
        Object o = account(r, "YOUR_SIGN_KEY");
        if (!(o instanceof Account a)) return no((String) o);
        if (!a.pwd.equals(r.get("OldPwd"))) return no("舊密碼錯誤");
        String pwd = r.get("NewPwd");
        if (pwd.length() < 6 || pwd.length() > 12) return no("新密碼長度須為6至12碼");
        a.pwd = pwd;
        return ok("密碼修改成功");
    }

    // ---- customer service ----

    private String newTicket(Req r) throws JSONException {
        Object o = account(r, "SIGN_SECRET_PLACEHOLDER");
        if (!(o instanceof Account a)) return no((String) o);
        if (r.get("Subject").isEmpty() || r.get("Content").isEmpty()) return no("請輸入問題主旨與內容");
        Ticket t = new Ticket();
        t.nid = String.valueOf(++ticketSeq);
        t.uid = a.uid;
        t.game = r.get("GameID");
        t.subject = r.get("Subject");
        t.entries.add(new String[] {r.get("Content"), now()});
        tickets.put(t.nid, t);
        return ok("問題已送出，編號 " + t.nid + "，客服人員將儘速回覆您");
    }

    /** Status "1" (shown as already replied) once the player has added a reply and waits for the staff. */
    private String tickets(Req r) throws JSONException {
        Object o = account(r, "SIGN_SECRET_PLACEHOLDER");
        if (!(o instanceof Account a)) return no((String) o);
        JSONArray list = new JSONArray();
        for (Ticket t : tickets.values()) {
            if (t.uid.equals(a.uid) && t.game.equals(r.get("GameID")))
                list.put(new JSONObject().put("Subject", t.subject).put("nid", t.nid).put("Status", t.entries.size() > 1 ? "1" : "0"));
        }
        return list.length() == 0 ? no("您尚未回報任何問題") : ok(list);
    }

    private String ticket(Req r) throws JSONException {
        Object o = account(r, "SIGN_SECRET_PLACEHOLDER");
        if (!(o instanceof Account a)) return no((String) o);
        Ticket t = tickets.get(r.get("nid"));
        if (t == null || !t.uid.equals(a.uid)) return no("查無此問題");
        JSONArray list = new JSONArray();
        for (String[] e : t.entries) list.put(new JSONObject().put("Content", e[0]).put("CreateDate", e[1]));
        return ok(list);
    }

    private String reply(Req r, String nid) throws JSONException {
        Object o = account(r, "YOUR_SERVICE_SIGN_KEY");
        if (!(o instanceof Account a)) return no((String) o);
        Ticket t = tickets.get(nid);
        if (t == null || !t.uid.equals(a.uid)) return no("查無此問題");
        if (r.get("Content").isEmpty()) return no("請輸入回覆內容");
        t.entries.add(new String[] {r.get("Content"), now()});
        return ok("回覆已送出");
    }

    // ---- rewards ----

    private static List<String[]> events(String game) {
        List<String[]> list = new ArrayList<>();
        list.add(new String[] {game + "-01", game + " 新手禮包", "新帳號限領一次，序號請於遊戲內兌換"});
        list.add(new String[] {game + "-02", game + " 綁定禮包", "綁定帳號後領取，每帳號一組序號"});
        return list;
    }

    private String serEvents(Req r) throws JSONException {
        Object o = account(r, "YOUR_AUTH_CODE");
        if (!(o instanceof Account)) return no((String) o);
        JSONArray list = new JSONArray();
        for (String[] e : events(r.get("GameID")))
            list.put(new JSONObject().put("SerID", e[0]).put("SerName", e[1]).put("SerMemo", e[2]));
        return ok(list);
    }

    private String serNum(Req r) throws JSONException {
        Object o = account(r, "YOUR_AUTH_CODE");
        if (!(o instanceof Account a)) return no((String) o);
        String id = r.get("SerID");
        boolean known = false;
        for (String[] e : events(r.get("GameID"))) known |= e[0].equals(id);
        if (!known) return no("查無此活動");
        String key = a.uid + "|" + id, serial = serials.get(key);
        String desc = serial == null ? "領取成功，請於遊戲內輸入序號" : "您已領取過此活動序號";
        if (serial == null) {
            String h = md5(key).toUpperCase();
            serials.put(key, serial = h.substring(0, 4) + "-" + h.substring(4, 8) + "-" + h.substring(8, 12));
        }
        return new JSONObject().put("auth", "1").put("desc", desc).put("SerNum", serial).toString();
    }

    // ---- payment ----

    private String askPay(Req r) throws JSONException {
        String uid = r.get("Uid"), game = r.get("GameID"), ch = r.get("ChannelID");
        if (!r.get("sign").equals(md5(uid + "YOUR_CP_KEY" + game + r.get("timecall") + ch))) return no("簽章錯誤");
        Account a = byUid.get(uid);
        if (a == null) return no("查無此帳號");
        return newOrder(a, game, ch, r.get("CardPayID"), r.get("ServerID"), "YOUR_CP_KEY", true);
    }

    /**
     * G: an unpaid order answered with {FacPayID, OrderID, Uid, GoogleKey}, paid by pay/google/verify/.
     * A: the APK's own pay, paid at once when the game asks (payNow), pending when placed from the store page.
     * key: the salt its verify call signs with (IngamePayment YOUR_CP_KEY, the store page's dordetorPayment YOUR_SIGN_KEY).
     */
    private String newOrder(Account a, String game, String ch, String product, String serverId, String key, boolean payNow)
            throws JSONException {
        if (!ch.equals("G") && !ch.equals("A")) return no("不支援的付款方式");
        if (ch.equals("G") && product.isEmpty()) return no("查無此商品");
        Order o = new Order();
        o.id = game + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", ++orderSeq);
        o.uid = a.uid;
        o.game = game;
        o.channel = ch;
        o.product = product;
        o.serverId = serverId;
        o.key = key;
        orders.put(o.id, o);
        if (ch.equals("G")) {
            String license = Base64.getEncoder().encodeToString(("license-key:" + game).getBytes(StandardCharsets.UTF_8));
            return ok(new JSONObject().put("FacPayID", product).put("OrderID", o.id).put("Uid", a.uid).put("GoogleKey", license));
        }
        if (!payNow) return ok("訂單 " + o.id + " 已建立，請依頁面指示完成付款");
        o.paid = true;
        o.payDate = now();
        return ok("訂單 " + o.id + " 儲值成功，獲得 " + point(product) + " 點");
    }

    /** Points: the product id's last number (e.g. nas.point60 gives 60). */
    private static String point(String product) {
        Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(product);
        return m.find() ? m.group(1) : "0";
    }

    private String verify(Req r) throws JSONException {
        String uid = r.get("Uid");
        Order o = orders.get(r.get("OrderID"));
        if (o == null || !o.uid.equals(uid)) return no("查無此訂單");
        if (!r.get("sign").equals(md5(uid + o.key + r.get("GameID") + r.get("timecall") + o.id))) return no("簽章錯誤");
        if (o.paid) return no("此訂單已完成驗證");
        JSONObject purchase = new JSONObject(r.get("Desc").isEmpty() ? "{}" : r.get("Desc"));
        if (!o.product.equals(purchase.optString("FacPayID"))) return no("購買商品與訂單不符");
        o.paid = true;
        o.payDate = now();
        o.facOid = purchase.optString("FacOid");
        return ok("儲值成功，獲得 " + point(o.product) + " 點");
    }

    private String payTracking(Req r) throws JSONException {
        Object ob = account(r, "YOUR_SIGN_KEY");
        if (!(ob instanceof Account a)) return no((String) ob);
        String card = r.get("CardID"), ch = card.equals("Google") ? "G" : card.equals("APK") ? "A" : null;
        JSONArray list = new JSONArray();
        for (Order o : orders.values()) {
            if (o.paid && o.uid.equals(a.uid) && o.game.equals(r.get("GameID")) && (ch == null || ch.equals(o.channel)))
                list.put(new JSONObject().put("OrderID", o.id).put("PayDate", o.payDate).put("Point", point(o.product))
                        .put("ServerName", o.serverId));
        }
        return list.length() == 0 ? no("查無儲值紀錄") : ok(list);
    }

    /** The web store: one button per product, each with the order made here, reported by objResult.showResult(base64 JSON). */
    private String store(Req r) throws JSONException {
        String uid = r.get("Uid"), game = r.get("GameID"), ch = r.get("ChannelID");
        Account a = byUid.get(uid);
        StringBuilder body = new StringBuilder("<p>UID " + esc(uid) + "　伺服器 " + esc(r.get("ServerID")) + "　角色 "
                + esc(r.get("chaname")) + "</p>");
        if (!r.get("sign").equals(md5(uid + "YOUR_SIGN_KEY" + game + r.get("timecall") + ch))) {
            body.append(button("返回", no("簽章錯誤")));
        } else if (a == null || !a.token.equals(r.get("Toek"))) {
            body.append(button("返回", no("帳號或登入憑證錯誤，請重新登入")));
        } else {
            for (int points : new int[] {60, 300}) {
                String product = game.toLowerCase() + ".point" + points;
                body.append(button(points + " 點", newOrder(a, game, ch, product, r.get("ServerID"), "YOUR_SIGN_KEY", false)));
            }
        }
        return page(game + " 儲值", body.toString());
    }

    private static String button(String label, String json) {
        String b64 = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return "<p><button onclick=\"objResult.showResult('" + b64 + "')\">" + esc(label) + "</button></p>";
    }

    // ---- pages and helpers ----

    private static String eventList(String game) {
        StringBuilder s = new StringBuilder("<ul>");
        for (String[] e : events(game)) s.append("<li><b>").append(esc(e[1])).append("</b> ").append(esc(e[2])).append("</li>");
        return s.append("</ul>").toString();
    }

    private int players(String game) {
        int n = 0;
        for (Account a : byUid.values()) n += a.game.equals(game) ? 1 : 0;
        return n;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String now() {
        return dateFormat.format(new Date());
    }

    private static String ok(Object desc) throws JSONException {
        return new JSONObject().put("auth", "1").put("desc", desc).toString();
    }

    private static String no(String message) throws JSONException {
        return new JSONObject().put("auth", "0").put("desc", message).toString();
    }

    /** As the clients sign: md5 of the default-charset bytes, lower-case hex. */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
