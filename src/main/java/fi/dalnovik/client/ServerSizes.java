/*
 * Lists the available server sizes in an Android list view. fetch requests "server_size" with this
 * adapter as the listener. requestReady parses the reply, replaces the whole list and calls
 * notifyDataSetChanged so the view redraws. getView formats each entry as its core count and
 * memory in a recycled row.
 */
package fi.dalnovik.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;
import com.valletix.utils.ConvertHuman;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSizes extends BaseAdapter implements RequestListener {
	private LayoutInflater mInflater;
	private List<ServerSize> sizes = new ArrayList<ServerSize>();
	
	protected ServerSizes(Context context){
		mInflater = LayoutInflater.from(context);
	}
	
	public void fetch(){
		DalnovikHttpRequest request = new DalnovikHttpRequest(this);
		request.fetch("server_size");
	}

	@Override
	public void requestReady(int responseCode, String responseData, Request request) {
		JSONArray joSizes;
		try {
			JSONObject o = (JSONObject)request.toJson().nextValue();
			joSizes = o.getJSONObject("server_sizes").getJSONArray("server_size");
			// The list is cleared only after the reply has parsed as far as the array, so a failed
			// request keeps the previous sizes. A failure partway through the loop leaves a
			// partial list with no redraw.
			this.sizes.clear();
			for(int i = 0; i < joSizes.length(); i++) {
				ServerSize size = new ServerSize(joSizes.getJSONObject(i));
				this.sizes.add(size);
			}
			this.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int length() {
		return sizes.size();
	}
	
	public ServerSize itemAt(int index) {
		return sizes.get(index);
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
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			// A row is inflated only when no recycled view is passed in.
			convertView = mInflater.inflate(R.layout.listitem_resource, null);
		}
		ServerSize flavor = this.itemAt(position);
		String core, mem;
		// A core count of zero is shown as a shared core; for example, 4 gives "4 cores".
		if (flavor.getCoreNumber()==0) core = "Shared core";
		else core = flavor.getCoreNumber()+" cores";
		mem = ConvertHuman.memory_M(flavor.getMemoryAmount());
		TextView secondline = ((TextView)convertView.findViewById(R.id.listitem_resource_info));
		secondline.setText(core+", "+mem+" RAM");
		return convertView;
	}

	public void clean() {
		if(this.sizes!=null) this.sizes.clear();
	}
	
}
