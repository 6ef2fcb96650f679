/*
 * Runs a metronome on its own thread. run opens a 16-bit mono streaming AudioTrack, hands control
 * to the native runner, and releases the track when runner returns or throws. The UI thread sets
 * tempo and surface through volatile fields and raises params_changed or surface_changed. do_draw
 * posts a rendered bitmap to the current surface. setParams may be called before start; counts are
 * then computed with sampfreq 1 and recomputed once sound_start reads the real rate.
 */
package org.lantenia.ticktock;

import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.SurfaceHolder;

public class Ticker extends Thread {

    private volatile int bpm = 0;
    private volatile int permeas = 0;
    private volatile int second = 0;

    private volatile int samps_permeas = 0;
    private volatile int samps_perbeat1 = 0;
    private volatile int samps_perbeat2 = 0;
    private volatile boolean params_changed = false;

    private volatile int width = 0;
    private volatile int height = 0;
    private volatile boolean surface_changed = false;

    private volatile SurfaceHolder holder = null;

    private AudioTrack player = null;
    private int bufsz = 0;
    private int sampfreq = 1;

    static {
	System.loadLibrary("ticker-jni");
    }

    public void setParams(int _bpm, int _permeas, int _second) {
	bpm = _bpm;
	permeas = _permeas;
	second = _second;

	recomputeParams();
    }

    /**
     * Synchronized because it is called from both the UI thread and this thread. For example,
     * 44100 Hz at 60 bpm with permeas 4 and second 6 gives 44100 samples per beat, 176400 per
     * measure and 29400 per second beat; integer division truncates.
     */
    private synchronized void recomputeParams() {
	samps_perbeat1 = sampfreq * 60 / bpm;
	samps_permeas = samps_perbeat1 * permeas;

	if (second != 0) {
	    samps_perbeat2 = samps_permeas / second;
	} else {
	    samps_perbeat2 = 0;
	}

	params_changed = true;
    }

    public void setSurface(SurfaceHolder holder_, int width_, int height_) {
	holder = holder_;

	width = width_;
	height = height_;
	
	surface_changed = true;
    }

    /* Called from native code; returns 1 if the bitmap was drawn. */
    private int do_draw(int[] bitmap, int w, int h) {
	Canvas c = null;
	// Read once: the UI thread clears it when the surface goes.
	SurfaceHolder sh = holder;

	if (sh == null)
	    return(0);

	try {
	    c = sh.lockCanvas();
	    // A frame rendered for an old size, or with no canvas, is dropped and 0 is returned. The
	    // finally block still unlocks a locked canvas.
	    if (c == null || w != width || h != height)
		return(0);

	    c.drawBitmap(bitmap, 0, w, 0, 0, w, h, false, null);
	} finally {
	    if (c != null)
		sh.unlockCanvasAndPost(c);
	}

	return(1);
    }

    private native void runner();

    public boolean sound_start() {
	if (player != null)
	    sound_stop();

	bufsz = AudioTrack.getMinBufferSize
	    (44100,
	     AudioFormat.CHANNEL_OUT_MONO,
	     AudioFormat.ENCODING_PCM_16BIT);

	player = new AudioTrack
	    (AudioManager.STREAM_MUSIC,
	     44100,
	     AudioFormat.CHANNEL_OUT_MONO,
	     AudioFormat.ENCODING_PCM_16BIT,
	     bufsz,
	     AudioTrack.MODE_STREAM);

	// A track that did not come out 16-bit mono is released, and start fails.
	if (player.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT ||
	    player.getChannelCount() != 1) {

	    sound_stop();
	    return(false);
	}

	// The actual playback rate may differ from the requested 44100, so the counts are based on it.
	sampfreq = player.getPlaybackRate();

	recomputeParams();

	try {
	    player.play();
	} catch (IllegalStateException e) {
	    sound_stop();
	    return(false);
	}

	return(true);
    }

    private void sound_stop() {
	if (player != null) {
	    // Stop errors are ignored so the track is always released and the reference cleared.
	    try {
		player.stop();
	    } catch (IllegalStateException e) {
	    }
	    player.release();

	    player = null;
	}
    }

    @Override
    public void run() {
	try {
	    // If audio cannot start, runner is skipped; the finally block still releases any track.
	    if (!sound_start()) {
		return;
	    }

	    runner();
	} finally {
	    sound_stop();
	}
    }
}
