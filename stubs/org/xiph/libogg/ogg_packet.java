// Stand-in for the Java Vorbis encoder library's ogg_packet: hands on to libogg (C struct in stubs/native/xiph.c).
package org.xiph.libogg;

public class ogg_packet {
    static { System.loadLibrary("xiphjni"); }
    private final long handle = init();

    private static native long init();
}
