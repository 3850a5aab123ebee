/*
 * Holds NewsItem objects parsed from a JSON response and fills list row views from them. fetch
 * starts a DalnovikHttpRequest with this object as its listener. requestReady reads
 * {"news":{"news_item":[...]}}, appends each element and notifies every registered UpdateListener
 * with the name "news".
 */
package fi.dalnovik.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News implements RequestListener, UpdateListener {
	private List<NewsItem> items = new ArrayList<NewsItem>();  
	private List<UpdateListener> updateListeners = new ArrayList<UpdateListener>();
	private Context context = null;
	private LayoutInflater mInflater;
	
    public News( Context context_ ) {
    	this.context = context_;
    	mInflater = LayoutInflater.from(context);
    }
    
    public void fetch() {
    	DalnovikHttpRequest r = new DalnovikHttpRequest(this);
    	r.fetch("news", "0,5");
    }
   
    public void add( NewsItem item ) {
    	items.add(item);
    	
    }

	@Override
	public void requestReady(int responseCode, String responseData,
			Request request) {
		JSONObject root;
		// This local array shadows the field of the same name; add() writes to the field.
		JSONArray items = null;
		try {
			root = (JSONObject)request.toJson().nextValue();
			root = root.getJSONObject( "news" );
			items = root.getJSONArray( "news_item" );
		} catch (Exception e) {
			e.printStackTrace();
		} 

		// When parsing fails, the method returns without notifying listeners.
		if( items == null ) {
			return;
		}
		
		// An element that is not a JSON object is skipped, and the loop continues.
		for( int i=0;i<items.length();i++ ) {
			try {
				NewsItem item = new NewsItem( items.getJSONObject(i) );
			
				add( item );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		updateView("news");
		
	}

       
	public int getCount() {
           return items.size();
	}

	
	public Object getItem(int position) {
           return items.get(position);
	}


	public long getItemId(int position) {
           return position;
	}


	/**
	 * Reuses convertView when one is passed and inflates a new row only when it is null, then sets
	 * the title and body text.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
 
        if (convertView == null) { 
        	convertView = mInflater.inflate(R.layout.listitem_news, null);
        }
 
        NewsItem meta = (NewsItem) getItem(position);

        ((TextView)convertView.findViewById(R.id.listitem_news_title) ).setText( meta.getSubject() );
        ((TextView)convertView.findViewById(R.id.listitem_news_description) ).setText( meta.getBody() );

        return convertView;
    }


	@Override
	public void updateView(String name) {
		for(int i = 0;i<updateListeners.size();i++) {
			// Every listener receives "news", whatever name was passed in.
			updateListeners.get(i).updateView("news");
		}		
	}
	
	public void addUpdateListener( UpdateListener object ) {
		updateListeners.add(object);
	}


	@Override
	public void delayedUpdate() {
	}
}
