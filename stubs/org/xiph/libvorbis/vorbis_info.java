// Stand-in for the Java Vorbis encoder library's vorbis_info: hands on to libvorbis (stubs/native/xiph.c).
package org.xiph.libvorbis;

public class vorbis_info {
    static { System.loadLibrary("xiphjni"); }
    private final long handle = init();

    private static native long init();
}
