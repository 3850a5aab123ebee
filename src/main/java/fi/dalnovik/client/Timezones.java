/*
 * Keeps one shared list of time zone names from the API. updateTimezones sends a timezone request
 * with the singleton as listener. requestReady refills the static list, which the static length,
 * itemAt and clean then read.
 */
package fi.dalnovik.client;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Timezones implements RequestListener {
	
	private static Timezones instance = null;
	/**
	 * Static, so every instance that receives a reply shares this one list.
	 */
	private static List<Timezone> timezones = new ArrayList<Timezone>();
	
	protected Timezones() {}
	
	/**
	 * Singleton -> re-use this one object for all
	 * calls from anywhere in the application.
	 */
	public static Timezones getInstance() {
		if (Timezones.instance == null) {
			Timezones.instance = new Timezones();
		}
		return Timezones.instance;
	}
	
	public static void updateTimezones() {
		Timezones timezones = Timezones.getInstance();
		DalnovikHttpRequest request = new DalnovikHttpRequest(timezones);
		request.fetch("timezone");
	}
	
	// This method is called when HttpRequest has finished.
	// Response body is expected to hold a JSON object.
	public void requestReady(int respCode, String respData, Request req) {
		try {
			JSONObject json = (JSONObject)req.toJson().nextValue();
			JSONArray joTimezones = json.getJSONObject("timezones").getJSONArray("timezone");
			// The list is cleared only after both JSON lookups succeed, so a malformed reply keeps
			// the previous list. An error inside the loop leaves a partial list.
			Timezones.timezones.clear();
			for (int i = 0; i < joTimezones.length(); i++) {
				Timezone timezone = new Timezone(joTimezones.getString(i));
				Timezones.timezones.add(timezone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int length() {
		return Timezones.timezones.size();
	}
	
	public static Timezone itemAt(int position) {
		return Timezones.timezones.get(position);
	}
	
	public static void clean() {
		if (Timezones.timezones != null) {
			Timezones.timezones.clear();
		}
	}
}
