/*
 * Launches MainActivity the way the launcher would and checks the whole path: the launch intent,
 * the page URL and JavaScript setting, the registered bridge, and that pause and destroy reach the
 * bridge. It reuses LanBridgeTest's helpers to find the WebView, read pushed events and host a
 * room.
 */
package tr.com.seltator.crazypaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsPageWithBridgeAndHandsOnPauseAndDestroy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView web = LanBridgeTest.webViewOf(activity.get());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Opening the asset throws if index.html is not packaged, so this proves the loaded URL
        // points at a real file.
        activity.get().getAssets().open("index.html").close();

        LanBridge bridge = (LanBridge) shadowOf(web).getJavascriptInterface("LanBridge");
        bridge.discoverStart();
        // Pausing the activity stops discovery, and the page hears this as a discovery-stopped
        // event.
        activity.pause();
        assertEquals("discovery-stopped", LanBridgeTest.lastEvent(web).getString("ev"));

        int port = LanBridgeTest.hostOnWifi(bridge, "Ali").getInt("port");
        // Destroying the activity must also close a room that is still hosting; the refused
        // connect proves the port is gone.
        activity.stop().destroy();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }
}
