package fi.dalnovik.client;

import org.json.JSONObject;

/**
 * One zone of the list that Zones parses.
 */
public class Zone {

	private String id = null;

	public Zone(JSONObject data) {
		this.id = data.optString("id");
	}

	public String getId() { return this.id; }
}
