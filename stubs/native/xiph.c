/* Stand-in for the Java Vorbis encoder library: the JNI side of the stubs/org/xiph classes,
   handing on to Debian's libvorbisenc, libvorbis and libogg. Each Java object keeps the address
   of its C struct in its field "handle". */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>

#define F(c, m) JNICALL Java_org_xiph_##c##_##m

static void *H(JNIEnv *e, jobject o) {
    if (!o) return NULL;
    return (void *)(intptr_t)(*e)->GetLongField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "handle", "J"));
}

static jbyteArray bytes(JNIEnv *e, unsigned char *p, long n) {
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)p);
    return a;
}

static jboolean page(JNIEnv *e, jobject o, ogg_page *og) {
    jclass c = (*e)->GetObjectClass(e, o);
    (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, c, "header", "[B"), bytes(e, og->header, og->header_len));
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "header_len", "I"), og->header_len);
    (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, c, "body", "[B"), bytes(e, og->body, og->body_len));
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "body_len", "I"), og->body_len);
    return JNI_TRUE;
}

JNIEXPORT jlong F(libogg_ogg_1packet, init)(JNIEnv *e, jclass c) {
    return (intptr_t)calloc(1, sizeof(ogg_packet));
}

JNIEXPORT jlong F(libogg_ogg_1stream_1state, init)(JNIEnv *e, jclass c, jint serialno) {
    ogg_stream_state *os = calloc(1, sizeof(ogg_stream_state));
    ogg_stream_init(os, serialno);
    return (intptr_t)os;
}

JNIEXPORT void F(libogg_ogg_1stream_1state, ogg_1stream_1packetin)(JNIEnv *e, jobject o, jobject op) {
    ogg_stream_packetin(H(e, o), H(e, op));
}

JNIEXPORT jboolean F(libogg_ogg_1stream_1state, ogg_1stream_1pageout)(JNIEnv *e, jobject o, jobject og) {
    ogg_page p;
    return ogg_stream_pageout(H(e, o), &p) && page(e, og, &p);
}

JNIEXPORT jboolean F(libogg_ogg_1stream_1state, ogg_1stream_1flush)(JNIEnv *e, jobject o, jobject og) {
    ogg_page p;
    return ogg_stream_flush(H(e, o), &p) && page(e, og, &p);
}

JNIEXPORT jlong F(libvorbis_vorbis_1info, init)(JNIEnv *e, jclass c) {
    vorbis_info *vi = calloc(1, sizeof(vorbis_info));
    vorbis_info_init(vi);
    return (intptr_t)vi;
}

JNIEXPORT jboolean F(libvorbis_vorbisenc, vorbis_1encode_1init_1vbr)(JNIEnv *e, jobject o, jobject vi,
        jint channels, jint rate, jfloat quality) {
    return vorbis_encode_init_vbr(H(e, vi), channels, rate, quality) == 0;
}

JNIEXPORT jlong F(libvorbis_vorbis_1comment, init)(JNIEnv *e, jclass c) {
    vorbis_comment *vc = calloc(1, sizeof(vorbis_comment));
    vorbis_comment_init(vc);
    return (intptr_t)vc;
}

JNIEXPORT void F(libvorbis_vorbis_1comment, vorbis_1comment_1add_1tag)(JNIEnv *e, jobject o, jstring tag, jstring val) {
    const char *t = (*e)->GetStringUTFChars(e, tag, NULL), *v = (*e)->GetStringUTFChars(e, val, NULL);
    vorbis_comment_add_tag(H(e, o), t, v);
    (*e)->ReleaseStringUTFChars(e, tag, t);
    (*e)->ReleaseStringUTFChars(e, val, v);
}

JNIEXPORT jlong F(libvorbis_vorbis_1dsp_1state, init)(JNIEnv *e, jclass c, jobject vi) {
    vorbis_dsp_state *v = calloc(1, sizeof(vorbis_dsp_state));
    if (vorbis_analysis_init(v, H(e, vi)) == 0) return (intptr_t)v;
    free(v);
    return 0;
}

JNIEXPORT void F(libvorbis_vorbis_1dsp_1state, vorbis_1analysis_1headerout)(JNIEnv *e, jobject o, jobject vc,
        jobject op, jobject op_comm, jobject op_code) {
    vorbis_analysis_headerout(H(e, o), H(e, vc), H(e, op), H(e, op_comm), H(e, op_code));
}

/* Java arrays as long as C's buffer up to pcm_current + vals; pcm_current is copied to the Java field. */
JNIEXPORT jobjectArray F(libvorbis_vorbis_1dsp_1state, buffer)(JNIEnv *e, jobject o, jint vals) {
    vorbis_dsp_state *v = H(e, o);
    vorbis_analysis_buffer(v, vals);
    jobjectArray a = (*e)->NewObjectArray(e, v->vi->channels, (*e)->FindClass(e, "[F"), NULL);
    for (int i = 0; i < v->vi->channels; i++)
        (*e)->SetObjectArrayElement(e, a, i, (*e)->NewFloatArray(e, v->pcm_current + vals));
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "pcm_current", "I"), v->pcm_current);
    return a;
}

JNIEXPORT void F(libvorbis_vorbis_1dsp_1state, wrote)(JNIEnv *e, jobject o, jobjectArray pcm, jint vals) {
    vorbis_dsp_state *v = H(e, o);
    if (vals > 0) {
        float **b = vorbis_analysis_buffer(v, vals);
        for (int i = 0; i < v->vi->channels; i++)
            (*e)->GetFloatArrayRegion(e, (*e)->GetObjectArrayElement(e, pcm, i), v->pcm_current, vals, b[i]);
    }
    vorbis_analysis_wrote(v, vals);
}

JNIEXPORT jboolean F(libvorbis_vorbis_1dsp_1state, vorbis_1bitrate_1flushpacket)(JNIEnv *e, jobject o, jobject op) {
    return vorbis_bitrate_flushpacket(H(e, o), H(e, op)) > 0;
}

JNIEXPORT jlong F(libvorbis_vorbis_1block, init)(JNIEnv *e, jclass c, jobject v) {
    vorbis_block *vb = calloc(1, sizeof(vorbis_block));
    vorbis_block_init(H(e, v), vb);
    return (intptr_t)vb;
}

JNIEXPORT jboolean F(libvorbis_vorbis_1block, vorbis_1analysis_1blockout)(JNIEnv *e, jobject o, jobject v) {
    return vorbis_analysis_blockout(H(e, v), H(e, o)) == 1;
}

JNIEXPORT void F(libvorbis_vorbis_1block, vorbis_1analysis)(JNIEnv *e, jobject o, jobject op) {
    vorbis_analysis(H(e, o), H(e, op));
}

JNIEXPORT void F(libvorbis_vorbis_1block, vorbis_1bitrate_1addblock)(JNIEnv *e, jobject o) {
    vorbis_bitrate_addblock(H(e, o));
}
