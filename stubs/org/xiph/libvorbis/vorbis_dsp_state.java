// Stand-in for the Java Vorbis encoder library's vorbis_dsp_state: hands on to libvorbis (stubs/native/xiph.c).
// vorbis_analysis_buffer gives arrays the caller fills from pcm_current on; vorbis_analysis_wrote copies them to C.
package org.xiph.libvorbis;

import org.xiph.libogg.ogg_packet;

public class vorbis_dsp_state {
    static { System.loadLibrary("xiphjni"); }
    private long handle;
    private float[][] pcm;
    public int pcm_current;

    public boolean vorbis_analysis_init(vorbis_info vi) {
        return (handle = init(vi)) != 0;
    }

    public float[][] vorbis_analysis_buffer(int vals) {
        return pcm = buffer(vals);
    }

    public void vorbis_analysis_wrote(int vals) {
        wrote(pcm, vals);
    }

    public native void vorbis_analysis_headerout(vorbis_comment vc, ogg_packet op, ogg_packet op_comm, ogg_packet op_code);
    public native boolean vorbis_bitrate_flushpacket(ogg_packet op);
    private static native long init(vorbis_info vi);
    private native float[][] buffer(int vals);
    private native void wrote(float[][] pcm, int vals);
}
