/*
 * Encodes mono 16-bit PCM with the platform AAC-LC encoder and writes each encoded frame to a file
 * behind its own ADTS header. The caller calls write any number of times, then close once. Each
 * write fills encoder input buffers and drains whatever output is ready. Close queues an
 * end-of-stream marker and drains until the encoder returns it.
 */
package audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Encodes 16-bit mono PCM to AAC and writes it as an ADTS stream, frame by frame. */
final class AacFileWriter {
    private static final long TIMEOUT_US = 10000;
    /** The sampling-frequency index that ADTS gives 44100 Hz. */
    private static final int FREQUENCY_INDEX_44100 = 4;

    final File file;
    private final int sampleRate;
    private final MediaCodec codec;
    private final FileOutputStream out;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Samples queued so far, at two bytes each. The input timestamps are derived from this count.
     */
    private long samplesWritten;

    AacFileWriter(File file, int sampleRate) throws IOException {
        this.file = file;
        this.sampleRate = sampleRate;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // The encoder is started before the file is opened, so a failure to open the file leaves
        // the encoder running.
        out = new FileOutputStream(file);
    }

    /** Queues length bytes of PCM for encoding and writes the frames that are ready. */
    void write(byte[] pcm, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            // With no free input buffer, draining output gives the encoder room before the loop
            // asks again.
            if (index < 0) {
                drain(false);
                continue;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            // Rounds down to an even byte count so that no 16-bit sample is split. For example,
            // 4095 bytes of room and 5000 bytes left queue 4094.
            int chunk = Math.min(buffer.remaining(), length - offset) & ~1;
            buffer.put(pcm, offset, chunk);
            // Presentation time in microseconds. For example, 44100 samples at 44100 Hz gives
            // 1,000,000.
            codec.queueInputBuffer(index, 0, chunk, samplesWritten * 1000000L / sampleRate, 0);
            samplesWritten += chunk / 2;
            offset += chunk;
            drain(false);
        }
    }

    /** Ends the stream, writes the last frames and closes the file. */
    void close() throws IOException {
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // An empty buffer carrying the end-of-stream flag makes the encoder flush its last
                // frames.
                codec.queueInputBuffer(index, 0, 0, samplesWritten * 1000000L / sampleRate,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            codec.stop();
        } finally {
            // Runs even when stop throws, so the codec is released and the file is closed.
            codec.release();
            out.close();
        }
    }

    private void drain(boolean toEnd) throws IOException {
        while (true) {
            // During writing this only collects frames that are ready; at the end it waits up to
            // the timeout for each one.
            int index = codec.dequeueOutputBuffer(info, toEnd ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                // The output format or buffers changed; ask again.
                continue;
            }
            // Codec-config buffers are not written, because each ADTS header carries the profile,
            // rate index and channel count.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer frame = codec.getOutputBuffer(index);
                byte[] data = new byte[info.size];
                frame.position(info.offset);
                frame.get(data);
                // The ADTS length field counts the 7 header bytes as well as the payload.
                out.write(adtsHeader(info.size + 7));
                out.write(data);
            }
            codec.releaseOutputBuffer(index, false);
            // The buffer carrying the end-of-stream flag is the last one, so draining stops there.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /** The 7-byte ADTS header of an AAC-LC mono frame of frameLength bytes, header included. */
    static byte[] adtsHeader(int frameLength) {
        // ADTS stores the object type minus one, so AAC-LC (2) is written as 1. The 13-bit length
        // is spread over three bytes. For example, 207 gives 0 in byte 3, 25 in byte 4 and 0xFF in
        // byte 5.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int channels = 1;
        return new byte[]{
                (byte) 0xFF,
                (byte) 0xF1,
                (byte) (((profile - 1) << 6) | (FREQUENCY_INDEX_44100 << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (frameLength >> 11)),
                (byte) ((frameLength >> 3) & 0xFF),
                (byte) (((frameLength & 7) << 5) | 0x1F),
                (byte) 0xFC
        };
    }
}
