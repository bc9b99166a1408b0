/*
 * Drives LanBridge through the activity's real WebView under Robolectric and checks what the page
 * sees through the last evaluated script. Network interfaces are swapped by static mocks that hold
 * only on the current thread. NSD traffic is injected by calling the listeners that the shadow
 * NsdManager recorded. A real java.net.http WebSocket client talks to the relay over loopback.
 * Each test gets a fresh activity in launch(), and close() calls shutdown() so that no relay port
 * or multicast lock outlives the test.
 */
package tr.com.seltator.crazypaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.VibratorManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanBridgeTest {

    /**
     * Read by reflection so that tests build the same service names as the bridge without
     * hard-coding the prefix.
     */
    static final String PREFIX = ReflectionHelpers.getStaticField(LanBridge.class, "PREFIX");

    private WebView web;
    private LanBridge bridge;
    /**
     * Records the listeners the bridge hands to NsdManager, so tests can call those listeners
     * directly.
     */
    private final ShadowNsdManager nsd = Shadow.extract(
            RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));

    @Before
    public void launch() {
        web = webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The same bridge object the activity registered, so the events it pushes land in this web
        // view.
        bridge = (LanBridge) shadowOf(web).getJavascriptInterface("LanBridge");
    }

    @After
    public void close() {
        // Also runs after a test has already called shutdown(), so shutdown must tolerate a second
        // call.
        bridge.shutdown();
    }

    // ---- shared with MainActivityTest ----

    static WebView webViewOf(Activity activity) {
        // MainActivity sets the WebView as its content view, so it is the only child of the
        // content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static NetworkInterface iface(String name, boolean up, String ip) throws Exception {
        NetworkInterface ni = mock(NetworkInterface.class);
        InetAddress address = InetAddress.getByName(ip);
        when(ni.getName()).thenReturn(name);
        when(ni.isUp()).thenReturn(up);
        // thenAnswer builds a fresh enumeration on every call, because an Enumeration is used up
        // after one pass.
        when(ni.getInetAddresses()).thenAnswer(i -> Collections.enumeration(List.of(address)));
        return ni;
    }

    /** The device's interfaces, for the calling thread only, until closed. */
    static MockedStatic<NetworkInterface> interfaces(NetworkInterface... list) {
        // mockStatic affects only the thread that created it, so bridge code that lists interfaces
        // must run on the test thread while this is open.
        MockedStatic<NetworkInterface> mocked = mockStatic(NetworkInterface.class);
        mocked.when(NetworkInterface::getNetworkInterfaces)
                .thenAnswer(i -> Collections.enumeration(List.of(list)));
        return mocked;
    }

    static JSONObject hostOnWifi(LanBridge bridge, String name) throws Exception {
        try (MockedStatic<NetworkInterface> m = interfaces(iface("wlan0", true, "192.168.1.7"))) {
            // The try closes the static mock as soon as hostStart returns, but the relay and
            // announcement it created stay up.
            return new JSONObject(bridge.hostStart(name));
        }
    }

    /** The script last evaluated in the page, once the main looper has run what was posted. */
    static String lastJs(WebView web) {
        // Evaluation is posted to the main looper, so the looper must be drained before the script
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    static JSONObject lastEvent(WebView web) throws JSONException {
        String js = lastJs(web);
        // Takes the text between the first '(' and the last ')'; for example x({"ev":"lost"})
        // gives {"ev":"lost"}. This assumes the script is a single call with one JSON argument.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    // ---- helpers of this class ----

    private boolean lockHeld() {
        // Reads the private mcLock field. Null means no lock was ever taken, which counts as not
        // held.
        WifiManager.MulticastLock lock = ReflectionHelpers.getField(bridge, "mcLock");
        return lock != null && lock.isHeld();
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(LanBridge.SERVICE_TYPE);
        return info;
    }

    private NsdManager.DiscoveryListener discovery() {
        // Assumes discoverStart() registered one listener and uses the first one.
        return nsd.getDiscoveryListeners(LanBridge.SERVICE_TYPE).get(0);
    }

    private List<NsdManager.ResolveListener> resolvers(String name) {
        List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(service(name));
        // The shadow returns null when nothing has tried to resolve that service; this maps it to
        // an empty list so that size checks still work.
        return listeners == null ? List.of() : listeners;
    }

    private static NsdServiceInfo resolved(String name, String ip, int port) throws Exception {
        NsdServiceInfo info = service(name);
        info.setHost(InetAddress.getByName(ip));
        info.setPort(port);
        return info;
    }

    /**
     * Blocking test client: the constructor waits for the handshake, text frames are queued, and
     * the close status is captured.
     */
    static final class Client implements WebSocket.Listener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        final WebSocket ws;

        Client(String url) {
            ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(url), this).join();
        }

        @Override public CompletionStage<?> onText(WebSocket w, CharSequence text, boolean last) {
            messages.add(text.toString());
            // Requests the next frame; without this call the JDK client delivers no further
            // messages.
            w.request(1);
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket w, int status, String reason) {
            closed.complete(status);
            return null;
        }
    }

    // ---- host ----

    @Test
    public void hostAnnouncesRoomAndRelaysBetweenJoinedClientsUntilStopped() throws Exception {
        JSONObject r = hostOnWifi(bridge, "Ali's Phone!");
        assertTrue(r.getBoolean("ok"));
        assertEquals("192.168.1.7", r.getString("ip"));
        assertTrue(r.getString("code").matches("\\d{4}"));
        int port = r.getInt("port");
        // The announced name is PREFIX plus the host name with the apostrophe and exclamation mark
        // removed.
        NsdServiceInfo announced = service(PREFIX + "Alis Phone");
        assertNotNull(nsd.getRegistrationListener(announced));
        assertTrue(lockHeld());

        // Loopback reaches the relay because it listens on every interface, not only on the
        // reported Wi-Fi address.
        String room = "ws://127.0.0.1:" + port + "/?code=";
        Client wrong = new Client(room + "x");
        Client a = new Client(room + r.getString("code"));
        Client b = new Client(room + r.getString("code"));
        a.ws.sendText("hi", true).join();
        assertEquals("hi", b.messages.poll(5, TimeUnit.SECONDS));
        b.ws.sendText("yo", true).join();
        assertEquals("yo", a.messages.poll(5, TimeUnit.SECONDS)); // not its own "hi" first
        // 1008 is the policy-validation close that the relay sends for a wrong code.
        assertEquals(1008, (int) wrong.closed.get(5, TimeUnit.SECONDS));
        assertTrue(wrong.messages.isEmpty());

        bridge.hostStop();
        // The refused connect shows that hostStop closed the listening socket, not only the
        // clients.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        assertNull(nsd.getRegistrationListener(announced));
        // With no room and no discovery left, the multicast lock is released.
        assertFalse(lockHeld());
    }

    @Test
    public void hostStartFailsWithoutWifiOrRelayAndAfterShutdown() throws Exception {
        // An empty interface list means there is no Wi-Fi address, so hosting fails and returns an
        // error field.
        try (MockedStatic<NetworkInterface> m = interfaces()) {
            JSONObject r = new JSONObject(bridge.hostStart("Ali"));
            assertFalse(r.getBoolean("ok"));
            assertTrue(r.has("error"));
        }
        // A working room is opened first, so the test can see the failing start below tear it
        // down.
        hostOnWifi(bridge, "Ali");
        try (MockedConstruction<LanRelayServer> relay = mockConstruction(LanRelayServer.class,
                (server, context) -> when(server.start()).thenThrow(new IOException("in use")))) {
            assertFalse(hostOnWifi(bridge, "Ali").getBoolean("ok"));
        }
        assertFalse(lockHeld()); // the old room is gone and nothing else needs the lock
        bridge.shutdown();
        // After shutdown the bridge refuses new rooms with the error "destroyed" instead of
        // starting one.
        assertEquals("destroyed", hostOnWifi(bridge, "Ali").getString("error"));
    }

    // ---- discovery ----

    @Test
    public void discoveryResolvesRoomsOneAtATimeAndReportsFoundAndLost() throws Exception {
        bridge.discoverStart();
        assertTrue(lockHeld());
        NsdManager.DiscoveryListener found = discovery();
        // Services without PREFIX are ignored and never resolved.
        found.onServiceFound(service("Other"));
        found.onServiceFound(service(PREFIX + "Veli"));
        found.onServiceFound(service(PREFIX + "Can"));
        assertTrue(resolvers("Other").isEmpty());
        assertTrue(resolvers(PREFIX + "Can").isEmpty()); // waits for Veli

        // Resolving the first room frees the single resolve slot, so the queued room can start
        // next.
        resolvers(PREFIX + "Veli").get(0).onServiceResolved(resolved(PREFIX + "Veli", "192.168.1.9", 4444));
        JSONObject e = lastEvent(web);
        assertEquals("found", e.getString("ev"));
        assertEquals("Veli", e.getString("name"));
        assertEquals("192.168.1.9", e.getString("ip"));
        assertEquals(4444, e.getInt("port"));
        // The id is the full service name, while name drops PREFIX.
        assertEquals(PREFIX + "Veli", e.getString("id"));

        String before = lastJs(web);
        resolvers(PREFIX + "Can").get(0).onServiceResolved(resolved(PREFIX + "Can", "fe80::1", 4444));
        found.onServiceLost(service(PREFIX + "Can"));
        assertEquals(before, lastJs(web)); // IPv6 gives no event, so no "lost" either

        found.onServiceLost(service(PREFIX + "Veli"));
        assertEquals("lost", lastEvent(web).getString("ev"));

        found.onServiceFound(service(PREFIX + "Veli"));
        // A room that is found again after being lost is resolved anew, so a second resolver
        // appears.
        resolvers(PREFIX + "Veli").get(1).onServiceResolved(resolved(PREFIX + "Veli", "192.168.1.9", 4444));
        bridge.discoverStop();
        before = lastJs(web);
        // After discoverStop, late callbacks from the old listener push nothing and start no
        // resolves.
        found.onServiceLost(service(PREFIX + "Veli"));
        found.onServiceFound(service(PREFIX + "Zed"));
        assertEquals(before, lastJs(web));
        assertTrue(resolvers(PREFIX + "Zed").isEmpty());
        // The lock is dropped once discovery stops and no room is hosted.
        assertFalse(lockHeld());
    }

    @Test
    public void resolveFailureAlreadyActiveIsRetriedLaterAndOthersMoveOn() throws Exception {
        bridge.discoverStart();
        discovery().onServiceFound(service(PREFIX + "Veli"));
        discovery().onServiceFound(service(PREFIX + "Can"));
        // FAILURE_ALREADY_ACTIVE puts this room back for a retry and moves on to the next room
        // only after a delay.
        resolvers(PREFIX + "Veli").get(0).onResolveFailed(service(PREFIX + "Veli"), NsdManager.FAILURE_ALREADY_ACTIVE);
        // The delay is 500 ms: after 499 ms nothing new has started, and one more millisecond
        // starts the next resolve.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(resolvers(PREFIX + "Can").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, resolvers(PREFIX + "Can").size());

        resolvers(PREFIX + "Can").get(0).onResolveFailed(service(PREFIX + "Can"), NsdManager.FAILURE_INTERNAL_ERROR);
        // Any other failure ends that room's attempts, and the next resolve starts without the
        // clock being advanced.
        assertEquals(2, resolvers(PREFIX + "Veli").size()); // Veli again, Can dropped
        assertEquals(1, resolvers(PREFIX + "Can").size());
    }

    @Test
    public void ownRoomIsSkippedAndFailuresPushErrors() throws Exception {
        hostOnWifi(bridge, "Ali");
        bridge.discoverStart();
        discovery().onServiceFound(service(PREFIX + "Ali"));
        // The bridge's own announced room is recognised and never resolved.
        assertTrue(resolvers(PREFIX + "Ali").isEmpty());

        NsdServiceInfo announced = service(PREFIX + "Ali");
        // A registration failure reaches the page as an error event whose where field is register.
        nsd.getRegistrationListener(announced).onRegistrationFailed(announced, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals("register", lastEvent(web).getString("where"));

        // A failed discovery start is reported the same way, with where set to discover.
        discovery().onStartDiscoveryFailed(LanBridge.SERVICE_TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        JSONObject e = lastEvent(web);
        assertEquals("error", e.getString("ev"));
        assertEquals("discover", e.getString("where"));
    }

    // ---- device ----

    @Test
    public void vibrateClampsCutsAndIgnoresEmptyInput() {
        ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(VibratorManager.class).getDefaultVibrator());
        // Each entry is clamped to 0..2000 ms and any non-number becomes 0, giving 0, 2000, 0, 0.
        bridge.vibrate("[0, 5000, -3, \"x\"]");
        assertArrayEquals(new long[] {0, 2000, 0, 0}, vibrator.getPattern());
        // Patterns longer than 20 entries are cut to 20.
        bridge.vibrate("[1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1]");
        assertEquals(20, vibrator.getPattern().length);
        // A bare number becomes a one-pulse pattern with no delay, truncated to whole
        // milliseconds.
        bridge.vibrate("150.7");
        // Zero, empty and null input leave the previous pattern untouched, which shows that no new
        // vibration started.
        for (String nothing : new String[] {"0", "", null}) {
            bridge.vibrate(nothing);
            assertArrayEquals(new long[] {0, 150}, vibrator.getPattern());
        }
    }

    @Test
    public void wifiIpPrefersWlanThenHotspotAndSkipsOtherAddresses() throws Exception {
        NetworkInterface eth = iface("eth0", true, "10.0.0.3");
        NetworkInterface ap = iface("ap0", true, "192.168.43.1");
        // wlan0 wins even when eth0 and the hotspot interface ap0 come before it in the list.
        try (MockedStatic<NetworkInterface> m = interfaces(eth, ap, iface("wlan0", true, "192.168.1.7"))) {
            assertEquals("192.168.1.7", bridge.wifiIp());
        }
        // Without wlan0 the hotspot address is used rather than the eth0 one.
        try (MockedStatic<NetworkInterface> m = interfaces(eth, ap)) {
            assertEquals("192.168.43.1", bridge.wifiIp());
        }
        // A cellular interface, a down wlan0 and a public eth0 address are all skipped, leaving an
        // empty string rather than null.
        try (MockedStatic<NetworkInterface> m = interfaces(iface("rmnet0", true, "10.1.1.1"),
                iface("wlan0", false, "192.168.1.7"), iface("eth0", true, "8.8.8.8"))) {
            assertEquals("", bridge.wifiIp());
        }
    }

    @Test
    public void deviceNameFallsBackToDeviceWhenModelIsBlank() {
        // A model made only of whitespace counts as blank.
        ShadowBuild.setModel(" ");
        ShadowBuild.setDevice("veli_dev");
        assertEquals("veli_dev", bridge.deviceName());
    }
}
