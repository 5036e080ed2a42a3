/*
 * Stand-in for the device's web engine: a WebView whose loadDataWithBaseURL finishes the page at
 * once, telling its WebViewClient as a loaded page would.
 */
package unnamed;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPrintWebView extends ShadowWebView {
    @RealObject
    WebView view;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        if (getWebViewClient() != null) {
            getWebViewClient().onPageFinished(view, baseUrl == null ? "about:blank" : baseUrl);
        }
    }
}
