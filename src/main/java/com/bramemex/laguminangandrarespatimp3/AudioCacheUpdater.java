package com.bramemex.laguminangandrarespatimp3;

import android.app.IntentService;
import android.content.Intent;

import com.bramemex.laguminangandrarespatimp3.CacheItem.ItemState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache that is not the current one: in the cache
 * AUDIO_CACHE_FILENAME, the item KEY becomes cached and DOWNLOADED with the file at PATH, and that
 * cache is written. Replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
		String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.KEY");
		String path = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.PATH");
		String action = "com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.broadcast.ERROR";
		if ((cacheFileName != null) && (cacheFileName.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0))
		{
			try
			{
				AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);
				if (cacheMap == null)
				{
					try
					{
						cacheMap = AudioCacheLoader.readCache(this, cacheFileName);
					}
					catch (FileNotFoundException error)
					{
						// The download is that cache's first item.
						cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
					}
				}
				cacheMap.setFileName(key, (new File(path)).getName());
				cacheMap.setCached(key, true);
				cacheMap.setState(key, ItemState.DOWNLOADED);
				AudioCacheSaver.writeCache(this, cacheFileName, cacheMap);
				action = "com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.broadcast.SAVED";
			}
			catch (IOException error)
			{
				error.printStackTrace();
			}
		}
		AudioCacheSaver.reply(this, action, intent);
		stopForeground(true);
	}
}
