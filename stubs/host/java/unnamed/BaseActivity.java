/*
 * Stand-in for the Flutter activity that hosts the app: an Activity that owns the engine's
 * Messenger, on which the Dart UI invokes the app's method channel.
 */
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
    public final Messenger messenger = new Messenger();
}
