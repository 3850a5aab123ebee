package fi.dalnovik.client;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared list of zones fetched from the API.
 */
public class Zones implements RequestListener {
	
	private static Zones instance = null;
	/**
	 * The list is static and shared by all callers; the instance exists only to act as the request
	 * listener.
	 */
	private static List<Zone> zones = new ArrayList<Zone>();
	
	protected Zones() {}
	
	/**
	 * Singleton -> re-use this one object for all
	 * calls from anywhere in the application.
	 */
	public static Zones getInstance() {
		if (Zones.instance == null) {
			Zones.instance = new Zones();
		}
		return Zones.instance;
	}
	
	public static void updateZones() {
		Zones zones = Zones.getInstance();
		DalnovikHttpRequest request = new DalnovikHttpRequest(zones);
		request.fetch("zone");
	}
	
	// This method is called when HttpRequest has finished.
	// Response body is expected to hold a JSON object.
	public void requestReady(int respCode, String respData, Request req) {
		try {
			JSONObject json = (JSONObject)req.toJson().nextValue();
			JSONArray joZones = json.getJSONObject("zones").getJSONArray("zone");
			// Cleared only after the outer structure has parsed, so a malformed response keeps the
			// old list; an error inside the loop leaves it partly filled.
			Zones.zones.clear();
			for (int i = 0; i < joZones.length(); i++) {
				Zone zone = new Zone(joZones.getJSONObject(i));
				Zones.zones.add(zone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int length() {
		return Zones.zones.size();
	}
	
	public static Zone itemAt(int position) {
		return Zones.zones.get(position);
	}
	
	public static void clean() {
		if (Zones.zones != null) {
			Zones.zones.clear();
		}
	}
	
	/**
	 * Returns the first zone whose id equals tag, or null when none match or the list is empty.
	 */
	public static Zone findZone(String tag) {
		Zone zone = null;
		for (int i = 0; i < Zones.zones.size(); i++) {
			Zone z = Zones.zones.get(i);
			if (z.getId().equals(tag)) {
				zone = z;
				break;
			}
		}
		return zone;
	}
}
