/* The Ticker thread's loop: writes the clicks to the AudioTrack and draws the measure. */
#include <jni.h>
#include <stdlib.h>

#define CLICK_LEN	256	/* samples: below the closest second pulses, 344 apart at 44100 Hz */

/* A decaying square wave of 'period' samples, 'age' samples after the click began. */
static int click(int age, int period, int amp)
{
    if (age >= CLICK_LEN)
	return(0);

    amp = amp * (CLICK_LEN - age) / CLICK_LEN;
    return((age / (period / 2)) % 2 ? -amp : amp);
}

/* The first beat of a measure is the loudest and highest, the second pulse the softest. */
static int sample(int pos, int perbeat1, int perbeat2)
{
    int s = pos < perbeat1 ? click(pos, 20, 24000) : click(pos % perbeat1, 40, 12000);

    if (perbeat2 > 0)
	s += click(pos % perbeat2, 30, 6000);

    return(s);
}

/* A band per beat, the current one lit, and a mark at each second pulse. */
static void draw_row(jint *row, int width, int pos, int permeas, int perbeat1, int perbeat2)
{
    int x, p;

    for (x = 0; x < width; x++) {
	int b = x * (permeas / perbeat1) / width;

	row[x] = b != pos / perbeat1 ? 0xff202020 : b == 0 ? 0xffe04020 : 0xff20c020;
    }

    for (p = perbeat2; p > 0 && p < permeas; p += perbeat2)
	row[(int)((long long)p * width / permeas)] = 0xff4080ff;
}

static jint get_int(JNIEnv *env, jobject self, jclass cls, const char *name)
{
    return((*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, name, "I")));
}

/* Reads a flag and clears it, so a change made meanwhile is seen next round. */
static int taken(JNIEnv *env, jobject self, jclass cls, const char *name)
{
    jfieldID f = (*env)->GetFieldID(env, cls, name, "Z");

    if (!(*env)->GetBooleanField(env, self, f))
	return(0);

    (*env)->SetBooleanField(env, self, f, JNI_FALSE);
    return(1);
}

JNIEXPORT void JNICALL
Java_org_lantenia_ticktock_Ticker_runner(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m_interrupted = (*env)->GetMethodID(env, cls, "isInterrupted", "()Z");
    jmethodID m_draw = (*env)->GetMethodID(env, cls, "do_draw", "([III)I");
    jobject player = (*env)->GetObjectField(env, self,
	(*env)->GetFieldID(env, cls, "player", "Landroid/media/AudioTrack;"));
    jmethodID m_write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, player), "write", "([BII)I");
    int bufsz = get_int(env, self, cls, "bufsz");
    jbyteArray jbuf = (*env)->NewByteArray(env, bufsz);
    jbyte *buf = malloc(bufsz);
    jintArray bitmap = NULL;
    jint *row = NULL;
    int permeas = 0, perbeat1 = 0, perbeat2 = 0;
    int width = 0, height = 0;
    int pos = 0;
    int i;

    // A Java call that leaves an exception ends the loop; run() then releases the audio.
    while (buf != NULL && !(*env)->ExceptionCheck(env)
	   && !(*env)->CallBooleanMethod(env, self, m_interrupted)) {
	if (taken(env, self, cls, "params_changed")) {
	    permeas = get_int(env, self, cls, "samps_permeas");
	    perbeat1 = get_int(env, self, cls, "samps_perbeat1");
	    perbeat2 = get_int(env, self, cls, "samps_perbeat2");
	    if (perbeat1 > 0)
		pos %= permeas;
	}
	if (taken(env, self, cls, "surface_changed")) {
	    width = get_int(env, self, cls, "width");
	    height = get_int(env, self, cls, "height");
	    if (width <= 0 || height <= 0)
		width = height = 0;

	    if (bitmap != NULL)
		(*env)->DeleteLocalRef(env, bitmap);
	    bitmap = (*env)->NewIntArray(env, width * height);
	    free(row);
	    row = malloc(sizeof(jint) * (width + 1));
	    if (bitmap == NULL || row == NULL)
		break;
	}

	// A beat under a sample long (no playback rate yet) is silence, not a division by zero.
	for (i = 0; i < bufsz / 2; i++) {
	    int s = 0;

	    if (perbeat1 > 0) {
		s = sample(pos, perbeat1, perbeat2);
		pos = (pos + 1) % permeas;
	    }
	    buf[2 * i] = s & 0xff;
	    buf[2 * i + 1] = (s >> 8) & 0xff;
	}

	(*env)->SetByteArrayRegion(env, jbuf, 0, bufsz, buf);
	(*env)->CallIntMethod(env, player, m_write, jbuf, 0, bufsz);
	if ((*env)->ExceptionCheck(env) || width == 0 || perbeat1 <= 0)
	    continue;

	draw_row(row, width, pos, permeas, perbeat1, perbeat2);
	for (i = 0; i < height; i++)
	    (*env)->SetIntArrayRegion(env, bitmap, i * width, width, row);

	// A 0 is a frame for an old size: the next surface change brings the new one.
	(*env)->CallIntMethod(env, self, m_draw, bitmap, width, height);
    }

    free(buf);
    free(row);
}
