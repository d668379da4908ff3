package com.bramemex.laguminangandrarespatimp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache registered under FILENAME to the app's file of that name, as a foreground
 * service, and replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_notification, getNotification(this));
		String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);
		String action = "com.bramemex.laguminangandrarespatimp3.AudioCacheSaver.broadcast.ERROR";
		if (cacheMap != null)
		{
			try
			{
				writeCache(this, cacheFileName, cacheMap);
				action = "com.bramemex.laguminangandrarespatimp3.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException error)
			{
				error.printStackTrace();
			}
		}
		reply(this, action, intent);
		stopForeground(true);
	}

	/**
	 * The silent notification the cache services show while they work, on the service's
	 * "audio_cache" channel.
	 */
	static Notification getNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	static void writeCache(Context context, String cacheFileName, AudioCacheMap cacheMap) throws IOException
	{
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(cacheFileName, MODE_PRIVATE), "UTF-8"))
		{
			cacheMap.write(writer);
		}
	}

	/**
	 * Broadcasts action locally with a copy of the request's extras.
	 */
	static void reply(Context context, String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
