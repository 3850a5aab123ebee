/*
 * Wraps one news JSON object and reads its subject, body and time as strings, falling back to ""
 * on error. The time string is parsed into a Time.
 */
package fi.dalnovik.client;

import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem {
	JSONObject object;

	public NewsItem(JSONObject object) {
		this.object = object;
	}

	/* Returns string value or "" if any errors */
	public String getString(String key) {
		// A missing or unreadable key prints a stack trace and yields "".
		String val = "";
		try {
			val = object.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return val;
	}
	
	public String getSubject() {
		return getString( "subject" );
	}
	
	public String getBody() {
		return getString( "body" );
	}
	
	public Time getTime() {
		Time time = new Time();
		// The time field is expected as RFC 3339 text.
		time.parse3339(getString("time"));
		
		return time;
	}	
}
