package com.valletix.http;

import android.util.Base64;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The single background worker that sends every Request. Run getInstance() as a Thread; stop()
 * ends it after the request it waits for, and the next getInstance() gives a new worker.
 */
public class Client implements Runnable {
	private static Client instance = null;
	private static final BlockingQueue<Request> queue = new LinkedBlockingQueue<Request>();
	private static String authorization = null;

	private volatile boolean running = true;

	public static synchronized Client getInstance() {
		if (instance == null)
			instance = new Client();
		return instance;
	}

	/**
	 * Every request sent after this call carries the account as HTTP basic authentication.
	 */
	public static void setCredentials(String username, String password) {
		authorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	public static void request(Request request) {
		queue.add(request);
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.running = false;
			instance = null;
		}
	}

	public void run() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		while (running) {
			Request request;
			try {
				request = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			HttpUriRequest httpRequest = (HttpUriRequest)request.getHttpRequest();
			if (authorization != null)
				httpRequest.setHeader("Authorization", authorization);
			DefaultHttpClient http = new DefaultHttpClient(params);
			HttpResponse response = null;
			try {
				response = http.execute(httpRequest);
			} catch (Exception e) {
				// No response at all: requestReady reports code 0 to the listener.
				e.printStackTrace();
			}
			request.requestReady(response);
			http.getConnectionManager().shutdown();
		}
	}
}
