/*
 * Stand-in for the Flutter embedding's listener for activity results.
 */
package unnamed;

import android.content.Intent;

public interface ActivityResultHandler {
    boolean onActivityResult(int requestCode, int resultCode, Intent intent);
}
