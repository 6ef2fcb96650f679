/*
 * Robolectric shadow for AudioTrack whose getPlaybackRate always reports 44100, so the tests can
 * measure click spacing in samples at that rate.
 */
package org.lantenia.ticktock;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's AudioTrack plays at rate 0; a device's plays at the rate it was made with. */
@Implements(AudioTrack.class)
public class ShadowPlaybackRate extends ShadowAudioTrack {
    @Implementation
    protected int getPlaybackRate() {
	return(44100);
    }
}
