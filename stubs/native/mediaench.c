/* Stand-in for the phone's native media library (mediaench2x64), which is the maker's and cannot
 * be had. It stands in for the audio device and the router behind the JNI methods of
 * quarivia.Mediaench: version 5; the UPnP mapping succeeds for a valid port and answers the port;
 * the external address is MEDIAENCH_EXT_IP or the documentation address 198.51.100.7 (only
 * reported, never contacted); the recorder hands out a computed 440 Hz tone of 16-bit samples; the
 * player takes bytes and drains its queue at the playback rate; one recorder and one player device;
 * speex processing copies its input frame to its output; the rest answer success. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static int recRate = 8000, recOpen = 0, playRate = 8000, playOpen = 0;
static long recPos = 0, playQueue = 0;
static double playTime = 0;

static double now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

/* bytes still queued after the device played what the elapsed time allows */
static long drain(void)
{
    double t = now();
    playQueue -= (long)((t - playTime) * playRate * 2);
    if (playQueue < 0) playQueue = 0;
    playTime = t;
    return playQueue;
}

static jint devList(JNIEnv *env, jbyteArray buf, jint len, const char *name)
{
    jint n = (jint)strlen(name) + 1;
    if (len > (*env)->GetArrayLength(env, buf)) len = (*env)->GetArrayLength(env, buf);
    if (n > len) return 0;
    (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)name);
    return n;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GInit(JNIEnv *env, jclass c, jint id, jint level) { return 1; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GDestroy(JNIEnv *env, jclass c, jint id) { recOpen = playOpen = 0; return 1; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GetVersion(JNIEnv *env, jclass c, jint id) { return 5; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GDisableCommDevice(JNIEnv *env, jclass c, jint id) { return 1; }

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GUPNP(JNIEnv *env, jclass c, jint id, jint port, jint flags)
{
    return port >= 1 && port <= 65535 ? port : 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GGetUPNPExtIp(JNIEnv *env, jclass c, jint id, jbyteArray ip)
{
    const char *s = getenv("MEDIAENCH_EXT_IP");
    jint n;
    if (s == NULL || *s == 0) s = "198.51.100.7";
    n = (jint)strlen(s);
    if (n > (*env)->GetArrayLength(env, ip)) return 0;
    (*env)->SetByteArrayRegion(env, ip, 0, n, (const jbyte *)s);
    return n;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexInit(JNIEnv *env, jclass c, jint id, jint a, jint b, jint cc, jint d, jint e, jfloat f, jint g, jint h) { return 1; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexDestroy(JNIEnv *env, jclass c, jint id) { return 1; }

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexProcess(JNIEnv *env, jclass c, jint id, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
    jint n = inLen < outLen ? inLen : outLen;
    jbyte *p;
    if (n > (*env)->GetArrayLength(env, in)) n = (*env)->GetArrayLength(env, in);
    if (n > (*env)->GetArrayLength(env, out)) n = (*env)->GetArrayLength(env, out);
    if (n <= 0) return 0;
    p = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, p);
    (*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioCheckVolume(JNIEnv *env, jclass c, jint id) { return 1; }

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecInit(JNIEnv *env, jclass c, jint id, jbyteArray dev, jint devLen, jint rate, jint d)
{
    recRate = rate > 0 ? rate : 8000;
    recPos = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecOpen(JNIEnv *env, jclass c, jint id) { recOpen = 1; return 1; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecClose(JNIEnv *env, jclass c, jint id) { recOpen = 0; return 1; }

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecRead(JNIEnv *env, jclass c, jint id, jbyteArray buf, jint off, jint len)
{
    jint i, n = len & ~1;
    jbyte *p;
    if (!recOpen || off < 0 || n <= 0 || off + n > (*env)->GetArrayLength(env, buf)) return 0;
    p = (*env)->GetByteArrayElements(env, buf, NULL);
    for (i = 0; i < n; i += 2, recPos++)
    {
        short s = (short)(8000 * sin(2 * M_PI * 440 * recPos / recRate));
        p[off + i] = (jbyte)(s & 0xff); /* little-endian 16-bit */
        p[off + i + 1] = (jbyte)(s >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, buf, p, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecDevList(JNIEnv *env, jclass c, jint id, jbyteArray buf, jint len)
{
    return devList(env, buf, len, "Stand-in recorder");
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayInit(JNIEnv *env, jclass c, jint id, jbyteArray dev, jint devLen, jint rate, jint d)
{
    playRate = rate > 0 ? rate : 8000;
    playQueue = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayOpen(JNIEnv *env, jclass c, jint id) { playOpen = 1; playQueue = 0; playTime = now(); return 1; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayClose(JNIEnv *env, jclass c, jint id) { playOpen = 0; playQueue = 0; return 1; }

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayWrite(JNIEnv *env, jclass c, jint id, jbyteArray buf, jint len)
{
    if (!playOpen || len <= 0 || len > (*env)->GetArrayLength(env, buf)) return 0;
    drain();
    playQueue += len;
    return len;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayGetQueue(JNIEnv *env, jclass c, jint id)
{
    return playOpen ? (jint)drain() : 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayDevList(JNIEnv *env, jclass c, jint id, jbyteArray buf, jint len)
{
    return devList(env, buf, len, "Stand-in player");
}
