/*
 * Wraps one IP address JSON object, exposing its address text and whether its access field marks
 * it public. Lookups fall back to "" when the object is null or the key is missing.
 */
package fi.dalnovik.client;

import org.json.JSONException;
import org.json.JSONObject;

public class IPAddress {
	private JSONObject object = null;

	public IPAddress(JSONObject object) {
		this.object = object;
	}

	/* Returns string value or "" if any errors */
	public String getString(String key) {
		String value = "";
		if( object!=null ) {
			try {
				value = object.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public String getIp() {
		return getString( "address" );
	}
	
	public boolean isPublic() {
		String access = getString( "access" );
		// The comparison is exact and case-sensitive; any other value, or a missing field, counts
		// as not public.
		if( access.equals("public") )
			return true;
		else
			return false;
	}
}
