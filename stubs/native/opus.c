/*
 * Stand-in for the Opus codec's JNI binding (library opx64), handing on to Debian's libopus
 * (libopus-dev). Implements every native method of org.jitsi.impl.neomedia.codec.audio.opus.Opus.
 * PCM travels as byte[] of 16-bit native-endian samples; handles are the libopus state pointers.
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

#define J(t, n) JNIEXPORT t JNICALL Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##n
#define ENC(h) ((OpusEncoder *)(intptr_t)(h))
#define DEC(h) ((OpusDecoder *)(intptr_t)(h))
#define SET(n, ctl) J(jint, encoder_1set_1##n)(JNIEnv *env, jclass c, jlong h, jint v) \
	{ return opus_encoder_ctl(ENC(h), ctl(v)); }
#define GET(n, ctl) J(jint, encoder_1get_1##n)(JNIEnv *env, jclass c, jlong h) \
	{ opus_int32 v; int r = opus_encoder_ctl(ENC(h), ctl(&v)); return r == OPUS_OK ? v : r; }
#define BYTES(a) (*env)->GetByteArrayElements(env, a, NULL)
#define DONE(a, p, m) (*env)->ReleaseByteArrayElements(env, a, p, m)

J(jint, encoder_1get_1size)(JNIEnv *env, jclass c, jint ch) { return opus_encoder_get_size(ch); }

J(jlong, encoder_1create)(JNIEnv *env, jclass c, jint rate, jint ch)
{
	int err;
	OpusEncoder *e = opus_encoder_create(rate, ch, OPUS_APPLICATION_VOIP, &err);
	return err == OPUS_OK ? (jlong)(intptr_t)e : 0;
}

J(void, encoder_1destroy)(JNIEnv *env, jclass c, jlong h) { opus_encoder_destroy(ENC(h)); }

SET(bitrate, OPUS_SET_BITRATE)
GET(bitrate, OPUS_GET_BITRATE)
SET(bandwidth, OPUS_SET_BANDWIDTH)
GET(bandwidth, OPUS_GET_BANDWIDTH)
SET(vbr, OPUS_SET_VBR)
GET(vbr, OPUS_GET_VBR)
SET(vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
GET(vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
SET(complexity, OPUS_SET_COMPLEXITY)
SET(inband_1fec, OPUS_SET_INBAND_FEC)
SET(force_1channels, OPUS_SET_FORCE_CHANNELS)
SET(dtx, OPUS_SET_DTX)
GET(dtx, OPUS_GET_DTX)
SET(packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
SET(max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

J(jint, encode)(JNIEnv *env, jclass c, jlong h, jbyteArray pcm, jint off, jint frames, jbyteArray out, jint max)
{
	jint outLen = (*env)->GetArrayLength(env, out);
	if (off < 0 || frames < 0 || off + 2 * frames > (*env)->GetArrayLength(env, pcm))
		return OPUS_BAD_ARG;
	jbyte *in = BYTES(pcm), *o = BYTES(out);
	int r = opus_encode(ENC(h), (const opus_int16 *)(in + off), frames, (unsigned char *)o, max < outLen ? max : outLen);
	DONE(pcm, in, JNI_ABORT);
	DONE(out, o, 0);
	return r;
}

J(jint, decoder_1get_1size)(JNIEnv *env, jclass c, jint ch) { return opus_decoder_get_size(ch); }

J(jlong, decoder_1create)(JNIEnv *env, jclass c, jint rate, jint ch)
{
	int err;
	OpusDecoder *d = opus_decoder_create(rate, ch, &err);
	return err == OPUS_OK ? (jlong)(intptr_t)d : 0;
}

J(void, decoder_1destroy)(JNIEnv *env, jclass c, jlong h) { opus_decoder_destroy(DEC(h)); }

J(jint, decode)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint off, jint len, jbyteArray pcm, jint size, jint fec)
{
	/* size is in samples per channel; never let libopus write past the (mono) pcm array */
	jint room = (*env)->GetArrayLength(env, pcm) / 2;
	jbyte *in = BYTES(data), *o = BYTES(pcm);
	int r = opus_decode(DEC(h), (const unsigned char *)in + off, len, (opus_int16 *)o, size < room ? size : room, fec);
	DONE(data, in, JNI_ABORT);
	DONE(pcm, o, 0);
	return r;
}

J(jint, packet_1get_1bandwidth)(JNIEnv *env, jclass c, jbyteArray buf, jint len)
{
	jbyte *p = BYTES(buf);
	int r = opus_packet_get_bandwidth((const unsigned char *)p);
	DONE(buf, p, JNI_ABORT);
	return r;
}

J(jint, packet_1get_1nb_1channels)(JNIEnv *env, jclass c, jbyteArray buf, jint len)
{
	jbyte *p = BYTES(buf);
	int r = opus_packet_get_nb_channels((const unsigned char *)p);
	DONE(buf, p, JNI_ABORT);
	return r;
}

J(jint, packet_1get_1nb_1frames)(JNIEnv *env, jclass c, jbyteArray buf, jint len, jint rate)
{
	jbyte *p = BYTES(buf);
	int r = opus_packet_get_nb_frames((const unsigned char *)p, len);
	DONE(buf, p, JNI_ABORT);
	return r;
}

J(jint, decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong h, jbyteArray buf, jint off, jint len)
{
	jbyte *p = BYTES(buf);
	int r = opus_decoder_get_nb_samples(DEC(h), (const unsigned char *)p + off, len);
	DONE(buf, p, JNI_ABORT);
	return r;
}
