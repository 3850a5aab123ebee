/*
 * Callback through which a Request hands over its status code, body text and itself.
 */
package com.valletix.http;

public interface RequestListener {
	public void requestReady(int responseCode, String data, Request request);
}
