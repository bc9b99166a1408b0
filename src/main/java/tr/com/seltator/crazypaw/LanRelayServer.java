/*
 * Runs a WebSocket room on a system-chosen port and passes text between clients that joined with
 * the right code. start() blocks on a one-shot latch until the library's server thread reports
 * either listening or a server-level error, and rethrows that error. Clients with a wrong code are
 * closed in onOpen, and the relay loop later skips them.
 */
package tr.com.seltator.crazypaw;

import android.net.Uri;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Host rolünün odası: tüm arayüzlerde dinleyen bir WebSocket relay'i.
 *
 * İstemci ws://ip:port/?code=KOD ile katılır; kodu tutmayan bağlantı 1008 ile kapatılır.
 * Katılan bir istemcinin her metin mesajı, gönderen hariç diğer katılanlara aynen iletilir.
 */
class LanRelayServer {

    private final String code;
    /**
     * Opened by onStart or by a server-level onError, whichever comes first, so start() returns in
     * both cases.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    /**
     * Port 0 on the wildcard address lets the system pick a free port and listen on every
     * interface.
     */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress(0)) {
        @Override public void onStart() { started.countDown(); }
        @Override public void onError(WebSocket conn, Exception e) {
            // With no connection the server itself failed, for example it could not bind.
            if (conn == null) {
                failure = e;
                started.countDown();
            }
        }
        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // For a handshake to /?code=1234 this yields 1234. With no code parameter it is null,
            // which never equals code, so code itself must not be null.
            String given = Uri.parse(handshake.getResourceDescriptor()).getQueryParameter("code");
            if (!code.equals(given)) conn.close(CloseFrame.POLICY_VALIDATION);
        }
        @Override public void onMessage(WebSocket conn, String message) {
            if (!conn.isOpen()) return; // reddedilen bağlantı
            for (WebSocket other : getConnections()) {
                // Skipping peers that are not open keeps clients closed for a wrong code from
                // receiving anything.
                if (other != conn && other.isOpen()) other.send(message);
            }
        }
        @Override public void onClose(WebSocket conn, int status, String reason, boolean remote) { }
    };

    LanRelayServer(String code) {
        this.code = code;
    }

    /** Dinlemeye başlayınca sistemin seçtiği portu döner; dinleyemezse fırlatır. */
    int start() throws Exception {
        server.start();
        started.await();
        if (failure != null) throw failure;
        // Because port 0 was requested, this reports the port that was actually bound.
        return server.getPort();
    }

    /** Tüm bağlantıları ve dinlenen portu kapatır. */
    void stop() {
        try {
            server.stop();
        } catch (InterruptedException e) {
            // Restores the interrupt status so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
