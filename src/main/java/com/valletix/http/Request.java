/*
 * Builds an HTTP request from a protocol, host, port, path, query parameters, headers and body
 * text, then passes this object to Client.request. When requestReady receives the response, it
 * stores the status code and body text in responseCode and responseData. It then runs itself as an
 * AsyncTask whose background step only passes the response through, so onPostExecute runs on the
 * UI thread. There an error dialog may be shown and the listener gets the stored results. Callers
 * set the address, headers and body before calling httpGet, httpPost, httpPut or httpDelete;
 * requestReady comes after that.
 */
package com.valletix.http;

import android.os.AsyncTask;

import com.valletix.utils.SimpleDialog;

import fi.dalnovik.client.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Request extends AsyncTask<HttpResponse, Integer, HttpResponse> {
	private String sProto = "http";
	private String sHost = null;
	/**
	 * -1 leaves the port undefined in the URI built by request(), so the scheme's default port
	 * applies.
	 */
	private int iPort = -1;
	private String sPath = "";
	private RequestListener requestListener = null;
	/**
	 * Holds the request built by the last request() call; it is reset to null at the start of each
	 * build and read through getHttpRequest.
	 */
	private HttpRequest request = null;
	/**
	 * Sent as the body only for POST and PUT; other methods ignore it.
	 */
	private String postData = "";

	public String userdata;

	/**
	 * 0 with a null responseData means no response has been read yet or reading it failed.
	 */
	public int responseCode = 0;
	public String responseData = null;

	private Hashtable<String,String> hHeaders = new Hashtable<String,String>();
	private Hashtable<String,String> hQuery = new Hashtable<String,String>();
	/**
	 * Caller-owned values that travel with the request, so a listener can read them from the
	 * Request it is given; ints are stored as decimal strings.
	 */
	private Hashtable<String,String> userData = new Hashtable<String,String>();

	public Request() { }

	public Request(RequestListener requestlistener) {
		this.requestListener = requestlistener;
	}

	/**
	 * Reads the body line by line and ends every line with "\n", so "a\r\nb" becomes "a\nb\n" and
	 * an empty body gives "". Bytes are decoded with the platform default charset.
	 */
	public String getResponse(HttpResponse response)
			throws IllegalStateException, IOException {

		// Pull content stream from response
		HttpEntity entity = response.getEntity();
		InputStream inputStream;
		inputStream = entity.getContent();

		// Read response into a buffered stream
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
		String line = null;
		StringBuilder builder = new StringBuilder();

		while ((line = reader.readLine()) != null) {
			builder.append(line + "\n");
		}

		inputStream.close();

		return builder.toString();
	}

	public void request(String type) throws URISyntaxException, ClientProtocolException, IOException {
		String query = null;
		String queryKey;
		String queryValue;
		// Hashtable enumeration order is unspecified, so the order of query parameters can vary.
		// With no parameters query stays null, and the URI gets no "?".
		for (Enumeration<String> e = hQuery.keys();e.hasMoreElements();) {
			queryKey = e.nextElement();
			queryValue = hQuery.get(queryKey);
			if(query!=null)
				query += "&";
			else
				query = new String();
			query += queryKey+"="+queryValue;
		}

		// Cleared first so that if the URI constructor throws, getHttpRequest returns null rather
		// than the previous request.
		request = null;
		URI uri = new URI(sProto, null, sHost, iPort, sPath, query, null);
		// Matching is case-sensitive, and any string other than POST, DELETE or PUT, "get"
		// included, produces a GET.
		if(type.equals("POST")) {
			request = new HttpPost(uri.toString());
			((HttpPost) request).setEntity(new StringEntity(postData));
		}
		else if(type.equals("DELETE")) {
			request = new HttpDelete(uri.toString());
		}
		else if(type.equals("PUT")) {
			request = new HttpPut(uri.toString());
			((HttpPut) request).setEntity(new StringEntity(postData));
		}
		else {
			request = new HttpGet(uri.toString());
		}

		// setHeader replaces any header of the same name, and each name appears once because the
		// map keys are unique.
		for (Enumeration<String> e = hHeaders.keys();e.hasMoreElements();) {
			String key = e.nextElement();
			String value = hHeaders.get(key);
			request.setHeader(key, value);
		}
		// Passes the whole object, so the receiver can reach the built request through
		// getHttpRequest.
		Client.request(this);

	}

	/**
	 * true only means that no exception was thrown while building and handing off the request; it
	 * says nothing about the HTTP status, which arrives later in requestReady.
	 */
	public boolean httpGet() {
		try {
			request("GET");
		} catch (Exception e) {
			// ClientProtocolException, URISyntaxException, IOException 
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The POST body is whatever setPostData stored, or an empty body if it was never called.
	 */
	public boolean httpPost() {
		try {
			request("POST");
		} catch (Exception e) {
			// ClientProtocolException, URISyntaxException, IOException 
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean httpDelete() {
		try {
			request("DELETE");
		} catch (Exception e) {
			// ClientProtocolException, URISyntaxException, IOException 
			e.printStackTrace();
			return false;
		}
		return true;
	} 
	
	public boolean httpPut() {
		try {
			request("PUT");
		} catch (Exception e) {
			// ClientProtocolException, URISyntaxException, IOException 
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Only scheme, host, port and path are taken; any query or fragment in the string is dropped,
	 * so query parameters must go through addQueryParam. A URL without a port gives -1. On a parse
	 * error the earlier values stay unchanged.
	 */
	public void setUrl(String url) {
		try {
			URI uri = new URI(url);
			this.sProto = uri.getScheme();
			this.sHost = uri.getHost();
			this.iPort = uri.getPort();
			this.sPath = uri.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setHost(String host) {
		this.sHost = host;
	}

	public void setPort(int port) {
		this.iPort = port;
	}

	public void setPath(String path) {
		this.sPath = path;
	}

	public void addHeader(String key, String value) {
		this.hHeaders.put(key, value);
	}

	/**
	 * A repeated key overwrites the earlier value, so each parameter name is sent once.
	 */
	public void addQueryParam(String key, String value) {
		this.hQuery.put(key, value);
	}

	public void addContentParam(String key, String value) {
	}

	public void setPostData(String data) {
		this.postData = data;
	}

	public HttpRequest getHttpRequest() {
		return request;
	}

	/**
	 * Any failure while reading resets the state to code 0 and null data, and execution still
	 * continues. AsyncTask allows execute only once per instance, so this can run once per Request
	 * object.
	 */
	public void requestReady(HttpResponse httpResponse) {
		try {
			responseCode = httpResponse
					.getStatusLine()
					.getStatusCode();
			responseData = getResponse(httpResponse);
		}catch ( Exception e ) {
			responseCode = 0;
			responseData = null;
		}

		this.execute(httpResponse);	
	}

	/**
	 * Returns a tokenizer only; the caller's nextValue does the parsing. The exception here marks
	 * a response that was never read.
	 */
	public JSONTokener toJson() throws Exception {
		if( responseData == null )
			throw new Exception("invalid request data");
		return new JSONTokener( responseData );
	}

	@Override
	protected HttpResponse doInBackground(HttpResponse... params) {
		// No background work is done; the task exists only to get onPostExecute onto the UI
		// thread.
		return params[0];
	}

	@Override
	protected void onPostExecute (HttpResponse parameter) {
		// Covers codes 400 and above except 404. For example, 500 shows a dialog, 404 does not,
		// and the failure code 0 never does.
		if (responseCode != 404 && responseCode >= 400) {
			String buff = "Request failed for unknown reason";
			try {
				// Expects a body shaped like {"error":{"error_message":"..."}}; any other shape
				// keeps the default text.
				JSONObject o = (JSONObject)toJson().nextValue();
				o = o.getJSONObject("error");
				buff = o.getString("error_message");
			}
			catch (Exception e) {
				// Server didn't pass us valid response -> failback to default fail message
			}
			
			try {
				// Show dialog only if there's active activity on the screen
				if( MainActivity.getContext()!=null )
					SimpleDialog.showNotification(MainActivity.getContext(), "Request failure", buff);
			}catch(Exception e) {
				e.printStackTrace();
			}
				
		}
		
		// Called on every outcome, failures included, and after any dialog.
		if(requestListener!=null)
			requestListener.requestReady(responseCode, responseData,this);
	}

	public void setUserdata(String key, String value) {
		userData.put(key,value);
	}

	public String getUserdata(String key) {
		return userData.get(key);
	}

	public void setUserdataInt(String key, int value) {
		userData.put(key, ((Integer)value).toString() );
	}

	/**
	 * A missing key gives Integer.valueOf(null), which throws NumberFormatException.
	 */
	public int getUserdataInt(String key) {
		String value = userData.get(key);
		return Integer.valueOf(value);
	}
}
