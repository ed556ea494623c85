package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OggEncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void encodesToneToOggVorbis() throws Exception {
        ByteBuffer pcm = ByteBuffer.allocate(16000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            pcm.putShort(s).putShort(s);
        }
        File src = tmp.newFile("tone.pcm");
        File out = new File(tmp.getRoot(), "tone.ogg");
        Files.write(src.toPath(), pcm.array());
        assertTrue(new OggEncoder().encodeToOgg(src.getPath(), out.getPath()));
        byte[] ogg = Files.readAllBytes(out.toPath());
        String text = new String(ogg, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("OggS"));
        // the first page's body (after 27 header bytes and the segment table) is the identification header
        assertEquals("\u0001vorbis", text.substring(27 + (ogg[26] & 0xff), 34 + (ogg[26] & 0xff)));
        int last = text.lastIndexOf("OggS");
        assertEquals(4, ogg[last + 5] & 4);
        long granule = ByteBuffer.wrap(ogg, last + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        assertEquals(2.0, granule / 44100.0, 0.05);
    }

    @Test(timeout = 30000)
    public void missingOrUnreadableSourceFails() {
        File dir = tmp.getRoot();
        assertFalse(new OggEncoder().encodeToOgg(new File(dir, "none.pcm").getPath(), new File(dir, "none.ogg").getPath()));
        // opens, but every read fails with an I/O error
        assertFalse(new OggEncoder().encodeToOgg("/proc/self/mem", new File(dir, "mem.ogg").getPath()));
    }
}
