/*
 * Keeps the servers shown in an Android list view. The list starts with a placeholder Server built
 * from null, whose empty title marks it as the "create new server" row. fetch requests all
 * servers, and requestReady wraps each JSON entry in a Server and adds it. add skips any uuid
 * already present, registers this adapter as the server's update listener and starts that server's
 * own fetch. Update and delayed-update calls from servers are passed on to this adapter's own
 * listeners, so a server change redraws the list and reaches whatever listens here.
 */
package fi.dalnovik.client;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Servers extends BaseAdapter implements RequestListener, UpdateListener {
	private LayoutInflater mInflater;
	private List<Server> items = new ArrayList<Server>();
	private List<UpdateListener> updateListeners = new ArrayList<UpdateListener>();
	
	public Servers(Context context){
		mInflater = LayoutInflater.from(context);
		// With no data, the placeholder's uuid and title are empty strings, so its fetch does
		// nothing because isCreateServer is true.
		Server server = new Server(null);
		this.add(server);
	}
	
	/**
	 * Drops every server whose deleted flag is set, without calling notifyDataSetChanged itself.
	 */
	public void refresh(){
		for(int i=0; i < this.items.size(); i++){
			Server server = (Server) this.getItem(i);
			if(server.deleted) {
				this.items.remove(i);
				// stay on the same index, the next item moved into it
				i--;
			}
		}
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if(view == null){
			view = mInflater.inflate(R.layout.listitem_server, null);
		}
		
		Server server = ((Server)this.getItem(position));
		String title = server.getTitle();
		String core_count = "" + server.getCoreCount();
		// Zero and the -1 error value from getCoreCount both show as one shared core.
		if(server.getCoreCount() <= 0) core_count = "1 (shared)";
		
		//icon
		ImageView icon = (ImageView)view.findViewById(R.id.listitem_server_icon);
		icon.setImageResource(Server.getServerIconId(server.getOsType()));
		// state icon
		ImageView state_icon = (ImageView)view.findViewById(R.id.listitem_server_state);
		// The placeholder row gets the green icon here and is then switched to blue below, once
		// its empty title identifies it.
		if(server.getState().equals("started") || title.equals("")) state_icon.setImageResource(R.drawable.server_state_green);
		else if(server.getState().equals("maintenance")) state_icon.setImageResource(R.drawable.server_state_maintenance);
		else if(server.getState().equals("stopped")) state_icon.setImageResource(R.drawable.server_state_stopped);
		else state_icon.setImageResource(R.drawable.server_state_error);
		//is it the create object?
		if(title.equals("")) {
			title = "Create new server";
			state_icon.setImageResource(R.drawable.server_state_blue);
			((TextView)view.findViewById(R.id.listitem_server_cores)).setVisibility(View.INVISIBLE);
			((TextView)view.findViewById(R.id.listitem_server_cores_desc)).setVisibility(View.INVISIBLE);
			((TextView)view.findViewById(R.id.listitem_server_memory)).setVisibility(View.INVISIBLE);
			((TextView)view.findViewById(R.id.listitem_server_memory_desc)).setVisibility(View.INVISIBLE);
		} else {
			((TextView)view.findViewById(R.id.listitem_server_title)).setTextColor(Color.BLACK);
			((TextView)view.findViewById(R.id.listitem_server_cores)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.listitem_server_cores_desc)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.listitem_server_memory)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.listitem_server_memory_desc)).setVisibility(View.VISIBLE);
		}
		((TextView)view.findViewById(R.id.listitem_server_title)).setText(title);
		((TextView)view.findViewById(R.id.listitem_server_cores)).setText(core_count);
		((TextView)view.findViewById(R.id.listitem_server_cores_desc)).setText(server.getCoreCount() > 1 ? "cores" : "core");
		// The memory field shows getMemorySize divided by 1024: 512 gives "0.5" through float
		// division, while 2048 gives "2" through integer division.
		String mem = "";
		if(server.getMemorySize() > 0) {
			if(server.getMemorySize() < 1024) mem = "" + server.getMemorySize() / 1024.0f;
			else mem = "" + server.getMemorySize() / 1024;
		}
		((TextView)view.findViewById(R.id.listitem_server_memory)).setText(mem);
		
		return view;
	}
	
	/**
	 * Totals cover real servers only and skip the placeholder. Any state other than "started",
	 * including maintenance, counts as offline, and negative error values are left out of the
	 * sums. Memory is reported divided by 1024 using integer division; for example, 1536 plus 512
	 * gives "2".
	 */
	public Hashtable<String, String> getStatistics() {
		Hashtable<String, String> stats = new Hashtable<String, String>();
		int online = 0, offline = 0, cores = 0, memory = 0, storage = 0;
		for(int i=0; i < this.items.size(); i++){
			Server server = this.items.get(i);
			if(server.isCreateServer()) continue;
			if(server.getState().equals("started")) online++;
			else offline++;
			int n;
			n = server.getCoreCount();
			if(n > 0) cores += n;
			n = server.getMemorySize();
			if(n > 0) memory += n;
			n = server.getStorageSize();
			if(n > 0) storage += n;
		}
		stats.put("online", ""+online);
		stats.put("offline", ""+offline);
		stats.put("corecount", ""+cores);
		stats.put("memory", ""+memory/1024);
		stats.put("storage", ""+storage);
		return stats;
	}
	
	/**
	 * Duplicates are matched by uuid string, so a second server with the same uuid is dropped
	 * before it gets a listener or a fetch.
	 */
	public void add(Server server){
		// check if already added
		for(int i = 0; i < this.items.size(); i++) {
			if ( this.items.get(i).getUuid().equals(server.getUuid()) ) {
				return;
			}
		}
		// if not add new
		this.items.add(server);
		server.addUpdateListener(this);
		this.notifyDataSetChanged();
		server.fetch();
	}
	
	public void fetch(){
		DalnovikHttpRequest request = new DalnovikHttpRequest(this);
		request.fetch("server");
	}
	
	public void requestReady(int responseCode, String responseData, Request request) {
		JSONArray servers = null;
		try {
			JSONObject o = (JSONObject)request.toJson().nextValue();
			servers = o.getJSONObject("servers").getJSONArray("server");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the reply could not be parsed, nothing is added and no listener is told. A single
		// unreadable entry is skipped while the rest are still added.
		if(servers!=null){
			for(int i = 0; i < servers.length(); i++) {
				try {
					Server server = new Server(servers.getJSONObject(i));
					this.add(server);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			this.updateView("server");
		}
	}
	
	
	public void addUpdateListener(UpdateListener listener) {
		this.updateListeners.add(listener);
	}
	
	/**
	 * Redraws this list first, then tells each listener that "servers" changed, whatever string
	 * the caller passed.
	 */
	public void updateView(String string){
		this.notifyDataSetChanged();
		for (int i = 0; i < this.updateListeners.size(); i++) {
			updateListeners.get(i).updateView("servers");
		}
	}
	
	public void delayedUpdate() {
		for (int i = 0; i < updateListeners.size(); i++) {
			updateListeners.get(i).delayedUpdate();
		}
	}

	public void clean() {
		if(items!=null)items.clear();
		if(updateListeners!=null)updateListeners.clear();
	}
}
