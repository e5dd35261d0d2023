/*
 * Stand-in for the native LAME MP3 encoder binding (libmp3lame through JNI), which no registry
 * serves and which cannot load on the JVM. It keeps the binding's calls (init, encode, flush) and
 * writes the samples it is given as 16-bit little-endian PCM of the first channel, so a recording
 * still grows with its length and the chat code's file, upload and play paths run; it does not
 * compress to MPEG audio.
 */
package com.buihha.audiorecorder;

public class SimpleLame {
    private static int channels = 1;
    private static boolean ready;

    public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate) {
        channels = outChannel;
        ready = inSamplerate > 0 && outSamplerate > 0 && outBitrate > 0;
    }

    /** Writes {@code samples} samples of {@code bufferLeft} to {@code mp3buf}; returns the bytes written. */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (!ready) {
            return -1;
        }
        int n = Math.min(samples, mp3buf.length / 2);
        for (int i = 0; i < n; i++) {
            short s = channels == 2 ? (short) ((bufferLeft[i] + bufferRight[i]) / 2) : bufferLeft[i];
            mp3buf[2 * i] = (byte) s;
            mp3buf[2 * i + 1] = (byte) (s >> 8);
        }
        return 2 * n;
    }

    /** Nothing is held back between encode calls, so there is nothing left to write. */
    public static int flush(byte[] mp3buf) {
        return ready ? 0 : -1;
    }
}
