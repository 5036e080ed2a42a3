package unnamed;

import android.media.AudioManager;

// The alarm keeps playing through focus changes, so they need no handling.
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
