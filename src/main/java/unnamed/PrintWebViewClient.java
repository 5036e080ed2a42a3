/*
 * Once the WebView finishes loading, prints its content as one job through the activity's
 * PrintManager, using the WebView's own print adapter and default attributes.
 */
package unnamed;

import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.renratro.app.MainActivity;

// Hands the loaded page to the system print service.
public final class PrintWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public PrintWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // One name serves as both the job name and the adapter's document name.
        String jobName = "RENRATRO";
        activity.getSystemService(PrintManager.class).print(
            jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
    }
}
