// Stand-in for the Java Vorbis encoder library's vorbis_comment: hands on to libvorbis (stubs/native/xiph.c).
package org.xiph.libvorbis;

public class vorbis_comment {
    static { System.loadLibrary("xiphjni"); }
    private final long handle = init();

    public native void vorbis_comment_add_tag(String tag, String contents);
    private static native long init();
}
