package com.telderio.core.android;

import go.Seq;

public abstract class Android {
    static {
        // Loading the Go runtime through Seq must come before _init, so every native method below
        // can assume the core library is registered.
        Seq.touch();
        _init();
    }

    private Android() {}

    /**
     * Calling this only forces the static initializer to run, so the native library is ready
     * before any other member is touched.
     */
    public static void touch() {
    }

    private static native void _init();

    /**
     * Each entry point takes and returns plain strings. Callers parse the returned text
     * themselves, and no structured value crosses the boundary.
     */
    public static native String affiliateCalculateWithdraw(String amount);

    public static native String affiliateGetCommissions(String page, String pageSize);

    public static native String affiliateGetInviteCode();

    public static native String affiliateGetStats();

    public static native String affiliateGetWithdrawals(String page, String pageSize);

    public static native String affiliateResetInviteCode();

    public static native String affiliateWithdraw(String amount, String walletAddress);

    public static native String authChangePassword(String oldPassword, String newPassword);

    public static native String authForgotPassword(String email, String captcha);

    public static native String authGetEmailDomains();

    public static native String authGetToken();

    public static native String authLogin(String email, String password);

    public static native String authLogout();

    public static native String authRegister(String email, String password, String emailCode, String inviteCode);

    public static native String authResetPassword(String email, String code, String newPassword);

    public static native String authSendCode(String email, String codeType, String captcha);

    public static native String boostHeartbeat();

    public static native String boostIsActive();

    public static native String boostStart();

    public static native String boostStartNode(String serverId, String protocol);

    public static native String boostStop();

    public static native String boostTriggerHeartbeat();

    public static native String configGet();

    public static native String configSet(String key, String value);

    public static native String destroy();

    public static native String downloadResources();

    public static native String getBoostNodes();

    public static native String getVersion();

    /**
     * Other calls here depend on state set up by init. MainActivity pairs it with destroy and
     * resets its own init flags after a destroy.
     */
    public static native String init(String dataDir);

    public static native String notifyList(String page, String pageSize);

    public static native String notifyMarkAllRead();

    public static native String notifyMarkRead(String id);

    public static native String orderCreate(String itemsJson);

    public static native String orderList(String page, String pageSize);

    public static native String orderPay(String tradeNo, String paymentMethod, String chain);

    public static native String orderStatus(String tradeNo);

    public static native String productList(String skus);

    public static native String proxyGetNodes(String forceRefresh);

    public static native String proxyGetState();

    public static native String proxyGetStats();

    public static native String proxyStart(String nodeId);

    public static native String proxyStop();

    public static native String proxySwitchNode(String nodeID);

    public static native void removeEventListener();

    public static native String routeBatchUpdatePreferences(String payload);

    public static native String routeGetApps();

    public static native String routeGetRegions();

    public static native String routeRemovePreference(String appId);

    public static native String routeUpdatePreference(String appId, String enabled, String regionId);

    public static native String serviceCalculateUpgrade(String serviceId, String targetTier);

    public static native String serviceCreateRenewOrder(String serviceIds, String period);

    public static native String serviceCreateUpgradeOrder(String serviceId, String targetTier);

    public static native String serviceList();

    public static native void setEventListener(EventListener listener);

    /**
     * The fd must be a raw descriptor the caller has detached, because the native side takes it
     * over. The service passes a dup of its TUN descriptor.
     */
    public static native String tun2SocksStart(long fd, String socksAddr, long mtu, String logLevel);

    public static native String tun2SocksStop();

    public static native String userGetSettings();

    public static native String userGetSubscription();

    public static native String userUpdateSettings(String payload);

    /**
     * Go-side proxy for a listener that lives in Go. It holds only a reference number into Go's
     * object table.
     */
    public static final class proxyEventListener implements Seq.Proxy, EventListener {
        private final int refnum;

        public proxyEventListener(int refnum) {
            this.refnum = refnum;
            // Registering here ties this Java object to the Go reference, so the Go object stays
            // alive for as long as this proxy does.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            // Raises the Go-side count before the number is handed back, so the referenced object
            // can't be freed while in transit.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override
        public native void onEvent(String eventType, String dataJSON);
    }
}
