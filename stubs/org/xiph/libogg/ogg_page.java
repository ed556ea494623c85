// Stand-in for the Java Vorbis encoder library's ogg_page: the page bytes libogg hands out (stubs/native/xiph.c).
package org.xiph.libogg;

public class ogg_page {
    public byte[] header;
    public int header_len;
    public byte[] body;
    public int body_len;

    public int ogg_page_eos() {
        return header[5] & 4;
    }
}
