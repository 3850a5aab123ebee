/*
 * Keeps the templates and favorite templates fetched from the API and builds row views for them.
 * fetch clears the list and sends two requests, each tagged through userdata. requestReady appends
 * the entries from each reply and flags those from the favorite request, so list order follows
 * reply order. getView builds a row for an index and hides it unless it belongs to the chosen tab.
 */
package fi.dalnovik.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter implementation for Templates listview.
 *
 */
public class Templates implements RequestListener {
	
	private List<Template> templates = new ArrayList<Template>();
	private LayoutInflater mInflater;
	
	protected Templates(Context context) {
		this.mInflater = LayoutInflater.from(context);
	}
	
	public void fetch() {
		// Clear list
		this.templates.clear();
		// Update templates
		DalnovikHttpRequest request = new DalnovikHttpRequest(this);
		// requestReady reads this tag to tell the two replies apart, since both share this
		// listener.
		request.userdata = "template";
		request.fetch("storage", "template");
		// Update Favorite templates
		DalnovikHttpRequest favoriteRequest = new DalnovikHttpRequest(this);
		favoriteRequest.userdata = "favorite";
		favoriteRequest.fetch("storage", "favorite");
	}
	
	// This method is called when HttpRequest has finished.
	// Response body is expected to hold a JSON object.
	public void requestReady(int respCode, String respData, Request req) {
		try {
			JSONObject json = (JSONObject)req.toJson().nextValue();
			JSONArray joTemplates = json.getJSONObject("storages").getJSONArray("storage");
			// Entries are appended rather than replaced, so a template returned by both requests
			// is listed twice, once as a favorite. A parse failure stops the loop and keeps the
			// entries already added.
			for (int i = 0; i < joTemplates.length(); i++) {
				Template template = new Template(joTemplates.getJSONObject(i));
				if (req.userdata.equals("favorite")) {	// is favorite template
					template.setAsFavorite();
				}
				this.templates.add(template);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int length() {
		return this.templates.size();
	}
	
	public Template itemAt(int position) {
		return this.templates.get(position);
	}
	
	public int getCount() {
		return this.length();
	}
	
	public Object getItem(int position) {
		return this.itemAt(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, int view_id) {
		// A new row is inflated on every call, and convertView-style reuse is not done.
		View view = this.mInflater.inflate(R.layout.listitem_template, null);
		Template t = this.itemAt(position);
		ImageView icon = ((ImageView)view.findViewById(R.id.listitem_template_icon));
		icon.setImageResource(Server.getServerIconId(t.getOsType()));
		TextView title = ((TextView)view.findViewById(R.id.listitem_template_title));
		title.setText(t.getTitle());
		TextView costs = ((TextView)view.findViewById(R.id.listitem_template_costs));
		costs.setText(t.getCost() + " cents / hour");
		// Show the view only if the template belongs to the requested view id
		// (0 = windows, 1 = linux, 2 = favorites).
		view.setVisibility(View.GONE);
		// Any other view_id leaves the row GONE.
		if (view_id == 0 && t.isWindows()) {
			view.setVisibility(View.VISIBLE);
		} else if (view_id == 1 && t.isLinux()) {
			view.setVisibility(View.VISIBLE);
		} else if (view_id == 2 && t.isFavorite()) {
			view.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	public void clean() {
		if (this.templates != null) {
			this.templates.clear();
		}
	}
}
