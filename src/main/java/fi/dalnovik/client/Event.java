/*
 * Wraps one event JSON object and reads its fields as strings, falling back to "" on error. The
 * type is mapped to a readable subject, and the time string is parsed into a Time.
 */
package fi.dalnovik.client;

import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	JSONObject object;

	public Event(JSONObject object) {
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
	
	public String getType() {
		return getString( "type" );
	}
	
	public String getSubject() {
		String ret = "";
		
		// Any type not listed here gives an empty subject.
		if( getType().equals( "server_create" ) )
			ret = "Server created";
		else if( getType().equals( "server_modify" ) )
			ret = "Server modified";
		else if( getType().equals( "server_start" ) )
			ret = "Server started";
		else if( getType().equals( "server_stop" ) )
			ret = "Server stopped";
		else if( getType().equals( "server_shutdown" ) )
			ret = "Server shutdown";
		else if( getType().equals( "server_error" ) )
			ret = "Server failure";
		
		return ret;
		 
	}
	
	public String getServerUuid() {
		return getString("server");
	}
	
	public Time getTime() {
		Time time = new Time();
		// The time field is expected as RFC 3339 text.
		time.parse3339(getString("time") );
		
		return time;
	}
}
