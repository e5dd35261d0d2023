/*
 * Captures 8 kHz mono 16-bit microphone audio on its own thread, encodes it through SimpleLame and
 * appends the encoded bytes to a file, posting a loudness figure to a Handler after each read. The
 * constructor creates the AudioRecord on the VoiceRecorder singleton and opens the output file.
 * run loops until stopRunning clears the flag, then finishRecording stops and releases the
 * recorder, flushes the encoder and closes the file.
 */
package com.belnoro.chat.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.buihha.audiorecorder.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mp3RecordThread extends Thread {
	private volatile boolean running;
	private double volume;
	private int bufferSize;
	private byte[] pcmBuffer;
	private byte[] mp3Buffer;
	private FileOutputStream output;
	private Handler handler;
	public Mp3RecordThread(File flacFile, Handler handler) {
		this.handler = handler;
		// bufferSize is the platform minimum for this format, and the same value sizes pcmBuffer
		// and every read.
		bufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The AudioRecord is stored on the singleton rather than here, and
		// VoiceRecorder.startRecording refuses to start while this field is set, until
		// finishRecording clears it.
		VoiceRecorder.getInstance().audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		pcmBuffer = new byte[bufferSize];
		SimpleLame.init(8000, 1, 8000, 128);
		// The encoder buffer grows with the read size: for a bufferSize of 640 it holds 7200 +
		// 1600 = 8800 bytes.
		mp3Buffer = new byte[(int)(7200 + (bufferSize * 2 * 1.25))];
		try {
			output = new FileOutputStream(flacFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	private void computeVolume(byte[] bytes) {
		long v = 0;
		for (int i = 0; i < bytes.length; i++) {
			// This squares individual signed bytes over the whole buffer, not 16-bit samples, and
			// the mean of the squares is then put on a log10 scale times 10; an all-zero buffer
			// gives log10(0), which is negative infinity.
			v += bytes[i] * bytes[i];
		}
		volume = Math.log10((double) v / (double) bytes.length) * 10;
		Message msg = new Message();
		msg.obj = volume;
		handler.sendMessage(msg);
	}
	private static final String TAG = VoiceRecorder.class.getSimpleName();
	public double getVolume() {
		return volume;
	}
	private void finishRecording() {
		try {
			VoiceRecorder.getInstance().audioRecord.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		VoiceRecorder.getInstance().audioRecord.release();
		VoiceRecorder.getInstance().audioRecord = null;
		pcmBuffer = null;
		if (output == null) {
			return;
		}
		try {
			// flush drains the encoder's remaining output into mp3Buffer and returns the byte
			// count, so only a positive count is written.
			int flushResult = SimpleLame.flush(mp3Buffer);
			if (flushResult > 0) {
				output.write(mp3Buffer, 0, flushResult);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public void stopRunning() {
		// The flag is volatile so the loop sees the change, but it exits only after its current
		// blocking read returns.
		running = false;
	}
	@Override
	public void run() {
		try {
			// Throwing here goes straight to finally, so the recorder is released even though it
			// never started.
			if (output == null) {
				throw new FileNotFoundException("Output file could not be opened");
			}
			running = true;
			VoiceRecorder.getInstance().audioRecord.startRecording();
			while (running) {
				int read = VoiceRecorder.getInstance().audioRecord.read(pcmBuffer, 0, bufferSize);
				// read returns the bytes read or a negative error code, and zero or negative
				// results skip encoding.
				if (read > 0) {
					this.computeVolume(pcmBuffer);
					byte[] buffer = pcmBuffer.clone();
					// There are two bytes per sample, decoded little-endian: 1280 bytes read
					// become 640 shorts.
					short[] shortBuffer = new short[read / 2];
					ByteBuffer.wrap(buffer)
							.order(ByteOrder.LITTLE_ENDIAN)
							.asShortBuffer()
							.get(shortBuffer);
					// The same array is passed for both channels because the input is mono.
					int encodedSize = SimpleLame.encode(shortBuffer,shortBuffer,read / 2,mp3Buffer);
					output.write(mp3Buffer, 0, encodedSize);
				}
			}
			// finishRecording runs however the loop ends, so audioRecord is always cleared.
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finishRecording();
		}
	}
}
