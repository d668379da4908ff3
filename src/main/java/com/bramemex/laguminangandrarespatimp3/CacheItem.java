package com.bramemex.laguminangandrarespatimp3;

/**
 * One cached URL: the name of its file in the cache folder, its size, its state and whether its
 * file is in the cache.
 */
public class CacheItem
{
	public enum ItemState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String fileName = "";
	public int size;
	public ItemState state = ItemState.READY;
	public boolean cached;

	/**
	 * A new item each time, so a caller changing it changes no cache.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
