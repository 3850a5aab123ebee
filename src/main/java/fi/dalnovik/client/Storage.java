/*
 * Wraps one storage entry from a server's JSON and fills in its details later. The constructor
 * keeps the given object. fetch asks the API for storage/<uuid> with this instance as listener.
 * requestReady stores the reply's storage object and tells the optional UpdateListener. Address
 * and type come from the given object, while size, title and uuid come only from the fetched
 * details.
 */
package fi.dalnovik.client;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage attached to a server, with details fetched from the API.
 *
 */
public class Storage implements RequestListener {

	private JSONObject object = null;
	private JSONObject details = null;
	private UpdateListener updateListener = null;
	
	public Storage(JSONObject o) {
		object = o;
	}
	
	public Storage(JSONObject o, UpdateListener listener) {
		object = o;
		updateListener = listener;
	}
	
	public void fetch() {
		try {
			DalnovikHttpRequest r = new DalnovikHttpRequest(this);
			// A missing storage key is printed and no request is sent.
			r.fetch("storage", object.getString("storage"));
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	// -----------------------------------------------------------------------
	
	public String getAddress() {
		String address = "";
		try {
			address = object.getString("address");
		} catch (JSONException e) { e.printStackTrace(); }
		return address;
	}
	
	public int getSize() {
		int size = 0;
		// Until a fetch reply has been stored, or if the key is missing, these details getters
		// return 0 or an empty string.
		if (details != null) {
			try {
				size = details.getInt("size");
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return size;
	}
	
	public String getTitle() {
		String title = "";
		if (details != null) {
			try {
				title = details.getString("title");
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return title;
	}
	
	public String getType() {
		String type = "";
		try {
			type = object.getString("type");
		} catch (JSONException e) { e.printStackTrace(); }
		return type;
	}

	public String getUuid() {
		String value = "";
		if (details != null) {
			try {
				value = details.getString("uuid");
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return value;
	}
	
	// -----------------------------------------------------------------------
	// This method is called when HttpRequest has finished.
	// Response body is expected to hold a JSON object.
	public void requestReady(int respCode, String respData, Request req) {
		// The response code is not checked. Any body that parses to an object with a storage
		// member replaces details. Any failure, including a non-object body failing the cast, is
		// printed and leaves details as they were.
		try {
			JSONObject json = (JSONObject)req.toJson().nextValue();
			this.details = json.getJSONObject("storage");
			if (this.updateListener != null)
				this.updateListener.updateView("storage");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
