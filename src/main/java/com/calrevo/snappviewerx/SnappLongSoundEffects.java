/*
 * Keeps prepared MediaPlayer instances for sound effects longer than five seconds, keyed by path,
 * and plays, loops, pauses, resumes and stops them. getSoundFileDuration prepares a player from an
 * asset, a plain file, a zip entry or the expansion file manager, and returns the length in
 * seconds. It stores the player only for long sounds, and the playback methods act only on paths
 * present in that map. A second map remembers which players pauseAllLongSoundEffects paused, so
 * that resumeAllLongSoundEffects restarts just those.
 */
package com.calrevo.snappviewerx;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.calrevo.snappviewerx.helper.SnappExpansionFileManager;

import java.util.HashMap;
import java.util.Iterator;

public class SnappLongSoundEffects{
	private static final String TAG = "SnappLongSoundEffects";
	private Context mContext;
	/**
	 * Owns every retained player; each one is released when it is replaced or unloaded.
	 */
	private HashMap<String, MediaPlayer> mPathMediaPlayerMap;
	/**
	 * Players paused by pauseAllLongSoundEffects that are waiting to be resumed.
	 */
	private HashMap<String, MediaPlayer> mCurrentPathMediaPlayerMap;
	private final long LIMIT_SOUND_DURATION = 5;
	
	public SnappLongSoundEffects(Message m, Context c){
		mContext = c;
		mPathMediaPlayerMap = new HashMap<String, MediaPlayer>();
		mCurrentPathMediaPlayerMap = new HashMap<String, MediaPlayer>();
	}
	
	public float getSoundFileDuration(String path) {
		Log.d("getSoundFileDuration", path);
		MediaPlayer mediaPlayer = new MediaPlayer();
		AssetFileDescriptor assetFileDescritor;
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});

		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
	
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width,
							int height) {
			}
		});
		
		try {
		    // Absolute paths go through the expansion manager, a zip archive or the file system,
		    // while relative paths are opened from the app's assets.
		    if (path.startsWith("/")) {

			    SnappExpansionFileManager manager = SnappExpansionFileManager.getInstance();
			    if(manager.getHasExpansionFile()){
			    	Log.d("getSoundFileDuration", "Use Expansion File");
		    		assetFileDescritor = manager.getAssetFileDescriptor(mContext, path);
					mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
					assetFileDescritor.close();
			    }else{
				    if(manager.getResourceType().equalsIgnoreCase(Constants.RESOURCE_TYPE_ZIP)){
				    	Log.d("getSoundFileDuration", "Use Zip File");

				    	// The archive is the text before the first .zip/ plus ".zip", and the
				    	// entry is the next piece. For example, /sdcard/b/book.zip/book/a.mp3
				    	// gives archive /sdcard/b/book.zip and entry book/a.mp3.
				    	String paths[] = path.split("\\.zip/");
				    	String zipFilePath = paths[0] + ".zip";
				    	String filePathFromZip = paths[1];
				    	assetFileDescritor = new ZipResourceFile(zipFilePath).getAssetFileDescriptor(filePathFromZip);
				    	
						mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
						assetFileDescritor.close();
				    }else{
				    	mediaPlayer.setDataSource(path);
				    }
			    }
		    	
		    } else {

			    assetFileDescritor = mContext.getAssets().openFd(path);
			    mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
			    assetFileDescritor.close();

		    }
		    
		    mediaPlayer.prepare();
		    
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer m) {
					Log.d(TAG, m + "onCompletion");
				}
			});
			
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer m, int what, int extra) {
					Log.d(TAG, m + "onError : " + what + ", extra : " + extra);
					return false;
				}
			});
		  } 
		  catch (final Exception e) {
				mediaPlayer.release();
				Log.e(TAG, "error: " + e.getMessage(), e);
				return 0;
		  }
		
		// Converts milliseconds to seconds: 7200 ms gives 7.2, which exceeds 5 and keeps the
		// player, while 4800 ms gives 4.8 and releases it.
		float duration = (float)mediaPlayer.getDuration() * 0.001f;
		Log.d(TAG, "soundeffect duration : " + Float.toString(duration));
		
		// only sounds longer than the limit are kept for playback through MediaPlayer
		if(duration > LIMIT_SOUND_DURATION){
			insertMediaPlayerWithFilePath(mediaPlayer, path);
		}else{
			mediaPlayer.release();
		}
		return duration;
	}
	
	/**
	 * Replacing the player for a path releases the old one and drops it from the paused set, so
	 * resume never restarts it.
	 */
	public void insertMediaPlayerWithFilePath(MediaPlayer mp, String path){
		if(mPathMediaPlayerMap!=null){
			MediaPlayer old = mPathMediaPlayerMap.put(path, mp);
			if(old!=null){
				mCurrentPathMediaPlayerMap.remove(path);
				old.release();
			}
		}
	}
	
	/**
	 * True only for paths that still have a retained player.
	 */
	public boolean isLongSoundEffect(String filePath){
		Log.d(TAG, "called isLongSoundEffect " + filePath);
		boolean result = false;
		if(mPathMediaPlayerMap!=null){
			MediaPlayer tmpMp = mPathMediaPlayerMap.get(filePath);
			if(tmpMp!=null){
				Log.d(TAG, filePath + "long sound effect true");
				result = true;
			}			
		}
		return result;
	}
	
	public void playLongSoundEffect(String filePath){
		if(!mPathMediaPlayerMap.isEmpty()){
			MediaPlayer mediaPlayer = mPathMediaPlayerMap.get(filePath);
			// A player that is already sounding is rewound, so each call plays once from the
			// start.
			if(mediaPlayer!=null && mediaPlayer.isPlaying()){
				mediaPlayer.pause();
				mediaPlayer.seekTo(0);
			}
			if(mediaPlayer!=null){
				mediaPlayer.setLooping(false);
				Log.d(TAG, "called playLongSoundEffect" + filePath);
				mediaPlayer.start();
			}
		}
	}
	
	public void playLongSoundEffectLoop(String filePath){
		if(!mPathMediaPlayerMap.isEmpty()){
			MediaPlayer mediaPlayer = mPathMediaPlayerMap.get(filePath);
			// Unlike the one-shot play, this does not rewind, so a paused player continues from
			// where it stopped.
			if(mediaPlayer!=null){
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			}
		}
	}
	
	public void unloadAllLongSoundEffects(){
		Log.d(TAG, "called unloadAllLongSoundEffects");
		// Releases every player and empties both maps, so no path counts as a long effect until
		// its duration is queried again.
		Iterator iterator = mPathMediaPlayerMap.keySet().iterator();
		while(iterator.hasNext()){
			MediaPlayer mp = mPathMediaPlayerMap.get((String)iterator.next());
			mp.release();
		}
		mPathMediaPlayerMap.clear();
		mCurrentPathMediaPlayerMap.clear();
	}
	
	public void pauseAllLongSoundEffects(){
		Iterator iterator = mPathMediaPlayerMap.keySet().iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			MediaPlayer mp = mPathMediaPlayerMap.get(key);

			// Only players that are actually playing are recorded, so idle ones are not started by
			// resume.
			if(mp.isPlaying()){
				mCurrentPathMediaPlayerMap.put(key, mp);
				mp.pause();
			}
				
		}
	}
	
	public void resumeAllLongSoundEffects(){
		Iterator iterator = mCurrentPathMediaPlayerMap.keySet().iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			MediaPlayer mp = mCurrentPathMediaPlayerMap.get(key);
			mp.start();
		}
		// Emptied after restarting, so a later resume does nothing until another pause.
		mCurrentPathMediaPlayerMap.clear();
	}
	
	public void stopLongSoundEffect(String filePath){
		Log.d(TAG, "stopLongSoundEffect " + filePath);
		if(mPathMediaPlayerMap.isEmpty()) return;

		MediaPlayer mp = mPathMediaPlayerMap.get(filePath);
		
		if(mp!=null){
			// A playing player is paused and rewound. One held paused by pauseAll is rewound and
			// removed from the paused set, so resume won't restart it, and an idle one is left
			// untouched.
			if(mp.isPlaying()){
				mp.pause();
				mp.seekTo(0);
			}else if(mCurrentPathMediaPlayerMap.remove(filePath)!=null){
				mp.seekTo(0);
			}
		}
	}

}
