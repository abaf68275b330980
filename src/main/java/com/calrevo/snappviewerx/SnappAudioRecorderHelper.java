/*
 * Plays audio from an open file stream, records microphone audio to a file, and measures a clip's
 * length in seconds. Only one MediaPlayer and one MediaRecorder are held at a time. Starting
 * playback or recording first releases any earlier instance, and clean releases both. stopPlaying
 * and stopRecording expect the matching start call to have created their object.
 */
package com.calrevo.snappviewerx;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class SnappAudioRecorderHelper {

	private static final String TAG = "SnappAudioRecorderHelper";
	private MediaPlayer mPlayer = null;
	private MediaRecorder mRecorder = null;

	public void startPlaying(final FileInputStream fis, final int numberOfLoops) {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(fis.getFD());
			
			fis.close();
			
			mPlayer.prepare();
			// A negative count means loop forever, using the player's own looping.
			if (numberOfLoops < 0){
				mPlayer.setLooping(true);
			}else{
				mPlayer.setLooping(false);	
				
				// replays the sound until it has been repeated numberOfLoops times
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// Counts replays: with numberOfLoops 2, the first two completions rewind and
					// restart, so the sound plays three times in all, and the third completion
					// does nothing.
					int count = 0;
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (count < numberOfLoops){
							count++;
							
							mPlayer.seekTo(0);
							mPlayer.start();
						}
					}
				});
			}
			
			mPlayer.start();
		} catch (IOException e) {
			Log.i(TAG, "SnappAudioRecorderHelper: startPlaying: prepare() failed");
		}
	}

	public void stopPlaying() {
		mPlayer.release();
		mPlayer = null;
	}

	public void startRecording(String file_name) {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		mRecorder = new MediaRecorder();
		// MediaRecorder needs the audio source and output format set before the output file and
		// encoder, so this order must be kept.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(file_name);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			Log.i(TAG, "SnappAudioRecorderHelper: startRecording: prepare() failed:" + e.toString());
		}
	}

	public void stopRecording() {
		mRecorder.release();
		mRecorder = null;
	}
	
	public float getLength(FileInputStream fis) {
		float duration = 0.0f;
		MediaPlayer player = new MediaPlayer();

		try {
			player.setDataSource(fis.getFD());
			player.prepare();
			// getDuration reports milliseconds, so 2500 ms becomes 2.5 seconds. On failure 0 is
			// returned, and the temporary player is released either way.
			duration = (float) player.getDuration() * 0.001f;
		} catch (IOException e) {
			Log.i(TAG, "SnappAudioRecorderHelper: getLength: prepare() failed");
		}
		player.release();
		return duration;
	}

	public void clean() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
