/*
 * Lets a WebView's JavaScript run local-network play and make the device vibrate. It can find the
 * device's Wi-Fi or hotspot IPv4, start a LanRelayServer as host and announce it over NSD
 * (DNS-SD), and discover other hosts' announcements. Discovered services go from onServiceFound
 * into a queue that pumpResolve drains one resolve at a time; resolved peers are recorded in known
 * and reported to JS as events. Shared state is guarded by the instance monitor, and the NSD
 * callbacks take it again before touching that state. updateLock holds a Wi-Fi multicast lock
 * while hosting or discovering, and push delivers events to JS on the main looper.
 */
package tr.com.seltator.crazypaw;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi / hotspot üzerinde cihazlar arası bağlantıyı WebView'a açan köprü.
 *
 * Bu köprü:
 *  1) Wi-Fi IP'sini alır,
 *  2) bir LanRelayServer başlatır (host rolü),
 *  3) ağda NSD/mDNS ile yapı ilanı eder ve arar,
 *  4) her şeyi window.CPNet olayları olarak JS köprüsüne iletir.
 */
public class LanBridge {

    /** mDNS servis türü. */
    static final String SERVICE_TYPE = "_crazypaw._tcp.";
    /**
     * Put in front of every registered name; discovery ignores names without it, and the found
     * event strips it, so "CrazyPaw-Ali" reaches JS as name "Ali" with id "CrazyPaw-Ali".
     */
    private static final String PREFIX = "CrazyPaw-";

    private final Activity activity;
    private final WebView webView;
    /**
     * Main-thread handler: push runs evaluateJavascript through it, and resolve retries are
     * scheduled on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom rnd = new SecureRandom();

    private NsdManager nsd;
    private NsdManager.RegistrationListener regListener;
    private NsdManager.DiscoveryListener discListener;
    private LanRelayServer relay;

    /**
     * Set only by shutdown and never reset; once true, hostStart returns an error and
     * discoverStart does nothing.
     */
    private boolean destroyed = false;
    /**
     * Name reported by the registration callback, used so discovery skips our own announcement; it
     * stays empty until that callback arrives and is cleared when hosting stops.
     */
    private String ownServiceName = "";

    // --- keşif çözümleme kuyruğu ---
    // Çözümlemeyi SERİLEŞTİRİRİZ: bekleyen bir çözümleme varken kuyruğa al,
    // yanıt (başarı/başarısızlık) gelince bir sonrakini başlat.
    private final ArrayDeque<NsdServiceInfo> resolveQueue = new ArrayDeque<>();
    private boolean resolving = false; // bir çözümleme şu an uçuşta mı
    private final Set<String> known = new HashSet<>(); // şu an görünür olan odalar

    /**
     * If the NSD service cannot be obtained, nsd stays null and every NSD path checks for it and
     * does nothing.
     */
    public LanBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        try {
            this.nsd = (NsdManager) activity.getApplicationContext()
                    .getSystemService(Context.NSD_SERVICE);
        } catch (Throwable ignored) {
            this.nsd = null;
        }
    }

    // ============================================================
    // Titreşim
    // ============================================================

    /**
     * Cihazı titretir: tek bir süre (ms) ya da JSON dizisi olarak bir desen alır.
     * Değerler 0..2000 ms arasına sıkıştırılır, desen en fazla 20 öğedir.
     */
    @JavascriptInterface
    @SuppressWarnings("deprecation")
    public void vibrate(String json) {
        if (json == null) return;
        try {
            json = json.trim();
            final long[] pattern;
            // An array is a waveform, for example "[0,300,100,5000]" becomes {0,300,100,2000};
            // entries that are not numbers count as 0 through optLong.
            if (json.startsWith("[")) {
                JSONArray arr = new JSONArray(json);
                int n = Math.min(arr.length(), 20);
                if (n == 0) return;
                pattern = new long[n];
                for (int i = 0; i < n; i++) {
                    pattern[i] = Math.max(0, Math.min(2000, arr.optLong(i, 0)));
                }
            } else {
                // A single number such as "150" becomes {0,150}, a zero wait then 150 ms of
                // vibration; "2500.7" is clamped to 2000, and text that is not a number throws and
                // is swallowed below.
                long ms = Math.max(0, Math.min(2000, (long) Double.parseDouble(json)));
                if (ms == 0) return;
                pattern = new long[]{0, ms};
            }
            Context ctx = activity.getApplicationContext();
            Vibrator vib;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) ctx.getSystemService(
                        Context.VIBRATOR_MANAGER_SERVICE);
                vib = vm == null ? null : vm.getDefaultVibrator();
            } else {
                vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vib == null || !vib.hasVibrator()) return; // masaüstü / titreşimsiz cihaz
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once.
                vib.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vib.vibrate(pattern, -1);
            }
        } catch (Throwable ignored) { }
    }

    // ============================================================
    // JS köprüsü
    // ============================================================

    @JavascriptInterface
    public String deviceName() {
        String m = Build.MODEL;
        // Falls back to Build.DEVICE, then "Android"; registerService uses this when the host name
        // is blank.
        if (m == null || m.trim().isEmpty()) m = Build.DEVICE;
        if (m == null || m.trim().isEmpty()) m = "Android";
        return m.trim();
    }

    @JavascriptInterface
    public String wifiIp() {
        String ip = findLocalIp();
        return ip == null ? "" : ip;
    }

    /**
     * Host rolünü başlatır: TCP relay'i ayağa kaldırır, mDNS'e ilan eder.
     * @return { ok, ip, port, code } ya da { ok:false, error }
     */
    @JavascriptInterface
    public synchronized String hostStart(String name) {
        try {
            if (destroyed) return err("destroyed");
            // The IP is checked first, so no server is started on a device without a LAN address.
            String ip = findLocalIp();
            if (ip == null) return err("Wi-Fi bağlantısı yok (IP bulunamadı)");
            // Tears down any earlier host, so only one relay and one registration exist at a time.
            stopHostLocked();

            // Zero-padded four-digit code, for example nextInt returning 42 gives "0042".
            String code = String.format("%04d", rnd.nextInt(10000));
            LanRelayServer server = new LanRelayServer(code);
            int port;
            try {
                port = server.start();
            } catch (Exception e) {
                // The old relay is already stopped here, so this may release the multicast lock if
                // discovery is not running.
                updateLock();
                return err("Sunucu başlatılamadı: " + e.getMessage());
            }
            this.relay = server;

            // Registration completes asynchronously, so the result is returned without waiting for
            // it; a failure arrives later as an "error" event with where "register".
            registerService(name, port);
            updateLock();

            JSONObject r = new JSONObject();
            r.put("ok", true).put("ip", ip).put("port", port).put("code", code);
            return r.toString();
        } catch (Throwable e) {
            // Catches JSON and other failures; a null message becomes the text "null".
            return err(String.valueOf(e.getMessage()));
        }
    }

    @JavascriptInterface
    public synchronized void hostStop() {
        stopHostLocked();
        updateLock();
    }

    /** Ağda servis aramayı başlatır; bulunanları 'found' olayıyla iletir. */
    @JavascriptInterface
    public synchronized void discoverStart() {
        // A second call while discovery runs is ignored, so two listeners are never registered at
        // once.
        if (destroyed || nsd == null || discListener != null) return;
        // Clears state from any earlier session before a new listener is made.
        known.clear();
        resolveQueue.clear();
        resolving = false;
        // The lock is taken before discovery starts.
        acquireLock();
        discListener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String s) { }
            @Override public void onStartDiscoveryFailed(String s, int err) {
                synchronized (LanBridge.this) {
                    // Only clears the listener if it is still the current one, so a late failure
                    // cannot drop a newer session.
                    if (discListener == this) discListener = null;
                    updateLock();
                }
                push(ev("error").put("where", "discover").put("code", err));
            }
            @Override public void onStopDiscoveryFailed(String s, int err) { }
            @Override public void onDiscoveryStopped(String s) { }
            @Override public void onServiceFound(NsdServiceInfo info) {
                // Yalnızca CrazyPaw- ile başlayan servisler çözümlenir.
                String sn = info.getServiceName();
                if (sn == null || !sn.startsWith(PREFIX)) return;
                if (sn.equals(ownServiceName)) return; // kendi ilanımız
                synchronized (LanBridge.this) {
                    // Drops callbacks from a listener that has been stopped or replaced.
                    if (discListener != this) return;
                    resolveQueue.add(info);
                }
                // Called outside the monitor; pumpResolve takes it itself.
                pumpResolve();
            }
            @Override public void onServiceLost(NsdServiceInfo info) {
                String id = info.getServiceName();
                boolean wasKnown;
                synchronized (LanBridge.this) { wasKnown = known.remove(id); }
                // A "lost" event is sent only for names earlier reported as "found", so JS never
                // sees a loss without a find.
                if (wasKnown) push(ev("lost").put("id", id));
            }
        };
        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discListener);
        } catch (Throwable e) {
            // If discovery fails to start right away, the listener is cleared so a later
            // discoverStart can try again, and the lock may be released.
            discListener = null;
            updateLock();
        }
    }

    @JavascriptInterface
    public synchronized void discoverStop() {
        stopDiscoveryLocked();
        updateLock();
    }

    /** Aktiviteyi arka plana alınca: servis ayakta kalır ama arama durdurulur. */
    public synchronized void onPause() {
        // Only emits "discovery-stopped" when discovery was running; hosting is left untouched.
        if (discListener != null) {
            stopDiscoveryLocked();
            updateLock();
            push(ev("discovery-stopped"));
        }
    }

    /** Aktivite tamamen kapanırken: her şeyi temizle. */
    public synchronized void shutdown() {
        // Stops everything for good; destroyed blocks later starts.
        destroyed = true;
        stopDiscoveryLocked();
        stopHostLocked();
        updateLock();
    }

    // ============================================================
    // İç yardımcılar
    // ============================================================

    private void registerService(String name, int port) {
        if (nsd == null) return;
        // Blank names use deviceName; for example "Ali's Phone!" is sanitized to "Alis Phone" and
        // registered as "CrazyPaw-Alis Phone".
        String clean = sanitize(name == null || name.trim().isEmpty() ? deviceName() : name);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(PREFIX + clean);
        info.setServiceType(SERVICE_TYPE);
        info.setPort(port);
        regListener = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo i) {
                // Android'in gerçekte kullandığı adı sakla.
                synchronized (LanBridge.this) { ownServiceName = i.getServiceName(); }
            }
            @Override public void onRegistrationFailed(NsdServiceInfo i, int err) {
                push(ev("error").put("where", "register").put("code", err));
            }
            @Override public void onServiceUnregistered(NsdServiceInfo i) { }
            @Override public void onUnregistrationFailed(NsdServiceInfo i, int err) { }
        };
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, regListener);
        } catch (Throwable e) {
            regListener = null;
        }
    }

    /**
     * Callers hold the monitor; an unregister failure is swallowed, so the relay is still stopped.
     */
    private void stopHostLocked() {
        if (regListener != null && nsd != null) {
            try { nsd.unregisterService(regListener); } catch (Throwable ignored) { }
        }
        regListener = null;
        ownServiceName = "";
        if (relay != null) {
            relay.stop();
            relay = null;
        }
    }

    /**
     * Callers hold the monitor; a resolve still in flight reports nothing if discovery is still
     * stopped when it answers, because its callback checks discListener.
     */
    private void stopDiscoveryLocked() {
        resolveQueue.clear();
        resolving = false;
        known.clear();
        if (discListener != null && nsd != null) {
            try { nsd.stopServiceDiscovery(discListener); } catch (Throwable ignored) { }
        }
        discListener = null;
    }

    /**
     * Çözümleme kuyruğunu işler — ASLA var olan bir çözümlemeye paralel girmez.
     */
    private void pumpResolve() {
        // One entry is taken under the monitor and resolving is set; each completion callback
        // clears the flag and calls this again, so the queue drains one resolve at a time.
        final NsdServiceInfo info;
        synchronized (LanBridge.this) {
            if (resolving || discListener == null || nsd == null) return;
            info = resolveQueue.poll();
            if (info == null) return;
            resolving = true;
        }
        try {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo si, int code) {
                    boolean retry;
                    synchronized (LanBridge.this) {
                        resolving = false;
                        // Bekleyen çözümleme var / çok erken.
                        // Kaybetme — biraz sonra yeniden dene.
                        retry = code == NsdManager.FAILURE_ALREADY_ACTIVE && discListener != null;
                        if (retry) resolveQueue.add(si);
                    }
                    if (retry) main.postDelayed(new Runnable() {
                        @Override public void run() { pumpResolve(); }
                    }, 500);
                    else pumpResolve();
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    synchronized (LanBridge.this) { resolving = false; }
                    InetAddress addr = info.getHost();
                    // Only IPv4 hosts are reported; a resolve that yields another address type is
                    // dropped without an event.
                    String ip = (addr instanceof Inet4Address) ? addr.getHostAddress() : null;
                    String full = info.getServiceName();
                    boolean ok = false;
                    synchronized (LanBridge.this) {
                        // Çözümleme sürerken keşif durmuş olabilir:
                        // durmuşsak yayma.
                        if (ip != null && discListener != null
                                && !full.equals(ownServiceName)) {
                            ok = true;
                            known.add(full);
                        }
                    }
                    if (ok) {
                        // Strips the prefix for display while the full name stays the id that
                        // "lost" events use.
                        String shortName = full.startsWith(PREFIX)
                                ? full.substring(PREFIX.length()) : full;
                        push(ev("found")
                                .put("name", shortName)
                                .put("ip", ip)
                                .put("port", info.getPort())
                                .put("id", full));
                    }
                    pumpResolve();
                }
            });
        } catch (Throwable e) {
            // The rest of the queue waits until the next onServiceFound calls pumpResolve.
            synchronized (LanBridge.this) { resolving = false; }
        }
    }

    /**
     * Must be called after any change to relay or discListener: the lock is held while either is
     * set and released when both are null.
     */
    private void updateLock() {
        if (relay != null || discListener != null) acquireLock();
        else if (mcLock != null && mcLock.isHeld()) {
            try { mcLock.release(); } catch (Throwable ignored) { }
        }
    }

    private void acquireLock() {
        try {
            if (mcLock == null) {
                WifiManager wm = (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return;
                mcLock = wm.createMulticastLock("crazypaw-nsd");
                // Not reference counted, so repeated acquire calls do not stack and a single
                // release frees the lock.
                mcLock.setReferenceCounted(false);
            }
            if (!mcLock.isHeld()) mcLock.acquire();
        } catch (Throwable ignored) { }
    }

    private WifiManager.MulticastLock mcLock;

    static String sanitize(String s) {
        StringBuilder b = new StringBuilder();
        // The 30-character limit counts kept characters only, and the trim afterwards may shorten
        // the result further.
        for (int i = 0; i < s.length() && b.length() < 30; i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') b.append(c);
        }
        String r = b.toString().trim();
        // A name with no allowed characters, such as "!!!", becomes "Oyuncu".
        return r.isEmpty() ? "Oyuncu" : r;
    }

    /**
     * Gerçek Wi-Fi / hotspot adaptörünün LAN IPv4'ü.
     * Cihaz aynı anda mobil veri + Wi-Fi + hotspot + (VPN) taşıyabilir; yanıltıcı
     * (sanal/VPN/mobil) arayüzleri atlayıp gerçek ağı döneriz.
     */
    static String findLocalIp() {
        String best = null;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces == null) return null;
            // Starts above every possible score so any usable address wins; lower is better.
            int bestScore = 99;
            for (NetworkInterface ni : Collections.list(ifaces)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName().toLowerCase();
                // Mobil veri / VPN / sanal tünel arayüzlerini atla (Android).
                if (name.startsWith("rmnet") || name.startsWith("ccmni")
                        || name.startsWith("pdp") || name.startsWith("ppp")
                        || name.startsWith("tun") || name.startsWith("dummy")
                        || name.startsWith("v4-") || name.startsWith("clat")) continue;
                int score = name.startsWith("wlan") ? 0
                        : (name.startsWith("ap") || name.startsWith("swlan")) ? 1 : 2;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        // Only private-range IPv4 counts, and the strict comparison keeps the
                        // first address found at a given score.
                        if (score < bestScore) { bestScore = score; best = a.getHostAddress(); }
                    }
                }
            }
        } catch (Throwable ignored) { }
        // Null when no interface qualifies or enumeration throws.
        return best;
    }

    private static String err(String msg) {
        try {
            return new JSONObject().put("ok", false).put("error", msg).toString();
        } catch (JSONException e) {
            // Fixed fallback text, so callers always get JSON even if building it fails.
            return "{\"ok\":false,\"error\":\"error\"}";
        }
    }

    private static Ev ev(String name) {
        return new Ev().put("ev", name);
    }

    /** WebView'a olay gönderir: window.CPNet._onNative(obj). */
    private void push(final Ev e) {
        // The "window.CPNet &&" guard makes the call do nothing when the page has not defined
        // CPNet; U+2028 and U+2029 are escaped because older JavaScript treats them as line breaks
        // inside string literals.
        final String js = "window.CPNet && CPNet._onNative("
                + e.json.toString()
                        .replace("\u2028", "\\u2028")
                        .replace("\u2029", "\\u2029")
                + ")";
        main.post(new Runnable() {
            @Override public void run() {
                // The result callback is null, so any value returned by the page is ignored.
                try { webView.evaluateJavascript(js, null); } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * Swallows JSONException so chained puts never throw; a value that cannot be stored is just
     * left out of the event.
     */
    private static final class Ev {
        final JSONObject json = new JSONObject();
        Ev put(String k, Object v) {
            try { json.put(k, v); } catch (JSONException ignored) { }
            return this;
        }
    }
}
