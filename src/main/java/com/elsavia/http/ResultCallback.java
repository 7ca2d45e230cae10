/*
 * Receives either a typed result or an error code with its message.
 */
package com.elsavia.http;

public interface ResultCallback<T> {
	
	public void onSuccess(T result);
	
	public void onError(int code, String errorMessage);
}
