// Stand-in for the Java Vorbis encoder library's vorbis_block: hands on to libvorbis (stubs/native/xiph.c).
package org.xiph.libvorbis;

import org.xiph.libogg.ogg_packet;

public class vorbis_block {
    static { System.loadLibrary("xiphjni"); }
    private final long handle;

    public vorbis_block(vorbis_dsp_state v) {
        handle = init(v);
    }

    public native boolean vorbis_analysis_blockout(vorbis_dsp_state v);
    public native void vorbis_analysis(ogg_packet op);
    public native void vorbis_bitrate_addblock();
    private static native long init(vorbis_dsp_state v);
}
