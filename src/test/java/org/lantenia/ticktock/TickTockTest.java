/*
 * Robolectric tests for the TickTock activity: its buttons, saved settings, wake lock, and the
 * Ticker thread's sound and picture. Audio reaches the test through a ShadowAudioTrack listener
 * that fills written, and clicks turns those bytes into click starts. Drawing reaches it through a
 * proxy SurfaceHolder whose lockCanvas hands out a Canvas that records four pixels per frame.
 * start must run before any test that waits on sound or frames, and close interrupts and joins the
 * Ticker so no thread outlives its test.
 */
package org.lantenia.ticktock;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TickTockTest {

    private ActivityController<TickTock> controller;
    private TickTock activity;

    // What the Ticker writes, up to what a test waits for, and the middles of the four bands it
    // draws on a surface 40 wide.
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Volatile because the audio listener reads it on the thread that writes audio, while clicks
     * sets it on the test thread.
     */
    private volatile int wanted = 0;
    /**
     * A Vector because frames are added on the drawing thread while the test thread reads them.
     */
    private final Vector<int[]> frames = new Vector<>();
    private final Canvas canvas = new Canvas() {
	@Override
	public void drawBitmap(int[] c, int offset, int stride, int x, int y, int w, int h,
			       boolean alpha, Paint paint) {
	    // The cap stops memory growing while the Ticker keeps drawing.
	    if (frames.size() < 2000)
		frames.add(new int[] { c[5], c[15], c[25], c[35] });
	}
    };
    /**
     * Setting this to null makes lockCanvas return no canvas.
     */
    private volatile Canvas locked = canvas;
    private volatile boolean lose = false;
    /**
     * Every call on the holder first destroys the surface when lose is set, so losing the surface
     * takes effect during the Ticker's next use of it.
     */
    private final SurfaceHolder holder = (SurfaceHolder)Proxy.newProxyInstance
	(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class }, (p, m, a) -> {
	    if (lose)
		activity.surfaceDestroyed(null);
	    return(m.getName().equals("lockCanvas") ? locked : null);
	});

    @Before
    public void open() {
	// Registered afresh in each test, before the activity is built.
	ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
		if (written.size() < wanted)
		    written.write(data, 0, data.length);
	    });
	controller = Robolectric.buildActivity(TickTock.class).setup();
	activity = controller.get();
    }

    @After
    public void close() throws Exception {
	// Ends the Ticker as stop_ticker does, and waits for it before the next test.
	Ticker t = ticker();
	// The Ticker is null when no test surface was ever given.
	if (t != null) {
	    t.interrupt();
	    t.join();
	}
    }

    private Ticker ticker() throws Exception {
	Field f = TickTock.class.getDeclaredField("ticker");
	f.setAccessible(true);
	return((Ticker)f.get(activity));
    }

    private String screen() {
	return(((TextView)activity.findViewById(R.id.bpm)).getText() + " "
	       + ((TextView)activity.findViewById(R.id.permeas)).getText() + " "
	       + ((CheckBox)activity.findViewById(R.id.second_enable)).isChecked() + " "
	       + ((TextView)activity.findViewById(R.id.second)).getText());
    }

    /** Presses the button with this word, in the row of the view id, as a person would. */
    private void click(int id, String word, int times) {
	ArrayList<View> found = new ArrayList<>();
	((View)activity.findViewById(id).getParent())
	    .findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
	for (int i = 0; i < times; i++)
	    found.get(0).performClick();
    }

    /** Where each click in the next samples written starts, and its first sample. */
    private List<int[]> clicks(int samples) throws InterruptedException {
	// Wanted drops to zero before the reset, so the listener stops appending while the buffer is
	// cleared.
	wanted = 0;
	written.reset();
	// Two bytes per 16-bit sample, so 44100 samples wait for 88200 bytes.
	wanted = 2 * samples;
	// Gives up after about 30 seconds, and returns whatever arrived by then.
	for (int i = 0; i < 3000 && written.size() < wanted; i++)
	    Thread.sleep(10);
	// The samples are little-endian shorts, and an odd trailing byte is dropped.
	short[] s = new short[written.size() / 2];
	ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);

	List<int[]> c = new ArrayList<>();
	// A click starts at a nonzero sample right after a zero one, so a click at index 0 is not
	// counted.
	for (int i = 1; i < s.length; i++)
	    if (s[i] != 0 && s[i - 1] == 0)
		c.add(new int[] { i, s[i] });
	return(c);
    }

    /**
     * More than three clicks are needed so that at least two spacings get checked.
     */
    private void assertSpacing(int spacing, List<int[]> c) {
	assertTrue(c.size() > 3);
	// The first spacing may straddle a change made while running.
	for (int i = 2; i < c.size(); i++)
	    assertEquals(spacing, c.get(i)[0] - c.get(i - 1)[0]);
    }

    private void start() {
	// Changing the surface to 40 by 1 pixels is what starts the Ticker in these tests.
	activity.surfaceChanged(holder, PixelFormat.RGBA_8888, 40, 1);
    }

    @Test
    public void opensWithDefaults() {
	assertEquals("60 4 false 6", screen());
    }

    @Test
    public void buttonsStepAndHold() {
	// Bpm goes 60 to 70, 95, then 90. Per measure falls from 4 and holds at 1, and second falls
	// from 6 and holds at 1.
	click(R.id.bpm, "+5", 2);
	click(R.id.bpm, "+25", 1);
	click(R.id.bpm, "-5", 1);
	click(R.id.permeas, "-1", 5);
	click(R.id.second, "Second", 1);
	click(R.id.second, "-1", 10);
	assertEquals("90 1 true 1", screen());

	// From 90, four steps of 25 would pass below 5, so bpm holds at 5. Ten steps up from 5 hold at
	// 240, and the counts hold at 32.
	click(R.id.bpm, "-25", 4);
	assertEquals("5 1 true 1", screen());
	click(R.id.bpm, "+25", 10);
	click(R.id.permeas, "+1", 40);
	click(R.id.second, "+1", 40);
	click(R.id.second, "Second", 1);
	assertEquals("240 32 false 32", screen());
    }

    @Test
    public void settingsSurviveANewActivity() {
	click(R.id.bpm, "+25", 1);
	click(R.id.permeas, "+1", 2);
	click(R.id.second, "Second", 1);
	click(R.id.second, "-1", 2);
	// Tearing the activity down fully means the new one can only get 85, 6, true and 4 from saved
	// settings.
	controller.pause().stop().destroy();

	activity = Robolectric.buildActivity(TickTock.class).setup().get();
	assertEquals("85 6 true 4", screen());
    }

    @Test
    public void wakeLockHeldWhileResumed() {
	assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	controller.pause();
	assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void clicksFollowTheTempo() throws Exception {
	start();

	// 60 bpm: a beat every 44100 samples, the first of each 4 with its own sound.
	List<int[]> c = clicks(9 * 44100);
	assertSpacing(44100, c);
	assertArrayEquals(new int[] { 12000, 12000, 12000, 24000 },
			  c.subList(0, 4).stream().mapToInt(k -> k[1]).sorted().toArray());
	// The four first-sample values repeat every four clicks, so the accented click keeps its place
	// in the measure.
	for (int i = 4; i < c.size(); i++)
	    assertEquals(c.get(i - 4)[1], c.get(i)[1]);

	click(R.id.bpm, "+25", 1);
	// At 85 bpm the spacing is 44100 * 60 / 85, which is 31129 in integer arithmetic.
	assertSpacing(44100 * 60 / 85, clicks(6 * 44100));
    }

    @Test
    public void secondPulseDividesTheMeasure() throws Exception {
	start();
	click(R.id.second, "Second", 1);

	// 6 in a measure of 4 beats at 60 bpm: one every 29400 samples, alone or on a beat.
	List<int[]> c = clicks(9 * 44100);
	// Only the second pulse's clicks remain. A measure is 4 * 44100 = 176400 samples, and 176400 /
	// 6 = 29400.
	c.removeIf(k -> k[1] == 24000 || k[1] == 12000);
	assertSpacing(29400, c);

	click(R.id.second, "Second", 1);
	assertTrue(clicks(5 * 44100).stream().allMatch(k -> k[1] == 24000 || k[1] == 12000));
    }

    @Test
    public void pictureFollowsTheBeat() throws Exception {
	start();
	clicks(5 * 44100);

	// One band of four lit, the next as the beat moves on, the first beat's in its own colour.
	int[] lit = new int[4];
	int last = -1;
	// A copy, because the Ticker can still add frames while this loop runs.
	for (int[] f : new ArrayList<>(frames)) {
	    int b = 0;
	    // The lit band is the one whose colour matches neither of the next two bands. For example,
	    // {B,A,B,B} skips band 0, which matches band 2, and stops at band 1.
	    while (f[b] == f[(b + 1) % 4] || f[b] == f[(b + 2) % 4])
		b++;
	    // The lit band may only stay put or move to the next one, wrapping from 3 to 0.
	    assertTrue(last < 0 || b == last || b == (last + 1) % 4);
	    lit[b] = f[b];
	    last = b;
	}
	assertTrue(lit[0] != lit[1] && lit[1] == lit[2] && lit[2] == lit[3] && lit[0] != 0);

	// No canvas skips the frame; a surface lost while drawing ends the Ticker with no error.
	Ticker t = ticker();
	Throwable[] thrown = { null };
	// Records any exception that escapes the Ticker, instead of letting it go unseen.
	t.setUncaughtExceptionHandler((th, e) -> thrown[0] = e);
	locked = null;
	// A second of sound shows the Ticker kept running through frames that had no canvas.
	clicks(44100);
	assertTrue(t.isAlive());
	locked = canvas;
	lose = true;
	// The holder's next call destroys the surface, and the join waits for the Ticker to end.
	t.join();
	assertNull(thrown[0]);
    }

    @Test
    public void pauseEndsTheTickerAndResumeStartsAnother() throws Exception {
	start();
	Ticker first = ticker();
	assertFalse(clicks(2 * 44100).isEmpty());

	controller.pause();
	// Waits at most five seconds for the paused Ticker to finish.
	first.join(5000);
	assertFalse(first.isAlive());

	controller.resume();
	// Resuming must build a new, running Ticker rather than restart the old one.
	assertTrue(ticker() != first && ticker().isAlive());
	assertFalse(clicks(2 * 44100).isEmpty());
    }
}
