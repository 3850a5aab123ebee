/*
 * Keeps a list of Event objects filled from a JSON response and tells registered UpdateListeners
 * when new data has arrived. fetch empties the list and starts a DalnovikHttpRequest with this
 * object as its listener. requestReady reads {"events":{"event":[...]}}, appends each element and
 * notifies every listener with the name "events".
 */
package fi.dalnovik.client;

import android.content.Context;
import android.view.LayoutInflater;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Events implements RequestListener, UpdateListener {
	private List<Event> items = new ArrayList<Event>();
	private List<UpdateListener> updateListeners = new ArrayList<UpdateListener>();
	private Context context = null;
	private LayoutInflater mInflater;

	public Events( Context context_ ) {
		this.context = context_;
		mInflater = LayoutInflater.from(context);
	}

	public void fetch() {
		// Cleared before the request goes out, so the list is empty until the response arrives.
		items.clear();
		DalnovikHttpRequest r = new DalnovikHttpRequest(this);
		r.fetch("events", "0,10");

	}

	public void add( Event item ) {
		items.add(item);

	}

	@Override
	public void requestReady(int responseCode, String responseData,
			Request request) {
		JSONObject root;
		// This local array shadows the field of the same name; add() still writes to the field.
		JSONArray items = null;
		try {
			root = (JSONObject)request.toJson().nextValue();
			root = root.getJSONObject( "events" );
			items = root.getJSONArray( "event" );
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When the response cannot be parsed, listeners are not notified.
		if( items == null ) {
			return;
		}

		// An element that is not a JSON object is skipped, and the rest are still added.
		for( int i=0;i<items.length();i++ ) {
			try {
				Event event = new Event( items.getJSONObject(i) );

				add( event );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		updateView("events");

	}


	public int getCount() {
		return items.size();
	}


	public Object getItem(int position) {
		return items.get(position);
	}


	/**
	 * The position doubles as the id, so ids are not stable across fetches.
	 */
	public long getItemId(int position) {
		return position;
	}


	@Override
	public void updateView(String name) {
		for(int i = 0;i<updateListeners.size();i++) {
			// Every listener receives "events", whatever name was passed in.
			updateListeners.get(i).updateView("events");
		}
	}

	public void addUpdateListener( UpdateListener object ) {
		updateListeners.add(object);
	}

	@Override
	public void delayedUpdate() {
	}
}
