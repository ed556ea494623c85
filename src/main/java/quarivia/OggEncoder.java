/*
 * Converts a raw file of 16-bit little-endian stereo PCM into an Ogg Vorbis file at 44.1 kHz,
 * using the xiph Java ports of libogg and libvorbis. encodeToOgg sets up the encoder and writes
 * the three header packets as their own pages. It then reads the source in chunks of up to 1024
 * frames, repeats each frame 5 or 6 times, and passes the resulting blocks, packets and pages to
 * the target file until the end-of-stream page is written. All codec state lives in static fields,
 * so only one encoding may run at a time in the process.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

import org.xiph.libogg.ogg_packet;
import org.xiph.libogg.ogg_page;
import org.xiph.libogg.ogg_stream_state;
import org.xiph.libvorbis.vorbis_block;
import org.xiph.libvorbis.vorbis_comment;
import org.xiph.libvorbis.vorbis_dsp_state;
import org.xiph.libvorbis.vorbis_info;
import org.xiph.libvorbis.vorbisenc;

public class OggEncoder {
    static vorbisenc encoder;
    static ogg_stream_state streamState;
    static ogg_page page;
    static ogg_packet packet;
    static vorbis_info info;
    static vorbis_comment comment;
    static vorbis_dsp_state dspState;
    static vorbis_block block;
    /**
     * Counts stereo frames of 4 bytes each, so one read asks for at most 4096 bytes.
     */
    static int FRAME_SIZE = 1024;
    static byte[] pcmBuffer = new byte[FRAME_SIZE * 4 + 44];
    static int totalBytes = 0;
    static int pageCount = 0;

    public boolean encodeToOgg(String sourcePath, String targetPath) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean finished = false;
        int readChunk;
        // Records the last step reached and goes into every logged exception to show where
        // encoding stopped.
        int position = 0;
        try {
            // Initialize vorbis_info
            position = 2;
            info = new vorbis_info();
            position = 3;
            encoder = new vorbisenc();
            position = 4;
            // Set up vorbis_info for stereo 44.1 kHz VBR encoding
            if (!encoder.vorbis_encode_init_vbr(info, 2, 44100, .1f)) {
                TunnelUtil.getInstance().log(5, "WARNING,(oggvorbis) Failed to Initialize vorbisenc");
                return false;
            }

            // Create an object of vorbis_comment
            position = 5;
            comment = new vorbis_comment();
            comment.vorbis_comment_add_tag("ENCODER", "Vorbis Encoder");

            // Create an object of vorbis_dsp_state
            position = 6;
            dspState = new vorbis_dsp_state();
            if (!dspState.vorbis_analysis_init(info)) {
                TunnelUtil.getInstance().log(5, "WARNING,(oggvorbis) Failed to Initialize vorbis_dsp_state");
                return false;
            }

            // Create an object of vorbis_block
            position = 7;
            block = new vorbis_block(dspState);

            // Create an object of Random that will be used to create bitstream
            Random rand = new Random();

            // Initialize stream state
            streamState = new ogg_stream_state(rand.nextInt(256));

            // Write out the vorbis heder
            position = 8;
            TunnelUtil.getInstance().log(5, "EVENT,(oggvorbis) Writing header.");

            // Declare an object of ogg_packet
            ogg_packet oggPacket1 = new ogg_packet();
            ogg_packet oggPacket2 = new ogg_packet();
            ogg_packet oggPacket3 = new ogg_packet();

            position = 9;
            // The three header packets must enter the stream before any audio packet, in this
            // order: identification, comment, setup.
            dspState.vorbis_analysis_headerout(comment,
                      oggPacket1, oggPacket2, oggPacket3);
            streamState.ogg_stream_packetin(oggPacket1);
            streamState.ogg_stream_packetin(oggPacket2);
            streamState.ogg_stream_packetin(oggPacket3);
            position = 10;

            // Create object of ogg_page and ogg_packet
            page = new ogg_page();
            packet = new ogg_packet();
            // Write out the bitstream to the target file
            position = 11;
            outputStream = new FileOutputStream(targetPath);
            position = 12;
            // Flush, unlike pageout, forces every buffered header packet onto a page, so audio
            // starts on a fresh page as the Vorbis stream layout requires; the loop ends when
            // nothing is left.
            while (!finished) {
                // Flush the packet continuously from streamState to page
                if (!streamState.ogg_stream_flush(page)) {
                    break;
                }
                // Write out the actual page
                outputStream.write(page.header, 0, page.header_len);
                outputStream.write(page.body, 0, page.body_len);
            }
            TunnelUtil.getInstance().log(5, "EVENT,(oggvorbis) Done.");

            // Open the input file
            position = 13;
            inputStream = new FileInputStream(sourcePath);
            position = 14;
            TunnelUtil.getInstance().log(5, "EVENT,(oggvorbis) Encoding.");
            int bodyBytes = 0;
            int passCount = 0;
            int glitchCount = 0;
            // Each pass reads one chunk and drains all finished blocks; the loop ends when the
            // end-of-stream page is written, after 9,900,000 passes, or after too many errors.
            while ((!finished) && (++passCount <= 9900000)) {
                try {
                    // At end of file read returns -1, the copy loop runs zero times and
                    // vorbis_analysis_wrote(0) is called, which tells libvorbis the input is over
                    // so it can emit the final end-of-stream page.
                    readChunk = inputStream.read(pcmBuffer, 0, FRAME_SIZE * 4);
                    if (readChunk == 0) {
                        dspState.vorbis_analysis_wrote(0);
                    } else {
                        // Room for 6144 samples per channel covers the worst case: 1024 frames
                        // written 5 times plus 512 sixth copies gives 5632.
                        float[][] pcm = dspState.vorbis_analysis_buffer(FRAME_SIZE * 6);
                        // uninterleave samples
                        int bout = 0;
                        int i = 0;
                        // Two input frames become 11 output samples; leftover bytes when readChunk
                        // is not a multiple of 4 are not used.
                        for (i = 0; i < readChunk / 4; i++) {
                            // each input frame is written 5 or 6 times (upsampling)
                            pcm[0][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 1] << 8) | (0x00ff & pcmBuffer[i * 4])) / 32768.f;
                            // Both channels decode alike: the high byte, at the odd offset, keeps
                            // its sign when shifted, the low byte is masked to 0..255, and
                            // dividing by 32768 maps the value into -1..1. Bytes 0x00,0x40 give
                            // 16384, which is 0.5. Left uses bytes 0 and 1 of the frame, right
                            // uses bytes 2 and 3.
                            pcm[1][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 3] << 8) | (0x00ff & pcmBuffer[i * 4 + 2])) / 32768.f;
                            bout++;
                            pcm[0][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 1] << 8) | (0x00ff & pcmBuffer[i * 4])) / 32768.f;
                            pcm[1][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 3] << 8) | (0x00ff & pcmBuffer[i * 4 + 2])) / 32768.f;
                            bout++;
                            pcm[0][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 1] << 8) | (0x00ff & pcmBuffer[i * 4])) / 32768.f;
                            pcm[1][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 3] << 8) | (0x00ff & pcmBuffer[i * 4 + 2])) / 32768.f;
                            bout++;
                            pcm[0][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 1] << 8) | (0x00ff & pcmBuffer[i * 4])) / 32768.f;
                            pcm[1][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 3] << 8) | (0x00ff & pcmBuffer[i * 4 + 2])) / 32768.f;
                            bout++;
                            pcm[0][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 1] << 8) | (0x00ff & pcmBuffer[i * 4])) / 32768.f;
                            pcm[1][dspState.pcm_current + bout] =
                              ((pcmBuffer[i * 4 + 3] << 8) | (0x00ff & pcmBuffer[i * 4 + 2])) / 32768.f;
                            bout++;
                            // Only even-indexed frames get this sixth copy.
                            if (i % 2 == 0) {
                                pcm[0][dspState.pcm_current + bout] =
                                  ((pcmBuffer[i * 4 + 1] << 8) | (0x00ff & pcmBuffer[i * 4])) / 32768.f;
                                pcm[1][dspState.pcm_current + bout] =
                                  ((pcmBuffer[i * 4 + 3] << 8) | (0x00ff & pcmBuffer[i * 4 + 2])) / 32768.f;
                                bout++;
                            }
                        }

                        // tell the lib how much we actually wrote
                        dspState.vorbis_analysis_wrote(bout);
                    }
                    position = 15;
                    // Drains every block the analysis can form from the data so far; each block
                    // may yield several packets, and each packet may complete zero or more pages.
                    while (block.vorbis_analysis_blockout(dspState)) {
                        position = 151;
                        // analysis, assume we want to use bitrate management
                        block.vorbis_analysis(null);
                        block.vorbis_bitrate_addblock();
                        position = 152;
                        while (dspState.vorbis_bitrate_flushpacket(packet)) {
                            position = 153;
                            streamState.ogg_stream_packetin(packet);
                            position = 154;
                            // Pageout only returns a page once enough data has built up, so some
                            // audio waits in the stream until a later pass or the end-of-stream
                            // page.
                            while ((!finished)) {
                                // write out pages (if any)
                                position = 155;
                                if (!streamState.ogg_stream_pageout(page)) {
                                    break;
                                }
                                position = 156;
                                outputStream.write(page.header, 0, page.header_len);
                                outputStream.write(page.body, 0, page.body_len);
                                // Counts only audio page bodies; the total is logged at the end.
                                bodyBytes += page.body_len;
                                // Setting finished stops page writing and also ends the outer read
                                // loop.
                                if (page.ogg_page_eos() > 0) {
                                    finished = true;
                                }
                            }
                        }
                        // Each successful block lowers the error count by 10 once it is above 10,
                        // so only a dense run of failures reaches the limit of 500.
                        if (glitchCount > 10) {
                            glitchCount -= 10;
                        }
                    }
                } catch (Throwable localThrowable) {
                    // An error in one pass is logged and counted, and reading goes on.
                    TunnelUtil.getInstance().logException(5, "oggvorbis inner " + TunnelUtil.intToString(position), localThrowable);
                    glitchCount++;
                    if (glitchCount > 500) {
                        break;
                    }
                }
            }
            // close the input file
            position = 16;
            // On this path both streams are closed after the loop; when setup fails, the catch
            // below closes whichever were opened.
            inputStream.close();
            // close the output file
            outputStream.close();
            TunnelUtil.getInstance().log(5, "EVENT,(oggvorbis) Encoding Done " + TunnelUtil.intToString(bodyBytes));
            // the end of stream page was written, unless errors or the iteration limit ended the loop
            return finished;
        } catch (Throwable t) {
            TunnelUtil.getInstance().logException(5, "oggvorbis " + TunnelUtil.intToString(position), t);
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (Throwable t2) {
            }
            return false;
        }
    }
}
