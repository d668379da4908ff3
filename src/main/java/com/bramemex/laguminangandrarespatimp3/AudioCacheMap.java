package com.bramemex.laguminangandrarespatimp3;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.bramemex.laguminangandrarespatimp3.CacheItem.ItemState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * URL to CacheItem, holding at most maxSize items. Past that the least recently used item is
 * dropped and its file deleted. Every state change goes to stateListener.
 */
public class AudioCacheMap
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	public volatile CacheApi.StateListener stateListener;
	public volatile DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// Access order, so the eldest entry is the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= maxSize)
				{
					return false;
				}
				String path = getPath() + File.separator + eldest.getValue().fileName;
				boolean success = (eldest.getValue().fileName.length() == 0) || !(new File(path)).exists() || (new File(path)).delete();
				DeleteListener listener = AudioCacheMap.this.deleteListener;
				if (listener != null)
				{
					listener.onDeleted(eldest.getKey(), path, success);
				}
				return true;
			}
		};
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyState(String key, ItemState state)
	{
		CacheApi.StateListener listener = stateListener;
		if (listener != null)
		{
			listener.onStateChanged(key, state);
		}
	}

	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}

	public void setSizeAndState(String key, int size, ItemState state)
	{
		synchronized (this)
		{
			CacheItem item = item(key);
			item.size = size;
			item.state = state;
		}
		notifyState(key, state);
	}

	public void setState(String key, ItemState state)
	{
		synchronized (this)
		{
			item(key).state = state;
		}
		notifyState(key, state);
	}

	public synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return ((item != null) && item.cached);
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null ? item : CacheItem.empty());
	}

	public synchronized String getFileName(String key)
	{
		return getItem(key).fileName;
	}

	public synchronized void setFileName(String key, String fileName)
	{
		item(key).fileName = fileName;
	}

	/**
	 * A new unique name with the URL's extension, for example "3f2a….mp3" for ".../song.mp3".
	 */
	public String createFileName(String url)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return UUID.randomUUID().toString() + ((extension != null) && (extension.length() > 0) ? "." + extension : "");
	}

	/**
	 * The app's own folder under the device's shared Music directory.
	 */
	public String getPath()
	{
		return (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "laguminangandrarespatimp3")).getAbsolutePath();
	}

	public synchronized String getFilePath(String url)
	{
		String fileName = getFileName(url);
		return (fileName.length() > 0 ? getPath() + File.separator + fileName : "");
	}

	/**
	 * Adds other's items, replacing those with the same key.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		synchronized (other)
		{
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			items.putAll(copy);
		}
	}

	/**
	 * The cache file format: a line an item, least recently used first, holding its URL, file name,
	 * size, state and cached flag separated by tabs.
	 */
	synchronized void write(Writer writer) throws IOException
	{
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.state.name() + "\t" + item.cached + "\n");
		}
	}

	synchronized void read(BufferedReader reader) throws IOException
	{
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			String[] fields = line.split("\t", -1);
			if (fields.length != 5)
			{
				throw new IOException("Bad cache line: " + line);
			}
			CacheItem item = item(fields[0]);
			item.fileName = fields[1];
			try
			{
				item.size = Integer.parseInt(fields[2]);
				item.state = ItemState.valueOf(fields[3]);
			}
			catch (IllegalArgumentException error)
			{
				throw new IOException("Bad cache line: " + line, error);
			}
			item.cached = Boolean.parseBoolean(fields[4]);
		}
	}
}
