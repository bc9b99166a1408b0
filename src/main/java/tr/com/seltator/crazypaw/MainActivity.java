/*
 * Hosts the page in a JavaScript-enabled WebView and forwards pause and destroy to the LanBridge
 * the page talks to.
 */
package tr.com.seltator.crazypaw;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Uygulamanın girişi: sayfayı bir WebView'da açar ve LanBridge'i ona bağlar. */
public class MainActivity extends Activity {

    private LanBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new LanBridge(this, webView);
        // Registered before loadUrl so that the first page load can already call it as LanBridge.
        webView.addJavascriptInterface(bridge, "LanBridge");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bridge.onPause();
    }

    @Override
    protected void onDestroy() {
        bridge.shutdown();
        super.onDestroy();
    }
}
