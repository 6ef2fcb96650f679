/*
 * Runs a metronome screen. Tempo and measure settings are loaded from private preferences on
 * resume, then clamped and shown, and they are saved on pause. While resumed, the screen holds a
 * screen-dim wake lock. Once the surface has a size, it runs a Ticker thread that draws into the
 * SurfaceView. Each button handler changes one field and calls update_settings, which clamps the
 * value and pushes it to the running ticker and the widgets. The ticker is rebuilt on each start
 * and dropped on pause or when the surface is destroyed.
 */
package org.lantenia.ticktock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class TickTock extends Activity
    implements SurfaceHolder.Callback {

    private SurfaceView w_ticker;

    /**
     * These are the settings as the user edits them; update_settings clamps them before they are
     * used.
     */
    private int bpm = 0;
    private int permeas = 0;
    private boolean second_enable = false;
    private int second = 0;

    private TextView w_bpm = null;
    private TextView w_permeas = null;
    private CheckBox w_second_enable = null;
    private TextView w_second = null;

    private PowerManager.WakeLock wakelock = null;

    private Ticker ticker = null;
    /**
     * Set by surfaceChanged; holder stays null until the surface has reported a size, which gates
     * starting the ticker.
     */
    private SurfaceHolder holder = null;
    private int width = 0;
    private int height = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);

	w_bpm = findViewById(R.id.bpm);
	w_permeas = findViewById(R.id.permeas);
	w_second_enable = findViewById(R.id.second_enable);
	w_second = findViewById(R.id.second);
	w_ticker = findViewById(R.id.ticker);

	w_ticker.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
	load_settings();
	update_settings();

	obtain_wakelock();

	// On first launch no size is known yet here, so the ticker is started from surfaceChanged
	// instead.
	if (holder != null) {
	    start_ticker();
	}

	super.onResume();
    }

    @Override
    public void onPause() {
	release_wakelock();

	stop_ticker();

	save_settings();

	super.onPause();
    }

    private void load_settings() {
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);

	bpm = prefs.getInt("bpm", 60);
	permeas = prefs.getInt("permeas", 4);
	second_enable = prefs.getBoolean("second_enable", false);
	second = prefs.getInt("second", 6);
    }

    private void save_settings() {
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	SharedPreferences.Editor editor = prefs.edit();

	editor.putInt("bpm", bpm);
	editor.putInt("permeas", permeas);
	editor.putBoolean("second_enable", second_enable);
	editor.putInt("second", second);

	editor.commit();
    }

    private void update_settings() {
	// Clamps after each button step: bpm 230 plus 25 gives 255, cut to 240; bpm 10 minus 25 gives
	// -15, raised to 5.
	if (bpm < 5)	    bpm = 5;
	if (bpm > 240)	    bpm = 240;

	if (permeas < 1)    permeas = 1;
	if (permeas > 32)   permeas = 32;

	if (second < 1)	    second = 1;
	if (second > 32)    second = 32;

	if (ticker != null) {
	    // A disabled second count is sent as 0, which Ticker turns into a zero second-beat
	    // interval.
	    ticker.setParams
		(bpm, permeas, second_enable ? second : 0);
	}

	w_bpm.setText(Integer.toString(bpm));
	w_permeas.setText(Integer.toString(permeas));
	w_second_enable.setChecked(second_enable);
	w_second.setText(Integer.toString(second));
    }

    public void plus5bpm(View v) {
	bpm += 5;
	update_settings();
    }
    public void plus25bpm(View v) {
	bpm += 25;
	update_settings();
    }
    public void minus5bpm(View v) {
	bpm -= 5;
	update_settings();
    }
    public void minus25bpm(View v) {
	bpm -= 25;
	update_settings();
    }

    public void plus1permeas(View v) {
	permeas += 1;
	update_settings();
    }
    public void minus1permeas(View v) {
	permeas -= 1;
	update_settings();
    }

    public void second_toggle(View v) {
	second_enable = w_second_enable.isChecked();
	update_settings();
    }

    public void plus1second(View v) {
	second += 1;
	update_settings();
    }
    public void minus1second(View v) {
	second -= 1;
	update_settings();
    }

    private void obtain_wakelock() {
	// Releasing first keeps repeated resumes from holding more than one lock.
	release_wakelock();

	wakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
	    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TickTock");
	wakelock.acquire();
    }

    private void release_wakelock() {
	if (wakelock != null) {
	    wakelock.release();
	    wakelock = null;
	}
    }

    private void start_ticker() {
	// Only one ticker thread is referenced; stop_ticker interrupts the old one without waiting for
	// it to end.
	stop_ticker();

	ticker = new Ticker();

	ticker.setSurface(holder, width, height);
	ticker.setParams
	    (bpm, permeas, second_enable ? second : 0);

	ticker.start();
    }

    private void stop_ticker() {
	if (ticker == null)
	    return;

	ticker.interrupt();

	ticker = null;
    }

    public void surfaceCreated (SurfaceHolder h) {
	// holder is null after surfaceDestroyed, so a recreated surface waits for surfaceChanged to
	// supply its size.
	if (holder != null)
	    start_ticker();
    }

    public void surfaceChanged (SurfaceHolder h, int format, int width_, int height_) {
	holder = h;
	width = width_;
	height = height_;

	if (ticker != null) {
	    ticker.setSurface(h, width, height);
	} else {
	    start_ticker();
	}
    }

    public void surfaceDestroyed (SurfaceHolder h) {
	holder = null;

	if (ticker != null) {
	    // Clearing the surface first makes do_draw return 0 rather than use a destroyed surface.
	    ticker.setSurface(null, 0, 0);
	    stop_ticker();
	}
    }
}
