// Stands in for the native core behind com.telderio.core.android.Android (a gomobile-bound Go
// library and the service behind it): every call is answered from its input, the state kept here
// and the fixed lists in core-data.json, in the envelope the app reads.
package shadows;

import com.telderio.core.android.Android;
import com.telderio.core.android.EventListener;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.json.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Android.class, isInAndroidSdk = false)
public class ShadowAndroid {
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    static final JSONObject DATA = (JSONObject) json(read(null));
    static EventListener listener;
    static String dir, token, node, boost, invite;
    static JSONObject config, settings, prefs;
    static JSONArray orders, withdrawals;
    static Set<String> read;
    static CountDownLatch tun;
    static long since, beats;

    /**
     * Robolectric runs this empty body in place of the class's static initializer, so unlike the
     * gomobile-generated class, whose static block calls Seq.touch() and _init() to load the Go
     * library on first use, nothing native is loaded or set up here.
     */
    @Implementation protected static void __staticInitializer__() {}
    @Implementation protected static void _init() {}

    @Implementation protected static String init(String dataDir) {
        if (!new File(dataDir).isDirectory()) return err(400, "dataDir is not a directory");
        clear();
        dir = dataDir;
        Object saved = json(read(new File(dir, "core-config.json")));
        config = saved instanceof JSONObject ? (JSONObject) saved : new JSONObject();
        settings = new JSONObject();
        orders = new JSONArray();
        withdrawals = new JSONArray();
        prefs = new JSONObject();
        read = new HashSet<>();
        return getVersion();
    }

    @Implementation protected static String destroy() {
        if (dir == null) return denied();
        clear();
        dir = null;
        return ok(null);
    }

    @Implementation protected static void setEventListener(EventListener l) { listener = l; }
    @Implementation protected static void removeEventListener() { listener = null; }
    @Implementation protected static String getVersion() { return ok(o("version", DATA.opt("version"))); }
    @Implementation protected static String configGet() { return dir == null ? denied() : ok(config); }

    @Implementation protected static String configSet(String key, String value) {
        if (dir == null) return denied();
        if (key.isEmpty()) return err(400, "key required");
        put(config, key, value);
        try {
            Files.write(new File(dir, "core-config.json").toPath(), config.toString().getBytes());
        } catch (Exception e) {
            return err(500, e.toString());
        }
        return ok(config);
    }

    @Implementation protected static String downloadResources() { return dir == null ? denied() : ok(o("downloaded", true)); }

    @Implementation protected static String notifyList(String page, String pageSize) {
        if (dir == null) return denied();
        JSONArray all = new JSONArray(), ns = list("notifications");
        for (int i = 0; i < ns.length(); i++) all.put(put(copy(ns.opt(i)), "read", read.contains(id(ns.opt(i), "id"))));
        return ok(put(page(all, page, pageSize), "unread", all.length() - read.size()));
    }

    @Implementation protected static String notifyMarkRead(String id) {
        if (dir == null) return denied();
        if (find(list("notifications"), "id", id) == null) return err(404, "notification not found");
        read.add(id);
        return ok(null);
    }

    @Implementation protected static String notifyMarkAllRead() {
        if (dir == null) return denied();
        JSONArray ns = list("notifications");
        for (int i = 0; i < ns.length(); i++) read.add(id(ns.opt(i), "id"));
        return ok(null);
    }

    @Implementation protected static String routeGetRegions() { return dir == null ? denied() : ok(list("regions")); }

    @Implementation protected static String routeGetApps() { return dir == null ? denied() : ok(o("apps", list("apps"), "preferences", prefs)); }

    @Implementation protected static String routeUpdatePreference(String appId, String enabled, String regionId) {
        String e = dir == null ? denied() : pref(appId, enabled, regionId);
        return e != null ? e : ok(null);
    }

    @Implementation protected static String routeRemovePreference(String appId) {
        if (dir == null) return denied();
        return prefs.remove(appId) == null ? err(404, "no preference for app " + appId) : ok(null);
    }

    @Implementation protected static String routeBatchUpdatePreferences(String payload) {
        if (dir == null) return denied();
        JSONArray all = array(payload);
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            String e = p == null ? err(400, "bad preference") : pref(id(p, "appId"), p.optString("enabled"), p.optString("regionId"));
            if (e != null) return e;
        }
        return ok(null);
    }

    @Implementation protected static String proxyGetNodes(String forceRefresh) { return dir == null ? denied() : ok(list("nodes")); }

    @Implementation protected static String proxyStart(String nodeId) {
        if (dir == null) return denied();
        if (node != null) return err(409, "proxy already running");
        // No node given: the core picks one, here the first.
        JSONObject n = nodeId.isEmpty() ? list("nodes").optJSONObject(0) : find(list("nodes"), "id", nodeId);
        if (n == null) return err(404, "node not found: " + nodeId);
        node = n.optString("id");
        since = System.currentTimeMillis();
        return event("proxy_state", proxyGetState());
    }

    @Implementation protected static String proxySwitchNode(String nodeId) {
        if (dir == null) return denied();
        if (node == null) return err(409, "proxy not running");
        if (find(list("nodes"), "id", nodeId) == null) return err(404, "node not found: " + nodeId);
        node = nodeId;
        return event("proxy_state", proxyGetState());
    }

    @Implementation protected static String proxyStop() {
        if (dir == null || node == null) return proxyGetState();
        node = null;
        return event("proxy_state", proxyGetState());
    }

    @Implementation protected static String proxyGetState() {
        return dir == null ? denied() : ok(o("running", node != null, "nodeId", node));
    }

    @Implementation protected static String proxyGetStats() {
        return dir == null ? denied() : ok(o("nodeId", node, "uptimeMs", node == null ? 0 : System.currentTimeMillis() - since));
    }

    @Implementation protected static String getBoostNodes() { return dir == null ? denied() : ok(list("boostNodes")); }

    @Implementation protected static String boostStart() {
        return dir == null ? denied() : boostStartNode(list("boostNodes").optJSONObject(0).optString("id"), "");
    }

    @Implementation protected static String boostStartNode(String serverId, String protocol) {
        if (dir == null) return denied();
        if (find(list("boostNodes"), "id", serverId) == null) return err(404, "boost node not found: " + serverId);
        boost = serverId;
        beats = 0;
        return event("boost_state", boostIsActive());
    }

    @Implementation protected static String boostStop() {
        if (dir == null || boost == null) return boostIsActive();
        boost = null;
        return event("boost_state", boostIsActive());
    }

    @Implementation protected static String boostIsActive() {
        return dir == null ? denied() : ok(o("active", boost != null, "nodeId", boost));
    }

    // 40402 is one of the session codes the app's heartbeat monitor counts as a dead session.
    @Implementation protected static String boostHeartbeat() {
        if (dir == null) return denied();
        return boost == null ? err(40402, "boost session not found") : ok(o("nodeId", boost, "beats", ++beats));
    }

    @Implementation protected static String boostTriggerHeartbeat() { return boostHeartbeat(); }

    // Blocks the caller's thread until tun2SocksStop, as the real tunnel loop does.
    @Implementation protected static String tun2SocksStart(long fd, String socksAddr, long mtu, String logLevel) {
        CountDownLatch latch;
        synchronized (ShadowAndroid.class) {
            if (dir == null) return denied();
            if (fd < 0 || socksAddr.isEmpty()) return err(400, "fd and socks address required");
            if (tun != null) return err(409, "tun2socks already running");
            latch = tun = new CountDownLatch(1);
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            return err(500, "interrupted");
        }
        return ok(o("fd", fd, "socks", socksAddr));
    }

    @Implementation protected static String tun2SocksStop() { return dir == null ? denied() : ok(o("stopped", stopTun())); }

    @Implementation protected static String authLogin(String email, String password) {
        String r = plain(email, !password.isEmpty());
        if (((JSONObject) json(r)).optInt("code") != 0) return r;
        token = "tk-" + Long.toHexString(System.nanoTime());
        return event("auth_state", ok(o("email", email, "token", token)));
    }

    @Implementation protected static String authLogout() {
        if (dir == null || token == null) return dir == null ? denied() : ok(null);
        token = null;
        return event("auth_state", ok(o("token", null)));
    }

    @Implementation protected static String authGetToken() { return token == null ? denied() : ok(o("token", token)); }
    @Implementation protected static String authGetEmailDomains() { return dir == null ? denied() : ok(list("emailDomains")); }

    @Implementation protected static String authRegister(String email, String password, String code, String inviteCode) {
        return plain(email, !password.isEmpty() && !code.isEmpty());
    }

    @Implementation protected static String authSendCode(String email, String codeType, String captcha) {
        return plain(email, !codeType.isEmpty());
    }

    @Implementation protected static String authForgotPassword(String email, String captcha) { return plain(email, true); }

    @Implementation protected static String authResetPassword(String email, String code, String password) {
        return plain(email, !code.isEmpty() && !password.isEmpty());
    }

    @Implementation protected static String authChangePassword(String oldPassword, String newPassword) {
        if (token == null) return denied();
        return oldPassword.isEmpty() || newPassword.isEmpty() ? err(400, "password required") : ok(null);
    }

    @Implementation protected static String userGetSettings() { return token == null ? denied() : ok(settings); }

    @Implementation protected static String userUpdateSettings(String payload) {
        if (token == null) return denied();
        Object s = json(payload);
        if (!(s instanceof JSONObject)) return err(400, "settings must be a JSON object");
        for (String k : ((JSONObject) s).keySet()) put(settings, k, ((JSONObject) s).opt(k));
        return ok(settings);
    }

    @Implementation protected static String userGetSubscription() {
        if (token == null) return denied();
        JSONObject paid = find(orders, "status", "paid");
        return ok(o("active", paid != null, "tradeNo", paid == null ? null : paid.opt("tradeNo")));
    }

    @Implementation protected static String productList(String skus) {
        if (dir == null) return denied();
        JSONArray r = new JSONArray(), ps = list("products");
        List<String> wanted = Arrays.asList(skus.split("\\s*,\\s*"));
        for (int i = 0; i < ps.length(); i++) if (skus.isEmpty() || wanted.contains(id(ps.opt(i), "sku"))) r.put(ps.opt(i));
        return ok(r);
    }

    @Implementation protected static String orderCreate(String itemsJson) {
        if (token == null) return denied();
        JSONArray items = array(itemsJson);
        return items.length() > 0 ? order(items) : err(400, "items required");
    }

    @Implementation protected static String orderList(String page, String pageSize) {
        return token == null ? denied() : ok(page(orders, page, pageSize));
    }

    // Nothing is charged here, so an order stays unpaid until a test calls markPaid.
    @Implementation protected static String orderPay(String tradeNo, String method, String promo) {
        return token != null && method.isEmpty() ? err(400, "payment method required") : orderStatus(tradeNo);
    }

    @Implementation protected static String orderStatus(String tradeNo) {
        if (token == null) return denied();
        JSONObject order = find(orders, "tradeNo", tradeNo);
        return order == null ? err(404, "order not found: " + tradeNo) : ok(o("tradeNo", tradeNo, "status", order.opt("status")));
    }

    public static synchronized void markPaid(String tradeNo) { put(find(orders, "tradeNo", tradeNo), "status", "paid"); }

    @Implementation protected static String serviceList() { return token == null ? denied() : ok(list("services")); }

    @Implementation protected static String serviceCalculateUpgrade(String serviceId, String targetTier) {
        String e = upgrade(targetTier);
        return e != null ? e : ok(o("serviceId", serviceId, "amount", find(list("products"), "sku", targetTier).opt("price")));
    }

    @Implementation protected static String serviceCreateUpgradeOrder(String serviceId, String targetTier) {
        String e = upgrade(targetTier);
        return e != null ? e : order(o("serviceId", serviceId, "sku", targetTier));
    }

    @Implementation protected static String serviceCreateRenewOrder(String serviceIds, String period) {
        if (token == null) return denied();
        JSONArray ids = array(serviceIds);
        return ids.length() == 0 || period.isEmpty() ? err(400, "serviceIds and period required") : order(o("renew", ids, "period", period));
    }

    @Implementation protected static String affiliateGetInviteCode() {
        return token == null ? denied() : invite == null ? affiliateResetInviteCode() : ok(o("inviteCode", invite));
    }

    @Implementation protected static String affiliateResetInviteCode() {
        if (token == null) return denied();
        invite = "INV" + Long.toHexString(System.nanoTime()).toUpperCase();
        return ok(o("inviteCode", invite));
    }

    @Implementation protected static String affiliateGetStats() {
        return token == null ? denied() : ok(o("commissions", list("commissions").length(), "withdrawals", withdrawals.length()));
    }

    @Implementation protected static String affiliateGetCommissions(String page, String pageSize) {
        return token == null ? denied() : ok(page(list("commissions"), page, pageSize));
    }

    @Implementation protected static String affiliateGetWithdrawals(String page, String pageSize) {
        return token == null ? denied() : ok(page(withdrawals, page, pageSize));
    }

    @Implementation protected static String affiliateCalculateWithdraw(String amount) { return affiliateWithdraw(amount, null); }

    // With no wallet (the calculation) nothing is recorded.
    @Implementation protected static String affiliateWithdraw(String amount, String walletAddress) {
        if (token == null) return denied();
        if (!amount.matches("0*[1-9]\\d{0,14}") || "".equals(walletAddress)) return err(400, "positive amount and wallet required");
        JSONObject w = o("amount", Long.valueOf(amount), "wallet", walletAddress);
        if (walletAddress != null) withdrawals.put(w);
        return ok(w);
    }

    private static String upgrade(String targetTier) {
        if (token == null) return denied();
        return find(list("products"), "sku", targetTier) == null ? err(404, "no such tier: " + targetTier) : null;
    }

    private static String order(Object items) {
        JSONObject order = o("tradeNo", "T" + (100001 + orders.length()), "items", items, "status", "unpaid");
        orders.put(order);
        return ok(order);
    }

    private static String plain(String email, boolean rest) {
        if (dir == null) return denied();
        return email.matches(EMAIL) && rest ? ok(o("email", email)) : err(400, "invalid email or missing field");
    }

    private static String pref(String appId, String enabled, String regionId) {
        if (find(list("apps"), "appId", appId) == null) return err(404, "app not found: " + appId);
        // A missing flag ("") keeps the app routed; only "false" turns it off.
        put(prefs, appId, o("enabled", !"false".equals(enabled), "regionId", regionId));
        return null;
    }

    // Reports a state change to the listener with the reply's data, then hands the reply back.
    private static String event(String type, String reply) {
        if (listener != null) listener.onEvent(type, String.valueOf(((JSONObject) json(reply)).opt("data")));
        return reply;
    }

    private static synchronized boolean stopTun() {
        if (tun != null) tun.countDown();
        boolean was = tun != null;
        tun = null;
        return was;
    }

    private static void clear() {
        stopTun();
        node = boost = token = invite = null;
    }

    private static String denied() { return dir == null ? err(1, "core not initialized") : err(401, "not logged in"); }

    private static String ok(Object data) { return o("code", 0, "data", data).toString(); }

    private static String err(int code, String message) { return o("code", code, "message", message).toString(); }

    private static JSONObject page(JSONArray all, String page, String pageSize) {
        int size = Math.max(1, Integer.parseInt(pageSize)), from = (Math.max(1, Integer.parseInt(page)) - 1) * size;
        JSONArray r = new JSONArray();
        for (int i = from; i < Math.min(all.length(), from + size); i++) r.put(all.opt(i));
        return o("list", r, "total", all.length());
    }

    private static JSONObject find(JSONArray a, String key, String value) {
        for (int i = 0; i < a.length(); i++) if (id(a.opt(i), key).equals(value)) return a.optJSONObject(i);
        return null;
    }

    private static String id(Object item, String key) { return String.valueOf(((JSONObject) item).opt(key)); }

    private static JSONArray list(String key) { return DATA.optJSONArray(key); }

    private static JSONObject copy(Object item) { return (JSONObject) json(item.toString()); }

    private static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    private static JSONObject put(JSONObject j, String key, Object value) {
        try {
            return j.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONArray array(String text) {
        Object a = json(text);
        return a instanceof JSONArray ? (JSONArray) a : new JSONArray();
    }

    /** Parses any JSON text; anything unparsable (or an absent file's null) gives null. */
    private static Object json(String text) {
        try {
            return new JSONTokener(text).nextValue();
        } catch (Exception e) {
            return null;
        }
    }

    /** The config file under the data dir, or with no file the fixed data beside this class. */
    private static String read(File f) {
        try {
            return new String(f == null ? ShadowAndroid.class.getResourceAsStream("core-data.json").readAllBytes() : Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return null;
        }
    }
}
