package com.bramemex.laguminangandrarespatimp3;

import android.os.Binder;

/**
 * Returned from onBind: hands a client bound in the same process the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
