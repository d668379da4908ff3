package com.bramemex.laguminangandrarespatimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app's file named FILENAME into a new cache, registers it under that name and replies
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
		String action = "com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.ERROR";
		if ((cacheFileName != null) && (cacheFileName.length() > 0))
		{
			try
			{
				AudioCacheService.putCache(cacheFileName, readCache(this, cacheFileName));
				action = "com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.LOADED";
			}
			catch (FileNotFoundException error)
			{
				action = "com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
			catch (IOException error)
			{
				error.printStackTrace();
			}
		}
		AudioCacheSaver.reply(this, action, intent);
	}

	/**
	 * Throws FileNotFoundException when the app has no file of that name.
	 */
	static AudioCacheMap readCache(Context context, String cacheFileName) throws IOException
	{
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(cacheFileName), "UTF-8")))
		{
			cacheMap.read(reader);
		}
		return cacheMap;
	}
}
