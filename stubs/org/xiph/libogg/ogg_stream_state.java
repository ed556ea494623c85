// Stand-in for the Java Vorbis encoder library's ogg_stream_state: hands on to libogg (stubs/native/xiph.c).
package org.xiph.libogg;

public class ogg_stream_state {
    static { System.loadLibrary("xiphjni"); }
    private final long handle;

    public ogg_stream_state(int serialno) {
        handle = init(serialno);
    }

    public native void ogg_stream_packetin(ogg_packet op);
    public native boolean ogg_stream_pageout(ogg_page og);
    public native boolean ogg_stream_flush(ogg_page og);
    private static native long init(int serialno);
}
