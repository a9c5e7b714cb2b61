/*
 * Stand-in for the cube's sound encoder library libacousticcomm (the real encoding belongs to the
 * cube's firmware). It backs com.talsaro.sugrcube.acousticcomm.Encoder.getMixedPackage with a plain
 * tone code: 16-bit little-endian mono PCM at 48 kHz.
 *
 * Layout of the clip:
 *   silence 100 ms | start tone 1500 Hz 200 ms | data | end tone 1000 Hz 200 ms | silence 100 ms
 * The data part is: length of the first array, its bytes, length of the second array, its bytes,
 * and a checksum (the low byte of the sum of all bytes before it). Every byte is sent as two
 * nibbles, high nibble first; nibble n is a 40 ms tone at 2000 + 200 * n Hz followed by 10 ms of
 * silence. Lengths over 255 are cut to 255.
 *
 * The byte offsets where the data part begins and ends are written into the `value` fields of the
 * two Integer objects the caller passes (EncodedTrack plays its background between them).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define RATE 48000
#define LEAD_SAMPLES (RATE / 10)          /* 100 ms */
#define MARK_SAMPLES (RATE / 5)           /* 200 ms */
#define TONE_SAMPLES (RATE / 25)          /* 40 ms */
#define GAP_SAMPLES (RATE / 100)          /* 10 ms */
#define RAMP_SAMPLES (RATE / 500)         /* 2 ms fade in and out */
#define START_HZ 1500.0
#define END_HZ 1000.0
#define NIBBLE_BASE_HZ 2000.0
#define NIBBLE_STEP_HZ 200.0
#define AMPLITUDE 16000.0

static void put_silence(unsigned char *pcm, size_t *pos, int samples) {
    memset(pcm + *pos, 0, (size_t) samples * 2);
    *pos += (size_t) samples * 2;
}

static void put_tone(unsigned char *pcm, size_t *pos, double hz, int samples) {
    int i;
    for (i = 0; i < samples; i++) {
        double gain = 1.0;
        short s;
        if (i < RAMP_SAMPLES) {
            gain = (double) i / RAMP_SAMPLES;
        } else if (samples - i < RAMP_SAMPLES) {
            gain = (double) (samples - i) / RAMP_SAMPLES;
        }
        s = (short) (AMPLITUDE * gain * sin(2.0 * M_PI * hz * i / RATE));
        pcm[(*pos)++] = (unsigned char) (s & 0xff);
        pcm[(*pos)++] = (unsigned char) ((s >> 8) & 0xff);
    }
}

static void put_byte(unsigned char *pcm, size_t *pos, unsigned char b) {
    put_tone(pcm, pos, NIBBLE_BASE_HZ + NIBBLE_STEP_HZ * (b >> 4), TONE_SAMPLES);
    put_silence(pcm, pos, GAP_SAMPLES);
    put_tone(pcm, pos, NIBBLE_BASE_HZ + NIBBLE_STEP_HZ * (b & 0x0f), TONE_SAMPLES);
    put_silence(pcm, pos, GAP_SAMPLES);
}

static void set_integer(JNIEnv *env, jobject integer, jint value) {
    jclass cls;
    jfieldID field;
    if (integer == NULL) {
        return;
    }
    cls = (*env)->FindClass(env, "java/lang/Integer");
    field = (*env)->GetFieldID(env, cls, "value", "I");
    (*env)->SetIntField(env, integer, field, value);
}

JNIEXPORT jbyteArray JNICALL
Java_com_talsaro_sugrcube_acousticcomm_Encoder_getMixedPackage(JNIEnv *env, jclass clazz,
        jbyteArray first, jbyteArray second, jobject beginPos, jobject endPos) {
    jsize len1 = first == NULL ? 0 : (*env)->GetArrayLength(env, first);
    jsize len2 = second == NULL ? 0 : (*env)->GetArrayLength(env, second);
    unsigned char *payload;
    unsigned char *pcm;
    size_t n = 0, pos = 0, total, i;
    unsigned int sum = 0;
    jbyteArray result;

    if (len1 > 255) {
        len1 = 255;
    }
    if (len2 > 255) {
        len2 = 255;
    }
    payload = malloc((size_t) len1 + len2 + 3);
    if (payload == NULL) {
        return NULL;
    }
    payload[n++] = (unsigned char) len1;
    if (len1 > 0) {
        (*env)->GetByteArrayRegion(env, first, 0, len1, (jbyte *) (payload + n));
    }
    n += len1;
    payload[n++] = (unsigned char) len2;
    if (len2 > 0) {
        (*env)->GetByteArrayRegion(env, second, 0, len2, (jbyte *) (payload + n));
    }
    n += len2;
    for (i = 0; i < n; i++) {
        sum += payload[i];
    }
    payload[n++] = (unsigned char) (sum & 0xff);

    total = 2 * ((size_t) LEAD_SAMPLES * 2 + MARK_SAMPLES * 2 + n * 2 * (TONE_SAMPLES + GAP_SAMPLES));
    pcm = malloc(total);
    if (pcm == NULL) {
        free(payload);
        return NULL;
    }
    put_silence(pcm, &pos, LEAD_SAMPLES);
    put_tone(pcm, &pos, START_HZ, MARK_SAMPLES);
    set_integer(env, beginPos, (jint) pos);
    for (i = 0; i < n; i++) {
        put_byte(pcm, &pos, payload[i]);
    }
    set_integer(env, endPos, (jint) pos);
    put_tone(pcm, &pos, END_HZ, MARK_SAMPLES);
    put_silence(pcm, &pos, LEAD_SAMPLES);

    result = (*env)->NewByteArray(env, (jsize) total);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) total, (const jbyte *) pcm);
    }
    free(pcm);
    free(payload);
    return result;
}
