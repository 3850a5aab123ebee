package fi.dalnovik.client;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;
import com.valletix.utils.ConvertHuman;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server implements RequestListener, UpdateListener {
	private JSONObject object = null;
	private List<UpdateListener> updateListeners = new ArrayList<UpdateListener>();
	private List<Storage> storages = new ArrayList<Storage>();
	private boolean internal_maintenance = false;
	// stats
	public boolean deleted = false;

	
	/**
	 * Data may be null. The "create new server" placeholder is built that way, and every getter
	 * then falls back to "".
	 */
	public Server(JSONObject data) {
		object = data;
	}
	
	/*
	 * Icon map for the server os. Custom icon is given as default
	 */
	public static int getServerIconId(String os_type) {
		// Unknown types keep the custom icon. Each match overwrites id, so the last matching check
		// wins.
		int id = R.drawable.server_custom;
		if (os_type.equals("centos")) { 		id = R.drawable.server_centos; }
		if (os_type.equals("debian")) { 		id = R.drawable.server_debian; }
		if (os_type.equals("fedora")) { 		id = R.drawable.server_fedora; }
		if (os_type.equals("freebsd")) { 		id = R.drawable.server_freebsd; }
		if (os_type.equals("ubuntu")) { 		id = R.drawable.server_ubuntu; }
		if (os_type.equals("windows2003")) { 	id = R.drawable.server_windows2003; }
		if (os_type.equals("windows2008")) { 	id = R.drawable.server_windows2008; }
		return id;
	}
	
	/*
	 * Updates internal object
	 */
	public void fetch() {
		// The placeholder has no uuid, so nothing is requested for it.
		if(!this.isCreateServer()){
			DalnovikHttpRequest r = new DalnovikHttpRequest(this);
			r.fetch("server", this.getString("uuid"));
		}
	}
	
	/*
	 * Updates internal object
	 */
	public void fetchStorages()  {
		fetchStorages(false);
	}
	
	/*
	 * Updates internal object
	 */
	public void fetchStorages(boolean force)  {
		// Once storages are loaded, only a forced call reloads them.
		if (storages.size() > 0 && !force) return;
		try {
			if (object.has("storage_devices")) {
				JSONArray devices = object.getJSONObject("storage_devices").getJSONArray("storage_device");
				// Devices are matched to Storage objects by position. New positions get a new
				// Storage, and existing ones are only refetched.
				if (devices.length() != storages.size() || force) {
					for(int i = 0; i < devices.length(); i++) {
						if (storages.size() <= i) {
							Storage storage = new Storage(devices.getJSONObject(i), this);
							storages.add(storage);
							storage.fetch();
						} else {
							storages.get(i).fetch();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Notifies all listeners to call their notifyDatasetChanged
	 */
	public void update(){
		for (int i = 0; i < updateListeners.size(); i++) {
			updateListeners.get(i).updateView("server");
		}
	}
	
	/*
	 * RequestListener interface. this is the callback from request for the "fetch" method.
	 */
	public void requestReady(int responseCode, String responseData, Request request) {
		try {
			// The body is read from the request object, not from responseData.
			JSONObject o = (JSONObject)request.toJson().nextValue();
			if(o.has("server")) {
				// The server data is replaced before listeners are notified, so they read the new
				// values. fetchStorages is not forced here, so storages load only once.
				object = o.getJSONObject("server");
				this.update();
				this.fetchStorages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Returns the extracted string from the server object.
	 * 
	 * @param key the name of the value to find
	 * @return the value of key or "" failed
	 */
	public String getString(String key){
		// A missing key or null object gives "". Callers test the length rather than null.
		String value = "";
		if(object != null) {
			try {
				value = object.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/*
	 * Return true when server is intented to create one
	 */
	public boolean isCreateServer(){
		// A server with neither title nor hostname is treated as the placeholder.
		return this.getTitle().length() < 1;
	}
	
	/*
	 * A typed getString("uuid")
	 */
	public String getUuid(){
		return this.getString("uuid");
	}
	
	/*
	 * A typed getString("title") or getHostname() if title is empty
	 */
	public String getTitle(){
		String title = this.getString("title");
		if(title.length() < 1) title = this.getHostname();
		return title;
	}
	
	/*
	 * A typed getString("hostname")
	 */
	public String getHostname(){
		return this.getString("hostname");
	}
	
	/*
	 * A typed getString("state") or internal "internal_maintenance" if internal variable is set.
	 */
	public String getState(){
		// The internal flag takes precedence over the state sent by the server.
		return this.internal_maintenance ? "internal_maintenance" : this.getString("state");
	}
	
	/*
	 * A typed getString("core_number"). -1 or less for errors
	 */
	public int getCoreCount(){
		// Gives -1 when the value is missing or not an integer. 0 means a shared core, as
		// getCoreString shows.
		int i = -1;
		try {
			i = Integer.parseInt(this.getString("core_number"));
		} catch (Exception e) {}
		return i;
	}
	
	/*
	 * A prepared core_number with word "core" when required.
	 */
	public String getCoreString(){
		int core_number = this.getCoreCount(); 
		String core_string;
		// Below 0 gives "", 0 gives "1 core (shared)", and 4 gives "4 cores".
		if(core_number < 0) 		core_string = "";
		else if(core_number == 0) 	core_string = "1 core (shared)";
		else if(core_number == 1) 	core_string = "1 core";
		else 						core_string = core_number + " cores";
		return core_string;
	}
	
	/*
	 * A typed getString("memory_amount"). -1 or less for errors
	 */
	public int getMemorySize(){
		int i = -1;
		try {
			i = Integer.parseInt(this.getString("memory_amount"));
		} catch (Exception e) {}
		return i;
	}
	
	/*
	 * Memory amount with MB or GB.
	 */
	public String getMemString(){
		// An empty value gives "". Integer.decode also accepts hex such as "0x400", and
		// non-numeric text throws NumberFormatException out of this method.
		String s, sAmount = this.getString("memory_amount");
		if(sAmount.equals("")) s = "";
		else {
			double size = Integer.decode(sAmount).intValue();
			s = ConvertHuman.memory_M(size);
		}
		return s;
	}
	
	/*
	 * Returns the summed size of the storages of type "disk".
	 */
	public int getStorageSize() {
		int size = 0;
		for(int i =0; i < storages.size(); i++) {
			Storage storage = storages.get(i);
			int s_size = storage.getSize();
			// Only positive sizes of type "disk" count toward the total.
			if(s_size > 0 && storage.getType().equals("disk")) size += s_size;
		}
		return size;
	}
	
	/*
	 * Returns storage amount in human form as char sequence.
	 */
	public String getStorageString(){
		double size = this.getStorageSize();
		// A total below 1 gives "", and getInfoString then leaves out the storage part.
		return (size < 1) ? "" : ConvertHuman.memory_G(size);
	}
	
	/*
	 * A spec string with bits of information
	 */
	public String getInfoString() {
		String info = getCoreString() + ", " + getMemString() + " RAM";
		if(getStorageString().length() > 0) info = info +  ", " + getStorageString() + " storage";
		return info;
	}
	
	/*
	 * Return storage object with index or null for invalid
	 */
	public Storage getStorage(int index){
		// Any index at or past the end gives null.
		if (storages.size() <= index) return null;
		return storages.get(index);
	}

	/*
	 * Returns every storage object
	 */
	public List<Storage> getAllStorages(){
		// This returns the live list, so changes made by callers affect this server.
		return storages;
	}
	
	/*
	 * The storage count on this server
	 */
	public int getStorageCount() {
		return storages.size();
	}
	
	/*
	 * A typed getString("os_type")
	 */
	public String getOsType(){
		return this.getString("os_type");
	}
	
	/*
	 * A typed getString("zone")
	 */
	public String getZone(){
		return this.getString("zone");
	}
	
	/*
	 * Returns every ip address attached to the server
	 */
	public ArrayList<IPAddress> getIpAddresses(){
		ArrayList<IPAddress> list = new ArrayList<IPAddress>();
		if(this.object != null && this.object.has("ip_addresses")) {
			try {
				JSONArray array = object.getJSONObject("ip_addresses").getJSONArray("ip_address");
				for(int i = 0; i < array.length(); i++) {
					list.add(new IPAddress(array.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/*
	 * Restart current server with soft confirmation
	 */
	public void restart(){
		// Only a started server is restarted; in any other state no request is sent.
		if(!this.getState().equals("started")) return;
		try {
			JSONObject json = new JSONObject();
			JSONObject stop = new JSONObject();
			// Soft restart with a 60-second timeout. The server is destroyed if the timeout
			// passes.
			stop.put("stop_type", "soft");
			stop.put("timeout", "60");
			stop.put("timeout_action", "destroy");
			json.put("restart_server", stop);
			DalnovikHttpRequest request = new DalnovikHttpRequest();
			request.setPostData(json.toString());
			request.post("server", this.getString("uuid"), "restart");
			this.delayedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Switch current server on or off depending on the current state
	 */
	public void onoff(boolean hardStop){
		DalnovikHttpRequest request;
		// Started servers are stopped and stopped servers are started. Any other state sends
		// nothing.
		if(this.getState().equals("started")) {
			try {
				JSONObject json = new JSONObject();
				JSONObject stop = new JSONObject();
				// A hard stop sends no timeout.
				if (hardStop) {
					stop.put("stop_type", "hard");
				} else {
					stop.put("stop_type", "soft");
					stop.put("timeout", "60");
				}
				json.put("stop_server", stop);
				request = new DalnovikHttpRequest();
				request.setPostData(json.toString());
				request.post("server", this.getString("uuid"), "stop");
				this.delayedUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (this.getState().equals("stopped")) {
			request = new DalnovikHttpRequest();
			request.post("server", this.getString("uuid"), "start");
			this.delayedUpdate();
		}
	}
	
	/*
	 * Changes the zone using edit
	 * 
	 * @param String of the new zone
	 */
	public void transfer_zone(String new_zone){
		try {
			JSONObject json = new JSONObject();
			JSONObject server = new JSONObject();
			server.put("zone", new_zone);
			json.put("server", server);
			DalnovikHttpRequest request = new DalnovikHttpRequest();
			request.setPostData(json.toString());
			// A PUT on the server uuid edits the server. Only the fields in the body are sent.
			request.put("server", this.getString("uuid"));
			this.delayedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Changes the server amounts using edit
	 * 
	 * @param ServerSize
	 */
	public void change_size(ServerSize size){
		try {
			JSONObject json = new JSONObject();
			JSONObject server = new JSONObject();
			server.put("core_number", size.getCoreNumber());
			server.put("memory_amount", size.getMemoryAmount());
			json.put("server", server);
			DalnovikHttpRequest request = new DalnovikHttpRequest();
			request.setPostData(json.toString());
			request.put("server", this.getString("uuid"));
			this.delayedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Adds storage to the server
	 * 
	 * @param size as Integer of the storage size
	 * @param title the user defined name for created storage
	 */
	public void add_storage(int size, String title){
		try {
			JSONObject json = new JSONObject();
			JSONObject storage = new JSONObject();
			storage.put("zone", this.getZone());
			storage.put("size", size);
			storage.put("title", title);
			json.put("storage", storage);
			class StorageAdded implements RequestListener {
				@Override
				public void requestReady(int responseCode, String responseData, Request request) {
					try {
						JSONObject o = (JSONObject)request.toJson().nextValue();
						// The uuid of the newly created storage is attached to this server. Any
						// failure here is dropped without notice.
						attach_storage(o.getJSONObject("storage").getString("uuid"));
					} catch (Exception e) {}
				}
			}
			DalnovikHttpRequest request = new DalnovikHttpRequest(new StorageAdded());
			request.setPostData(json.toString());
			request.post("storage");
			this.delayedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Attaches a storage with given uuid
	 * 
	 * @param uuid of the new storage
	 */
	public void attach_storage(String uuid){
		try {
			JSONObject json = new JSONObject();
			JSONObject storage_device = new JSONObject();
			storage_device.put("type", "disk");
			storage_device.put("storage", uuid);
			json.put("storage_device", storage_device);
			// This server is the listener, so a response containing "server" replaces the server
			// data and notifies listeners.
			DalnovikHttpRequest request = new DalnovikHttpRequest(this);
			request.setPostData(json.toString());
			request.post("server", this.getUuid(), "storage", "attach");
			this.delayedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Detaches the given storage by its address
	 * 
	 * @param storage the storage to detach
	 * @param RequestListener for the response callback
	 */
	public void detach_storage(Storage storage, RequestListener listener){
		try {
			JSONObject json = new JSONObject();
			JSONObject storage_device = new JSONObject();
			// Detach identifies the device by its address, not by its uuid.
			storage_device.put("address", storage.getAddress());
			json.put("storage_device", storage_device);
			DalnovikHttpRequest request = new DalnovikHttpRequest(listener);
			request.setPostData(json.toString());
			request.post("server", this.getUuid(), "storage", "detach");
			this.delayedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Change the size of the given attached storage
	 * @param new storage size
	 * @param a storage object on this server
	 */
	public void change_storage_size(final int size, final Storage storage){
		// Steps run as a chain: detach, then resize in the detach callback, then reattach in the
		// resize callback.
		this.detach_storage(storage, new RequestListener(){
			@Override
			public void requestReady(int responseCode, String responseData,	Request request) {
				try {
					// Uses this call's own values, so a second resize started meanwhile keeps its own.
					resize_storage(size, storage.getUuid());
				} catch (Exception e) {}
			}
		});
	}
	
	/*
	 * Change the size of the given storage
	 * @param new storage size
	 * @param uuid of the storage
	 */
	public void resize_storage(int size, final String uuid){
		try {
			JSONObject json = new JSONObject();
			JSONObject storage = new JSONObject();
			storage.put("size", size);
			json.put("storage", storage);
			DalnovikHttpRequest request = new DalnovikHttpRequest(new RequestListener(){
				@Override
				public void requestReady(int responseCode, String responseData,	Request request) {
					try {
						// This reattaches the storage that this call resized.
						attach_storage(uuid);
					} catch (Exception e) {}
				}
			});
			request.setPostData(json.toString());
			request.put("storage", uuid);
			this.delayedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Renames the storage object
	 * @param new name of the storage
	 * @param storage object
	 */
	public void rename_storage(String title, Storage storage){
		try {
			JSONObject json = new JSONObject();
			JSONObject storageObj = new JSONObject();
			storageObj.put("title", title);
			json.put("storage", storageObj);
			// The response is ignored.
			DalnovikHttpRequest request = new DalnovikHttpRequest(new RequestListener(){
				public void requestReady(int responseCode, String responseData,	Request request) {}
			});
			request.setPostData(json.toString());
			request.put("storage", storage.getUuid());
			this.delayedUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Deletes current server and storages related to it
	 */
	public void delete() {
		// The server delete is sent before the storage deletes. The deleted flag lets
		// Servers.refresh drop this entry.
		DalnovikHttpRequest request = new DalnovikHttpRequest();
		request.delete("server", this.getString("uuid"));
		this.deleted = true;
		this.delayedUpdate();
		// Only the storages loaded so far are deleted.
		for(int i = 0; i < this.storages.size(); i++) {
			Storage storage = storages.get(i);
			DalnovikHttpRequest storageRequest = new DalnovikHttpRequest();
			storageRequest.delete("storage", storage.getUuid());
		}
	}
	
	/*
	 * Adds new ip to the current server
	 */
	public void add_ip() {
		DalnovikHttpRequest request = new DalnovikHttpRequest();
		// The body is {"ip_address":{"server":<uuid>}}.
		request.setPostData("{ \"ip_address\" : { \"server\" : \"" + this.getString("uuid") + "\" } }");
		request.post("ip_address");
		this.delayedUpdate();
	}
	
	/*
	 * Removes an ip from the current server
	 * 
	 * @param address of the ip
	 */
	public void release_ip(String ip) {
		DalnovikHttpRequest request = new DalnovikHttpRequest();
		request.delete("ip_address", ip);
		this.delayedUpdate();
	}


	/*
	 * Adds a listener object which needs to have UpdateListener interface.
	 */
	public void addUpdateListener(UpdateListener listener) {
		updateListeners.add(listener);
	}

	/*
	 * UpdateListener interface method to notify the gui.
	 */
	public void updateView(String string) {
		// Any change reported by a child is re-broadcast as a "server" update.
		this.update();
	}
	
	/*
	 * Broadcasts delayed update so all listeners should get same state after a while
	 */
	public void delayedUpdate(){
		// This only forwards the request to listeners; no refresh happens here.
		for (int i = 0; i < updateListeners.size(); i++) {
			updateListeners.get(i).delayedUpdate();
		}
	}
}
