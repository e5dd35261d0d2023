/*
 * Keeps one process-wide recorder that starts Mp3RecordThread recordings into a "voice" directory
 * and stops them. The public audioRecord field is set by the thread's constructor and cleared when
 * that thread finishes, so it also marks a recording as busy. stopRecording and cancelRecording
 * only signal the thread and return without waiting for it.
 */
package com.belnoro.chat.audio;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;

import com.lc.commonlib.App;
import com.lc.commonlib.FileUtils;

import java.io.File;

public class VoiceRecorder{
	public AudioRecord audioRecord;
	static {
		// The native library is loaded once, when the class is first initialized.
		System.loadLibrary("mp3lame");
	}
	private static VoiceRecorder instance;
	private String fileName = "";
	private File voiceFile;
	private Mp3RecordThread recorder;
	private Handler handler;
	public boolean recording = false;
	private VoiceRecorder() {
		handler = getHandler();
	}
	public static synchronized VoiceRecorder getInstance(){
		if(instance == null){
			instance = new VoiceRecorder();
		}
		return instance;
	}
	private synchronized Handler getHandler(){
		if(handler==null){
			// A Handler built with no Looper binds to the Looper of whichever thread first calls
			// getInstance.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if(recorder == null) {
					}
				}
			};
		}
		return handler;
	}
	public Mp3RecordThread startRecording(String fileName){
		// Returns null while an earlier thread still holds audioRecord, which includes the time
		// after stopRecording until that thread's finishRecording has run.
		if (audioRecord != null) {
			return null;
		}
		this.fileName = fileName;
		voiceFile = new File(FileUtils.createSDDir(App.getAppCtx(),"voice"), fileName);
		recorder = new Mp3RecordThread(voiceFile, handler);
		recorder.start();
		recording = true;
		return recorder;
	}
	public void stopRecording(){
		recording = false;
		if (recorder != null) {
			recorder.stopRunning();
			recorder = null;
		}
		fileName = "";
	}
	public void cancelRecording(){
		recording = false;
		if (recorder != null) {
			recorder.stopRunning();
			recorder = null;
		}
		// stopRecording clears fileName, so cancelling after a stop keeps the finished file.
		if(!"".equals(fileName)){
			File mp3 = new File(FileUtils.createSDDir(App.getAppCtx(),"voice"), fileName);
			mp3.delete();
		}
		fileName = "";
	}
}
