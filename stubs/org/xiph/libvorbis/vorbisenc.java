// Stand-in for the Java Vorbis encoder library's vorbisenc: hands on to libvorbisenc (stubs/native/xiph.c).
package org.xiph.libvorbis;

public class vorbisenc {
    static { System.loadLibrary("xiphjni"); }

    public native boolean vorbis_encode_init_vbr(vorbis_info vi, int channels, int rate, float quality);
}
