/*
 * Drives a cloud-server management client on one screen. A main flipper holds dashboard, servers
 * and about pages; the servers page in turn flips between a server list, a five-tab details pane
 * and a multi-page create/clone wizard. onCreate wires nearly every button to the single onClick
 * dispatcher, builds the CPU/memory and storage-size pick dialogs, and starts fetching sizes,
 * templates, servers, news and events. Shared fields (server_current, the create/clone flags, the
 * selected storage slot, the per-slot sizes) carry state from a click to the dialog it opens and
 * on to the request finally sent. A Timer polls whatever the visible page shows, and chart images
 * for the statistics tab come back through requestReady.
 */
package fi.dalnovik.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;
import com.valletix.utils.AnimationBuilder;
import com.valletix.utils.ConvertHuman;
import com.valletix.utils.FixedFlipper;
import com.valletix.utils.SimpleDialog;

import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity implements OnClickListener, OnItemClickListener, UpdateListener, OnTouchListener, OnGestureListener, RequestListener {
	
	/**
	 * Static handle returned by getContext and used as the parent of the confirmation and
	 * notification dialogs. It is set at the end of onCreate and again in onRestart and onResume,
	 * and cleared in onStop, so it is null while the activity is stopped.
	 */
	private static Context instance = null;
	
	// servers
	Servers servers = null;
	/**
	 * Server whose details pane is open. It is assigned only in onServerClick for a real server
	 * entry, and also serves as the source when cloning. updateServer checks it for null, but the
	 * button handlers and dialogs that use it assume a server has been opened.
	 */
	Server server_current = null;
	Templates templates = null;
	ServerSizes server_sizes = null;
	News news = null;
	Events events = null;
	Timer timer = null;
	TimerTask timer_task = null;
	/**
	 * Seconds until the next poll. The running timer task reads and raises it before rescheduling
	 * itself.
	 */
	int timer_interval;
	IPList iplist = null;
	Dialog select_storage_size = null;
	Dialog select_cpu_mem = null;
	private GestureDetector gestureDetector = null;
	/**
	 * server_create is true for both a new server and a clone; server_clone is true only for a
	 * clone. Both false means the pick dialogs edit the open server directly.
	 */
	private boolean server_create = false;
	private boolean server_clone = false;
	/**
	 * Index into templates of the template picked on the first wizard page.
	 */
	private int server_create_template = 0;
	/**
	 * Position in server_sizes of the chosen CPU/memory size, read back by serverCreateFinishPage
	 * and serverCreate.
	 */
	private int server_create_server_size = 0;
	/**
	 * Size in GB for each of the four storage slots of the wizard; slot 0 is the operating system
	 * disk.
	 */
	private int[] server_create_storages = new int[4];
	/**
	 * Uuid of the source server's first storage while a clone is under way. A non-null value is
	 * what serverCreateFinishPage, serverCreate and onBackPressed test to treat the wizard as a
	 * clone.
	 */
	private String serverCloneStorageUuid = null;
	/**
	 * Index within Zones of the open server's zone, or -1 when it is not found; the transfer
	 * spinner compares against it.
	 */
	private int serverCurrentZone = -1;
	/**
	 * Storage slot 0 to 3 whose size button was last tapped, or -1; the storage size dialog reads
	 * it to know which slot to change.
	 */
	private int server_resource_storage_selection = -1;
	private StorageDefaultSizes storage_sizes = null;
	
	// get app context
	public static Context getContext() {
		return instance;
	}
	
	// create activity
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // default zones and timezones
        Zones.updateZones();
        Timezones.updateTimezones();
        
        // main tabs
        ((ToggleButton)findViewById(R.id.main_show_dashboard)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.main_show_servers)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.main_show_about)).setOnClickListener(this);
        // Starts on the dashboard and leaves exactly that main toggle checked.
        selectTab(R.id.main_show_dashboard);
        
        // server tabs
        ((ToggleButton)findViewById(R.id.server_show_status)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.server_show_resources)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.server_show_addresses)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.server_show_statistics)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.server_show_operations)).setOnClickListener(this);
        
        // about buttons
        ((Button)findViewById(R.id.about_email)).setOnClickListener(this);
        ((Button)findViewById(R.id.about_call)).setOnClickListener(this);
        ((Button)findViewById(R.id.about_about)).setOnClickListener(this);
        
        // add ip button
        ((Button)findViewById(R.id.listitem_ipaddress_add)).setOnClickListener(this);
        
        // server create tabs
        ((ToggleButton)findViewById(R.id.server_create_show_windows)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.server_create_show_linux)).setOnClickListener(this);
        ((ToggleButton)findViewById(R.id.server_create_show_favorites)).setOnClickListener(this);

        // server resources edit buttons
        ((Button)findViewById(R.id.server_resource_core_mem_edit)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_resource_storage1_size)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_resource_storage2_size)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_resource_storage3_size)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_resource_storage4_size)).setOnClickListener(this);
        
        // server create resource edit buttons
        ((Button)findViewById(R.id.server_create_core_mem_edit)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_create_storage1_size)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_create_storage2_size)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_create_storage3_size)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_create_storage4_size)).setOnClickListener(this);
        // Sizes are fetched here, before the dialog below uses server_sizes as its list adapter.
        server_sizes = new ServerSizes(this);
        server_sizes.fetch();

        // available server sizes
        select_cpu_mem = new Dialog(this, R.style.myBackgroundStyle);
        // One dialog serves both the wizard and the resize of an existing server; the item handler
        // picks the path from the flags.
        select_cpu_mem.setContentView(R.layout.select);
        select_cpu_mem.setTitle("Select CPU and memory settings");
        ListView list = (ListView)select_cpu_mem.findViewById(R.id.select_list);
        list.setAdapter(server_sizes);
        list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				select_cpu_mem.dismiss();
				// In the wizard a pick only records the position and updates the label; nothing is
				// sent until serverCreate.
				if (server_create || server_clone) {
					ServerSize size = server_sizes.itemAt(position);
					String cores = size.getCoreNumber() + " cores";
					// Label rule: fewer than 1 core gives "Shared core", exactly 1 gives "Single
					// core", otherwise the count, e.g. 4 gives "4 cores".
					if (size.getCoreNumber() < 1)
						cores = "Shared core";
					if (size.getCoreNumber() == 1)
						cores = "Single core";
					String memory = ConvertHuman.memory_M(size.getMemoryAmount());
					((TextView)MainActivity.this.findViewById(R.id.server_create_core_mem_title)).setText(cores + ", " + memory);
					// Only the position is kept; later steps read the size back with
					// server_sizes.itemAt, so the list order must not change meanwhile.
					server_create_server_size = position;
				} else {
					// For an existing server the change is sent only after the user confirms.
					// position is final so the inner listener can still read it.
					SimpleDialog.questionYesNo(getContext(), "Confirm new settings", "New CPU and memory settings will take effect immediately, continue?", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ServerSize size = server_sizes.itemAt(position);
							server_current.change_size(size);
							SimpleDialog.showNotification(getContext(), "Request send", "Request for changing server settings has been send. It will take a while to update.");
						}
					}, null);
				}
			}
        });

        // server storage sizes
        select_storage_size = new Dialog(this, R.style.myBackgroundStyle);
        select_storage_size.setContentView(R.layout.select);
        select_storage_size.setTitle("Select new storage size");
        // The labels run parallel to the int table used in the item handler: position i means that
        // table's entry, e.g. position 3 is 80 GB.
        final String[] storage_size_labels = { "10 GB", "20 GB", "40 GB", "80 GB", "120 GB", "250 GB", "500 GB", "750 GB", "1024 GB" };
        storage_sizes = new StorageDefaultSizes(this, storage_size_labels);
        ListView storage_size_list = (ListView)select_storage_size.findViewById(R.id.select_list);
        storage_size_list.setAdapter(storage_sizes);
        storage_size_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				select_storage_size.dismiss();
				if (server_create || server_clone) {
					// Maps a list position to GB, e.g. position 5 gives 250. The label shown and
					// the value stored both come from this table.
					final int[] list = { 10, 20, 40, 80, 120, 250, 500, 750, 1024 };
					if (server_clone) {
						// During a clone the pick is checked against the source server's storage
						// in the same slot, if it has one.
						final int new_size = storage_sizes.getIntItemAt(position);
						Storage s = server_current.getStorage(server_resource_storage_selection);
						if (s != null) {
							// The new size must be strictly larger than the source's, e.g. a 40 GB
							// source rejects 40 and accepts 80.
							if (new_size > s.getSize()) {
								server_create_storages[server_resource_storage_selection] = list[position];
								switch (server_resource_storage_selection) {
									case 0:
										((TextView)findViewById(R.id.server_create_storage1_size)).setText(list[position] + " GB");
										break;
									case 1:
										((TextView)findViewById(R.id.server_create_storage2_size)).setText(list[position] + " GB");
										break;
									case 2:
										((TextView)findViewById(R.id.server_create_storage3_size)).setText(list[position] + " GB");
										break;
									case 3:
										((TextView)findViewById(R.id.server_create_storage4_size)).setText(list[position] + " GB");
										break;
								}
							} else
								SimpleDialog.showNotification(getContext(), "Invalid operation", "Can\'t decrease storage size");
						} else {
							// A slot the source server lacks accepts any listed size and becomes a
							// new storage in serverCreate.
							server_create_storages[server_resource_storage_selection] = list[position];
							switch (server_resource_storage_selection) {
								case 0:
									((TextView)findViewById(R.id.server_create_storage1_size)).setText(list[position] + " GB");
									break;
								case 1:
									((TextView)findViewById(R.id.server_create_storage2_size)).setText(list[position] + " GB");
									break;
								case 2:
									((TextView)findViewById(R.id.server_create_storage3_size)).setText(list[position] + " GB");
									break;
								case 3:
									((TextView)findViewById(R.id.server_create_storage4_size)).setText(list[position] + " GB");
									break;
							}
						}
					} else {
						// A plain create puts no limit on any slot.
						server_create_storages[server_resource_storage_selection] = list[position];
						switch (server_resource_storage_selection) {
							case 0:
								((TextView)findViewById(R.id.server_create_storage1_size)).setText(list[position] + " GB");
								break;
							case 1:
								((TextView)findViewById(R.id.server_create_storage2_size)).setText(list[position] + " GB");
								break;
							case 2:
								((TextView)findViewById(R.id.server_create_storage3_size)).setText(list[position] + " GB");
								break;
							case 3:
								((TextView)findViewById(R.id.server_create_storage4_size)).setText(list[position] + " GB");
								break;
						}
					}
				} else {
					// An existing server gets a confirmation first; cancelling leaves both the
					// server and the selected slot untouched.
					SimpleDialog.questionYesNo(getContext(), "Confirm resource change", "Resource change will take effect immediately, continue?", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final int[] list = { 10, 20, 40, 80, 120, 250, 500, 750, 1024 };
							int new_size = storage_sizes.getIntItemAt(position);
							// A slot that already holds a storage is resized, while an empty slot
							// gets a new storage of the chosen size.
							Storage s = server_current.getStorage(server_resource_storage_selection);
							if (s != null) {
								// Growing only: for an existing storage of 120 GB, picking 250
								// sends a resize and picking 120 only shows a notice. The
								// open-button handler already hid sizes at or below the current
								// one.
								if (new_size > s.getSize()) {
									server_current.change_storage_size(new_size, s);
									SimpleDialog.showNotification(getContext(), "Request send", "Request for changing server storage size has been send. It will take a while to update.");
								} else
									SimpleDialog.showNotification(getContext(), "Invalid operation", "Can\'t decrease storage size");
							} else {
								if (new_size > 0) {
									// Titles follow the slot number, e.g. slot 1 becomes "Storage
									// 2".
									String title = "Storage " + (server_resource_storage_selection + 1);
									server_current.add_storage(new_size, title);
									SimpleDialog.showNotification(getContext(), "Request send", "Request for new server storage has been send. It will take a while to update.");
								}
							}
							// The selection is cleared only on the confirmed path; the next
							// size-button tap sets it again anyway.
							server_resource_storage_selection = -1; 
						}
					}, null);
				}		
			}
        });
        
        // server templates
        templates = new Templates(this);
        // Templates are fetched up front so the template list can be built as soon as the wizard
        // opens.
        templates.fetch();
        
        // servers list view
        servers = new Servers(this);
        // The activity registers as an update listener of the server list, as it does below for
        // news and events; updateView is the callback of that interface.
        servers.addUpdateListener(this);
        ListView servers_list = (ListView)findViewById(R.id.servers_list);
        servers_list.setAdapter(servers);
        servers_list.setOnItemClickListener(this);
        // Starts loading the server list that feeds the list view and the dashboard statistics.
        servers.fetch();
        
        // news
        news = new News(this);
        news.addUpdateListener(this);
        news.fetch();
        
        // events
        events = new Events(this);
        events.addUpdateListener(this);
        events.fetch();
        
        // server operations listeners
        ((Button)findViewById(R.id.server_restart)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_onoff)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_op_clone)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_op_delete)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(final View v) {
				 // Deletion is allowed only for a stopped server. After confirming, the list is
				 // refreshed and the user is returned to the servers tab.
				 if (server_current.getState().equals("stopped")) {
					SimpleDialog.questionYesNo(v.getContext(), "Are you sure?", "Do you really want to delete this server? This will also permanently delete all storages attached to this server.", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							server_current.delete();
							servers.refresh();
							selectTab(R.id.main_show_servers);
						}
					}, null);
				} else
					SimpleDialog.showNotification(v.getContext(), "Can\'t proceed", "Cannot delete server until it has been stopped.");
			}
        });
        ((Button)findViewById(R.id.server_op_transfer)).setOnClickListener(this);
        
        // ip addresses
        iplist = new IPList(this);
        // The IP list gets a Server built from null until updateServer hands it the opened server.
        iplist.setServer(new Server(null));
        
        // server create
        ((Button)findViewById(R.id.server_create_resources_continue)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_create_details_continue)).setOnClickListener(this);
        ((Button)findViewById(R.id.server_create_finish_continue)).setOnClickListener(this);
        
        // gesture detection on the page frames
        gestureDetector = new GestureDetector(this);
        FixedFlipper frame = (FixedFlipper)findViewById(R.id.servers_frame);
        // The servers page starts on its list child (0).
        frame.setDisplayedChild(0);
        frame.setOnTouchListener(this);
        FixedFlipper main_frame = (FixedFlipper)findViewById(R.id.main_frame);
        main_frame.setOnTouchListener(this);
        
        // run app
        timer = new Timer();
        resetTimer(120);
        // instance is set only after setup finishes, so getContext is null during onCreate.
        instance = this;
        // Reports success to any caller; onSaveInstanceState overrides this with RESULT_CANCELED.
        setResult(RESULT_OK);
    }
    
    // on save instance state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Saving state does not store anything: the activity marks its result cancelled, releases
    	// data and the timer through clean, and finishes itself.
    	setResult(RESULT_CANCELED);
    	clean();
	    finish();
    }
    @Override
    protected void onRestart() {
    	// Restores the static context cleared by onStop.
    	instance = this;
    	super.onRestart();
    }
    @Override
    protected void onResume() {
    	// Also set on resume so getContext is non-null whenever the activity is in the foreground.
    	instance = this;
    	super.onResume();
    }
    @Override
    protected void onStop() {
    	// Releases the shared data and cancels the polling timer, then clears the static context.
    	clean();
    	instance = null;
    	super.onStop();
    }
    
    // on configuration change
    @Override
    public void onConfigurationChanged(Configuration config) {
    	// Handles configuration changes itself by passing them to the superclass, so the flipper
    	// state is kept.
    	super.onConfigurationChanged(config);
    }
    
    // select new tab
    public void selectTab(int button_id) {
    	// Main page index: dashboard 0, servers 1, about 2. An unknown id falls back to 0.
    	int view_id = 0;
    	switch (button_id) {
    		case R.id.main_show_dashboard:
    			view_id = 0;
    			break;
    		case R.id.main_show_servers:
    			view_id = 1;
    			// Opening the servers tab always returns its inner frame to the list, with short
    			// 100 ms fades.
    			FixedFlipper frame = (FixedFlipper)findViewById(R.id.servers_frame);
    			frame.setInAnimation(AnimationBuilder.fadeIn(100));
    			frame.setOutAnimation(AnimationBuilder.fadeOut(100));
    			frame.setDisplayedChild(0);
    			break;
    		case R.id.main_show_about:
    			view_id = 2;
    			break;
    	}
        // All three toggles are cleared and then the chosen one is checked, so only one ever shows
        // pressed.
        FixedFlipper frame = (FixedFlipper)findViewById(R.id.main_frame);
        ((ToggleButton)findViewById(R.id.main_show_dashboard)).setChecked(false);
    	((ToggleButton)findViewById(R.id.main_show_servers)).setChecked(false);
    	((ToggleButton)findViewById(R.id.main_show_about)).setChecked(false);
    	((ToggleButton)findViewById(button_id)).setChecked(true);
		frame.setInAnimation(AnimationBuilder.fadeIn());
		frame.setOutAnimation(AnimationBuilder.fadeOut());
		frame.setDisplayedChild(view_id);
    }
    
    // select server tab
    public void selectServerTab(int button_id) {
    	// The first five children of server_frame are the tab panes, in the order status,
    	// resources, addresses, statistics, operations.
    	LinearLayout frame = (LinearLayout)findViewById(R.id.server_frame);
    	int view_id = 0;
    	switch (button_id) {
    		case R.id.server_show_status:
    			view_id = 0;
	    		break;
	    	case R.id.server_show_resources:
	    		view_id = 1;
	    		break;
	    	case R.id.server_show_addresses:
	    		view_id = 2;
	    		break;
	    	case R.id.server_show_statistics:{
	    		view_id = 3;
	    		// statistics
	    		DisplayMetrics metrics = new DisplayMetrics();
    			getWindowManager().getDefaultDisplay().getMetrics(metrics);
    			// Chart size is the screen width minus 20 px, at least 300, with a 3:2 aspect.
    			// E.g. a 1080 px screen gives 1060 and 1060*200/300 = 706 (integer division), so
    			// "1060x706".
    			int width = metrics.widthPixels - 20;
    			if (width < 300)
    				width = 300;
    			int height = width * 200 / 300;
    			String size_string = width + "x" + height; 
    			((ImageView)findViewById(R.id.server_stat_net_public)).setVisibility(View.GONE);
    			((ImageView)findViewById(R.id.server_stat_net_private)).setVisibility(View.GONE);
    			((ImageView)findViewById(R.id.server_stat_io_bytes)).setVisibility(View.GONE);
    			((ImageView)findViewById(R.id.server_stat_io_requests)).setVisibility(View.GONE);
    			((ProgressBar)findViewById(R.id.server_stat_net_public_loading)).setVisibility(View.VISIBLE);
    			((ProgressBar)findViewById(R.id.server_stat_net_private_loading)).setVisibility(View.VISIBLE);
    			((ProgressBar)findViewById(R.id.server_stat_io_bytes_loading)).setVisibility(View.VISIBLE);
    			((ProgressBar)findViewById(R.id.server_stat_io_requests_loading)).setVisibility(View.VISIBLE);
    			String uuid = server_current.getUuid();
    			// Four requests run in parallel. Each carries the ids of its own image and
    			// progress bar as userdata "type" and "type_loading", which requestReady reads
    			// back to know which views to fill. The activity is passed in as the request
    			// listener.
    			DalnovikHttpRequest public_upload = new DalnovikHttpRequest(this);
    			public_upload.setUserdataInt("type", R.id.server_stat_net_public);
    			public_upload.setUserdataInt("type_loading", R.id.server_stat_net_public_loading);
    			public_upload.fetch("server", uuid, "stats", "network", "bytes", "public", "weekly", size_string);
    			DalnovikHttpRequest private_upload = new DalnovikHttpRequest(this);
    			private_upload.setUserdataInt("type", R.id.server_stat_net_private);
    			private_upload.setUserdataInt("type_loading", R.id.server_stat_net_private_loading);
    			private_upload.fetch("server", uuid, "stats", "network", "bytes", "private", "weekly", size_string);
    			DalnovikHttpRequest io_bytes = new DalnovikHttpRequest(this);
    			io_bytes.setUserdataInt("type", R.id.server_stat_io_bytes);
    			io_bytes.setUserdataInt("type_loading", R.id.server_stat_io_bytes_loading);
    			io_bytes.fetch("server", uuid, "stats", "disk", "bytes", "weekly", size_string);
    			DalnovikHttpRequest io_request = new DalnovikHttpRequest(this);
    			io_request.setUserdataInt("type", R.id.server_stat_io_requests);
    			io_request.setUserdataInt("type_loading", R.id.server_stat_io_requests_loading);
    			io_request.fetch("server", uuid, "stats", "disk", "requests", "weekly", size_string);
    			break;
    		}
	    	case R.id.server_show_operations:
	    		view_id = 4;
	    		break;
    	}
		((ToggleButton)findViewById(R.id.server_show_status)).setChecked(false);
    	((ToggleButton)findViewById(R.id.server_show_resources)).setChecked(false);
    	((ToggleButton)findViewById(R.id.server_show_addresses)).setChecked(false);
    	((ToggleButton)findViewById(R.id.server_show_statistics)).setChecked(false);
    	((ToggleButton)findViewById(R.id.server_show_operations)).setChecked(false);
    	((ToggleButton)findViewById(button_id)).setChecked(true);
    	// Only the pane at view_id is visible; the other four are GONE so they take no space.
    	for (int i = 0; i < 5; i++) {
    		if (i == view_id)
    			frame.getChildAt(i).setVisibility(View.VISIBLE);
    		else
    			frame.getChildAt(i).setVisibility(View.GONE);
    	}
    }
    
    // select server create tab
    public void selectServerCreateTab(int button_id) {
    	// Rebuilds the template list from scratch on each tab switch; view_id picks the group
    	// templates.getView renders for each row.
    	LinearLayout layout = (LinearLayout)findViewById(R.id.server_create_template_list);
    	int view_id = 0;
    	switch (button_id) {
			case R.id.server_create_show_windows:
				view_id = 0;
	    		break;
	    	case R.id.server_create_show_linux:
	    		view_id = 1;
	    		break;
	    	case R.id.server_create_show_favorites:
	    		view_id = 2;
	    		break;
    	}
		((ToggleButton)findViewById(R.id.server_create_show_windows)).setChecked(false);
    	((ToggleButton)findViewById(R.id.server_create_show_linux)).setChecked(false);
    	((ToggleButton)findViewById(R.id.server_create_show_favorites)).setChecked(false);
    	((ToggleButton)findViewById(button_id)).setChecked(true);
    	layout.removeAllViews();
    	for (int i = 0; i < templates.getCount(); i++) {
    		View row = templates.getView(i, view_id);
    		TextView tid = (TextView)row.findViewById(R.id.listitem_template_id);
    		// Each row stores its own index in a hidden text view; the click handler parses it
    		// back and passes it on as the template position.
    		tid.setText(Integer.toString(i));
    		row.setOnClickListener(new OnClickListener() {
    			public void onClick(View view) {
    	    		int position = Integer.parseInt(((TextView)view.findViewById(R.id.listitem_template_id)).getText().toString());	
    	    		onServerCreateTemplateListClick(position);
    			}
    		});
    		layout.addView(row);
    	}
    }
    
    // on click event
	@Override
	public void onClick(View v) {
		// Single dispatcher for the buttons wired in onCreate; it switches on the view id.
		switch (v.getId()) {
			case R.id.main_show_dashboard:
			case R.id.main_show_servers:
			case R.id.main_show_about:
				selectTab(v.getId());
				break;
			case R.id.server_show_status:
	    	case R.id.server_show_resources:
	    	case R.id.server_show_addresses:
	    	case R.id.server_show_statistics:
	    	case R.id.server_show_operations:
	    		selectServerTab(v.getId());
	    		break;
			// Wizard buttons: the resources page just advances, the details page validates and
			// builds the summary, and the finish page sends the create request.
			case R.id.server_create_details_continue:
				serverCreateFinishPage();
				break;
			case R.id.server_create_finish_continue:
				serverCreate();
				break;
			case R.id.server_create_resources_continue:
				serverCreateNextPage();
				break;
			case R.id.server_create_core_mem_edit:
				// In the wizard the CPU/memory dialog opens without a state check; it only records
				// the choice.
				select_cpu_mem.show();
				break;
			case R.id.server_create_storage1_size:
			case R.id.server_create_storage2_size:
			case R.id.server_create_storage3_size:
			case R.id.server_create_storage4_size:
				// Maps the tapped wizard button to slot 0 to 3 and shows every size, since a new
				// server has no current size to exceed.
				server_resource_storage_selection = -1;
				switch (v.getId()) {
					case R.id.server_create_storage1_size:
						server_resource_storage_selection = 0;
						break;
					case R.id.server_create_storage2_size:
						server_resource_storage_selection = 1;
						break;
					case R.id.server_create_storage3_size:
						server_resource_storage_selection = 2;
						break;
					case R.id.server_create_storage4_size:
						server_resource_storage_selection = 3;
						break;
				}
				storage_sizes.reset();
				select_storage_size.show();
				break;
			case R.id.server_resource_core_mem_edit:
				// Resizing an existing server requires it to be stopped; otherwise only a notice
				// is shown.
				if (!server_current.getState().equals("stopped"))
					SimpleDialog.showNotification(getContext(), "Invalid state", "Server must be stopped before changing resources.");
				else
					select_cpu_mem.show();
				break;
			case R.id.server_resource_storage1_size:
			case R.id.server_resource_storage2_size:
			case R.id.server_resource_storage3_size:
			case R.id.server_resource_storage4_size:
				// The break leaves the outer case, so the size dialog is not opened for a running
				// server.
				if (!server_current.getState().equals("stopped")) {
					SimpleDialog.showNotification(getContext(), "Invalid state", "Server must be stopped before changing resources.");
					break;
				}
				server_resource_storage_selection = -1;
				switch (v.getId()) {
					case R.id.server_resource_storage1_size:
						server_resource_storage_selection = 0;
						break;
					case R.id.server_resource_storage2_size:
						server_resource_storage_selection = 1;
						break;
					case R.id.server_resource_storage3_size:
						server_resource_storage_selection = 2;
						break;
					case R.id.server_resource_storage4_size:
						server_resource_storage_selection = 3;
						break;
				}
				// For an existing storage, every size at or below its current one is hidden, e.g.
				// 40 GB hides 10, 20 and 40, leaving 80 and up. An empty slot shows all sizes.
				Storage storage = server_current.getStorage(server_resource_storage_selection);
				storage_sizes.reset();
				if (storage != null) {
					int[] list = { 10, 20, 40, 80, 120, 250, 500, 750, 1024 };
					for (int i = 0; i < list.length; i++) {
						if (storage.getSize() >= list[i])
							storage_sizes.setSizeVisible(i, false);
					}
				}
				select_storage_size.show();
				break;
			case R.id.server_restart:
				// Restart and power are disabled until the next updateServer run re-enables them
				// from the fresh state.
				server_current.restart();
				((Button)findViewById(R.id.server_restart)).setEnabled(false);
				((Button)findViewById(R.id.server_onoff)).setEnabled(false);
				SimpleDialog.showNotification(this, "Server state", "Server is now restarting");
				break;
			case R.id.server_onoff:
				String onoff;
	    		// Only the "started" state leads to power off; any other state takes the power-on
	    		// path.
	    		if (server_current.getState().equals("started"))
	    			onoff = "off";
	    		else
	    			onoff = "on";
				if (onoff.equals("off")) {
					CharSequence[] items = {"Soft", "Hard", "Cancel"};
					// Soft shutdown (item 0) calls onoff(false), hard (item 1) calls onoff(true),
					// and Cancel (item 2) does nothing.
					SimpleDialog.showListDialog(this, getString(R.string.confirm_shutdown), items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	switch (item) {
							    case 0:
							    	server_current.onoff(false);
									((Button)findViewById(R.id.server_restart)).setEnabled(false);
									((Button)findViewById(R.id.server_onoff)).setEnabled(false);
									SimpleDialog.showNotification(getContext(), "Server state", "Server is now powering off");
							        break;
							    case 1:
							    	server_current.onoff(true);
									((Button)findViewById(R.id.server_restart)).setEnabled(false);
									((Button)findViewById(R.id.server_onoff)).setEnabled(false);
									SimpleDialog.showNotification(getContext(), "Server state", "Server is now powering off");
							        break;
							    default:
							    	break;
					    	}
					    }
					});
				} else {
					// Power on also calls onoff(false), the same flag as a soft shutdown; both
					// buttons are disabled until the next refresh.
					server_current.onoff(false);
					SimpleDialog.showNotification(this, "Server state", "Server is now powering on");
					((Button)findViewById(R.id.server_restart)).setEnabled(false);
					((Button)findViewById(R.id.server_onoff)).setEnabled(false);
				}
				break;
			case R.id.server_create_show_windows:
			case R.id.server_create_show_linux:
			case R.id.server_create_show_favorites:
				selectServerCreateTab(v.getId());
				break;
			case R.id.server_op_clone:
				onServerClone();
				break;
			case R.id.server_op_transfer:
				// Builds the zone picker in Zones order and records which row is the server's
				// current zone.
				serverCurrentZone = -1;
				Spinner spinnerZones = (Spinner)findViewById(R.id.server_op_transfer_zone);
		        ArrayAdapter<String> adapterZones = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		        for (int i = 0; i < Zones.length(); i++) {
		        	Zone zone = Zones.itemAt(i);
		        	adapterZones.add(zone.getId());
		        	if (server_current.getZone().equals(zone.getId()))
		        		serverCurrentZone = i;
		        }
		        adapterZones.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinnerZones.setAdapter(adapterZones);
		        // The list opens on the server's own zone, so opening it alone transfers nothing.
		        if (serverCurrentZone >= 0)
		        	spinnerZones.setSelection(serverCurrentZone);
		        spinnerZones.setOnItemSelectedListener(new OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
						// With an ArrayAdapter the row id equals its position, so choosing the
						// server's current zone sends nothing.
						if (id == serverCurrentZone)
							return;
						// The target zone is looked up by the spinner's selected position, which
						// lines up with Zones because the adapter was filled in that order.
						Zone new_zone = Zones.itemAt(((Spinner)findViewById(R.id.server_op_transfer_zone)).getSelectedItemPosition());
						server_current.transfer_zone(new_zone.getId());
						SimpleDialog.showNotification(v.getContext(), "Transfer in progress", "Transfer request has been sent.");
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
		        });
		        // Opens the drop-down at once, so the single button tap goes straight to the zone
		        // list.
		        spinnerZones.performClick();
				break;
			case R.id.listitem_ipaddress_add:
				// An IP can be added only to a stopped server. The add button is hidden afterwards
				// until updateServer decides its visibility again.
				if (!server_current.getState().equals("stopped"))
					SimpleDialog.showNotification(this, "Invalid state", "Server must be stopped before adding new IP.");
				else {
					server_current.add_ip();
					SimpleDialog.showNotification(this, "Request send", "Ip-address add request send. Update will take a while.");
					((Button)findViewById(R.id.listitem_ipaddress_add)).setVisibility(View.GONE);
				}
				break;
			case R.id.about_about:
				SimpleDialog.showNotification(this, "About", "Created for Example Cloud Oy by Example Studio Oy.");
				break;
		}
	}

	// when item in servers list clicked
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the servers list is handled; clicks from other lists are ignored.
		switch (parent.getId()) {
			case R.id.servers_list:
				onServerClick(position);
				break;
		}

	}
	/**
	 * An entry flagged isCreateServer opens the wizard; any other entry opens that server's
	 * details.
	 */
	public void onServerClick(int position) {
		Server server = (Server)servers.getItem(position);
		if (server != null) {
			if (server.isCreateServer()) {
				// A fresh create clears the clone flag so setupServerCreateOrClone takes the plain
				// branch.
				server_create = true;
				server_clone = false;
				// server icon
				((ImageView)findViewById(R.id.server_icon)).setImageResource(R.drawable.server_grey);
				// clean fields to default values
				setupServerCreateOrClone();
				// flip
				FixedFlipper frame = (FixedFlipper)findViewById(R.id.servers_frame);
		        frame.setInAnimation(AnimationBuilder.slide(0, 0, 1, 0));
		        frame.setOutAnimation(AnimationBuilder.slide(0, 0, 0, -1));
		        // servers_frame children: 0 is the list, 1 the server details, 2 the create/clone
		        // wizard.
		        frame.setDisplayedChild(2);
		        // A create starts on the template list, wherever an earlier clone left the pages.
		        ((FixedFlipper)findViewById(R.id.server_create_frame)).setDisplayedChild(0);
		        // Clearing the clone uuid makes the finish page and serverCreate use the picked
		        // template.
		        serverCloneStorageUuid = null;
		        // Opens the first template tab and builds its list.
		        selectServerCreateTab(R.id.server_create_show_windows);
			} else {
				server_create = false;
				server_clone = false;
				// The only place server_current changes; later polls and dialogs act on this
				// server.
				server_current = server;
				// Fills the details pane, then shows the status tab before the frame slides in.
				updateServer();
				selectServerTab(R.id.server_show_status);
				FixedFlipper servers_frame = (FixedFlipper)findViewById(R.id.servers_frame);
		        servers_frame.setInAnimation(AnimationBuilder.slide(0, 0, 1, 0));
		        servers_frame.setOutAnimation(AnimationBuilder.slide(0, 0, 0, -1));
		        servers_frame.setDisplayedChild(1);
			}
		}
	}
	/**
	 * Resets every wizard field. Callers must set server_clone first, because the storage slots
	 * are filled from server_current only when it is true.
	 */
	public void setupServerCreateOrClone() {
		// timezones
		Spinner spinnerTimezone = (Spinner)findViewById(R.id.server_create_timezone);
        ArrayAdapter<String> adapterTimezone = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        // Preselects the device's default timezone by matching its id case-insensitively; with no
        // match the first entry stays selected.
        TimeZone tz = TimeZone.getDefault();
        int select = 0;
        int i;
        for (i = 0; i < Timezones.length(); i++) {
        	adapterTimezone.add(Timezones.itemAt(i).getName());
        	if (Timezones.itemAt(i).getName().equalsIgnoreCase(tz.getID()))
        		select = i;
        }
        adapterTimezone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimezone.setAdapter(adapterTimezone);
        spinnerTimezone.setSelection(select);
        // zones
        Spinner spinnerZone = (Spinner)findViewById(R.id.server_create_zone);
        ArrayAdapter<String> adapterZone = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        // The zone spinner gets no preselection, so it starts on the first zone.
        for (i = 0; i < Zones.length(); i++) {
        	Zone zone = Zones.itemAt(i);
        	adapterZone.add(zone.getId());
        }
        adapterZone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerZone.setAdapter(adapterZone);
		// other fields
        ((TextView)findViewById(R.id.server_create_hostname)).setText("");
		((TextView)findViewById(R.id.server_create_title)).setText("");
		// Defaults to the first size entry, which needs server_sizes to have loaded at least one
		// item.
		ServerSize size = server_sizes.itemAt(0);
		String cores = size.getCoreNumber() + " cores";
		if (size.getCoreNumber() < 1)
			cores = "Shared core";
		if (size.getCoreNumber() == 1)
			cores = "Single core";
		String memory = ConvertHuman.memory_M(size.getMemoryAmount());
		((TextView)findViewById(R.id.server_create_core_mem_title)).setText(cores + ", " + memory);
		server_create_server_size = 0;
		// Every create and clone starts from a 10 GB system disk, and a clone then fills the slots
		// of its source's storages. A 0 marks a slot that serverCreate skips.
		server_create_storages[0] = 10;
		server_create_storages[1] = 0;
		server_create_storages[2] = 0;
		server_create_storages[3] = 0;
		// Both branches reset the four labels the same way; the clone branch then overwrites them
		// from the source server.
		if (!server_clone) {
			((TextView)findViewById(R.id.server_create_storage1_size)).setText("10 GB");
			((TextView)findViewById(R.id.server_create_storage2_size)).setText("Create");
			((TextView)findViewById(R.id.server_create_storage3_size)).setText("Create");
			((TextView)findViewById(R.id.server_create_storage4_size)).setText("Create");
		} else {
			((TextView)findViewById(R.id.server_create_storage1_size)).setText("10 GB");
			((TextView)findViewById(R.id.server_create_storage2_size)).setText("Create");
			((TextView)findViewById(R.id.server_create_storage3_size)).setText("Create");
			((TextView)findViewById(R.id.server_create_storage4_size)).setText("Create");
			// Copies each source storage size into its slot, e.g. source storages of 20 and 100 GB
			// give {20, 100, 0, 0} with labels "20 GB" and "100 GB".
			for (i = 0; i < server_current.getStorageCount(); i++) {
				server_create_storages[i] = server_current.getStorage(i).getSize();
				switch (i) {
					case 0:
						((TextView)findViewById(R.id.server_create_storage1_size)).setText(server_current.getStorage(i).getSize() + " GB");
						break;
					case 1:
						((TextView)findViewById(R.id.server_create_storage2_size)).setText(server_current.getStorage(i).getSize() + " GB");
						break;
					case 2:
						((TextView)findViewById(R.id.server_create_storage3_size)).setText(server_current.getStorage(i).getSize() + " GB");
						break;
					case 3:
						((TextView)findViewById(R.id.server_create_storage4_size)).setText(server_current.getStorage(i).getSize() + " GB");
						break;
				}
			}
		}
		((TextView)findViewById(R.id.server_create_storage1_title)).setText("Operating system disk");
		((TextView)findViewById(R.id.server_create_storage2_title)).setText("Storage 2");
		((TextView)findViewById(R.id.server_create_storage3_title)).setText("Storage 3");
		((TextView)findViewById(R.id.server_create_storage4_title)).setText("Storage 4");
	}
	/**
	 * Both flags are set before setup so setupServerCreateOrClone fills the slots from the source
	 * server.
	 */
	public void onServerClone() {
		server_clone = true;
		server_create = true; // this is create screen so pretend this to be the same
		setupServerCreateOrClone();
		// The source's first storage becomes the system disk to clone; it must exist, since
		// getStorage(0) is dereferenced.
		serverCloneStorageUuid = server_current.getStorage(0).getUuid();
		// flip
		FixedFlipper frame = (FixedFlipper)findViewById(R.id.servers_frame);
        frame.setInAnimation(AnimationBuilder.slide(0, 0, 1, 0));
        frame.setOutAnimation(AnimationBuilder.slide(0, 0, 0, -1));
        frame.setDisplayedChild(2);
        // server create/clone frame
        FixedFlipper frame_details_template = (FixedFlipper)findViewById(R.id.server_create_frame);
        frame_details_template.setInAnimation(AnimationBuilder.fade(1, 1, 1));
        frame_details_template.setOutAnimation(AnimationBuilder.fade(1, 1, 1));
        // A clone skips the template page and opens the wizard at child 1.
        frame_details_template.setDisplayedChild(1);
	}
	/**
	 * Refreshes the whole details pane from server_current; it is also called on every update
	 * callback, so it returns early when no server is open.
	 */
	public void updateServer() {
		if (server_current == null)
			return;
		Server server = server_current;
		// states
		((ImageView)findViewById(R.id.server_icon)).setImageResource(Server.getServerIconId(server.getOsType()));
		ImageView iconView = (ImageView)findViewById(R.id.server_state);
		// The state icon maps "started", "maintenance" and "stopped" to their own images; any
		// other state shows the error icon.
		if (server.getState().equals("started"))
			iconView.setImageResource(R.drawable.server_state_green);
		else if (server.getState().equals("maintenance"))
			iconView.setImageResource(R.drawable.server_state_maintenance);
		else if (server.getState().equals("stopped"))
			iconView.setImageResource(R.drawable.server_state_stopped);
		else
			iconView.setImageResource(R.drawable.server_state_error);
		
		// add ips
		iplist.setServer(server);
		String state = server.getState();
		LinearLayout ip_addresses = (LinearLayout)findViewById(R.id.server_addresses2);
		// The address views are rebuilt each time, counting public addresses along the way.
		ip_addresses.removeAllViews();
		int public_ips = 0;
		for (int i = 0; i < iplist.getCount(); i++) {
			if (((IPAddress)iplist.getItem(i)).isPublic())
				public_ips++;
			View view = iplist.getView(i);
			ip_addresses.addView(view);
		}
		// With four or more public addresses the add button is hidden.
		if (public_ips >= 4) {
			((Button)findViewById(R.id.listitem_ipaddress_add)).setVisibility(View.GONE);
		} else {
			((Button)findViewById(R.id.listitem_ipaddress_add)).setVisibility(View.VISIBLE);
		}
		
		// server status, operations
		((Button)findViewById(R.id.server_restart)).setEnabled(true);
		((Button)findViewById(R.id.server_onoff)).setEnabled(true);
		// Started: "Power off" and restart enabled. Stopped: "Power on" with restart disabled. Any
		// other state: both buttons disabled.
		if (state.equals("started"))
			((Button)findViewById(R.id.server_onoff)).setText("Power off");
		else if (state.equals("stopped")) {
			((Button)findViewById(R.id.server_onoff)).setText("Power on");
			((Button)findViewById(R.id.server_restart)).setEnabled(false);
		} else {
			((Button)findViewById(R.id.server_restart)).setEnabled(false);
			((Button)findViewById(R.id.server_onoff)).setEnabled(false);
		}
		
		// 1. general
		((TextView)findViewById(R.id.server_name)).setText(server.getTitle());
		((TextView)findViewById(R.id.server_general_hostname)).setText(server.getHostname());
		((TextView)findViewById(R.id.server_status)).setText(state);
		((TextView)findViewById(R.id.server_zone)).setText(server.getString("zone"));
		((TextView)findViewById(R.id.server_general_cpu)).setText(server.getCoreString());
		((TextView)findViewById(R.id.server_general_memory)).setText(server.getMemString());
		((TextView)findViewById(R.id.server_general_storage)).setText(server.getStorageString());

		// 2. resources
		String cores = server.getCoreCount() + " cores";
		// Same core label rule as the size dialog: below 1 shared, exactly 1 single.
		if (server.getCoreCount() < 1)
			cores = "Shared core";
		if (server.getCoreCount() == 1)
			cores = "Single core";
		String memory = ConvertHuman.memory_M(server.getMemorySize());
		((TextView)findViewById(R.id.server_resource_core_mem_title)).setText(cores + ", " + memory);
		
		// Storage rows are filled last, from the same server_current.
		updateServerStorages();
	}
	/**
	 * Shows each filled slot with its title and size, and the first empty slot as a "Create" row;
	 * empty slots after that are hidden. E.g. storages only in slots 0 and 1: row 3 shows "Create"
	 * and row 4 is hidden.
	 */
	public void updateServerStorages() {
		Server server = server_current;
		boolean last = false;
		for (int i = 0; i < 4; i++) {
			LinearLayout view = null;
			TextView title = null;
			Button ssize = null;
			switch (i) {
				case 0:
					view = (LinearLayout)findViewById(R.id.server_resource_storage1);
					title = ((TextView)findViewById(R.id.server_resource_storage1_title));
					ssize = ((Button)findViewById(R.id.server_resource_storage1_size));
					break;
				case 1:
					view = (LinearLayout)findViewById(R.id.server_resource_storage2);
					title = ((TextView)findViewById(R.id.server_resource_storage2_title));
					ssize = ((Button)findViewById(R.id.server_resource_storage2_size));
					break;
				case 2:
					view = (LinearLayout)findViewById(R.id.server_resource_storage3);
					title = ((TextView)findViewById(R.id.server_resource_storage3_title));
					ssize = ((Button)findViewById(R.id.server_resource_storage3_size));
					break;
				case 3:
					view = (LinearLayout)findViewById(R.id.server_resource_storage4);
					title = ((TextView)findViewById(R.id.server_resource_storage4_title));
					ssize = ((Button)findViewById(R.id.server_resource_storage4_size));
					break;
			}
			// getStorage returns null for an empty slot; last records that an empty row has
			// already been shown.
			Storage s = server.getStorage(i);
			if (s == null) {
				if (last)
					view.setVisibility(View.GONE);
				else {
					view.setVisibility(View.VISIBLE);
				}
				title.setText("Storage " + (i + 1));
				ssize.setText("Create");
				last = true;
			} else {
				view.setVisibility(View.VISIBLE);
				title.setText(s.getTitle());
				ssize.setText(ConvertHuman.memory_G(s.getSize()));
			}
		}
	}
	/**
	 * Advances the wizard frame by one child without a bound check; the page order is given by the
	 * layout.
	 */
	public void serverCreateNextPage() {
		FixedFlipper frame = (FixedFlipper)findViewById(R.id.server_create_frame);
        frame.setInAnimation(AnimationBuilder.slide(1, 0, 0, 0));
        frame.setOutAnimation(AnimationBuilder.slide(0, -1, 0, 0));
        frame.setDisplayedChild(frame.getDisplayedChild() + 1);
	}
	public void onServerCreateTemplateListClick(int position) {
		// Remembers the template row index before moving on to the next wizard page.
		server_create_template = position;
		serverCreateNextPage();
	}
	public void serverCreateFinishPage() {
		// Hostname and friendly name must both be non-empty before the summary page is shown.
		if (((EditText)findViewById(R.id.server_create_hostname)).getText().length() < 1) {
			SimpleDialog.showNotification(this, "Invalid value", "Missing hostname");
			return;
		}
		if (((EditText)findViewById(R.id.server_create_title)).getText().length() < 1) {
			SimpleDialog.showNotification(this, "Invalid value", "Missing friendly name");
			return;
		}
		String value;
		// A clone shows a fixed text instead of a template title.
		if (serverCloneStorageUuid != null)
			value = "Cloning other server";
		else 
			value = ""+templates.itemAt(server_create_template).getTitle();
		((TextView)findViewById(R.id.server_create_finish_template)).setText(value);
		ServerSize ss = server_sizes.itemAt(server_create_server_size);
        // Here only exactly 0 cores maps to "Shared core", and every other count is printed as a
        // number, e.g. 2 gives "2 cores" and 1 gives "1 cores".
        String s = ss.getCoreNumber()==0 ? "Shared core" : ss.getCoreNumber()+" cores";
        String memory = ConvertHuman.memory_M(ss.getMemoryAmount());
        value = s+", "+memory+" RAM";
		((TextView)findViewById(R.id.server_create_finish_resources)).setText(value);
		value = ""+((EditText)findViewById(R.id.server_create_hostname)).getText().toString();
		((TextView)findViewById(R.id.server_create_finish_hostname)).setText(value);
		value = ""+((EditText)findViewById(R.id.server_create_title)).getText().toString();
		((TextView)findViewById(R.id.server_create_finish_title)).setText(value);
		// Spinner positions index Timezones and Zones directly, since both adapters were filled in
		// table order.
		Timezone timezone = Timezones.itemAt(((Spinner)findViewById(R.id.server_create_timezone)).getSelectedItemPosition());
		Zone zone = Zones.itemAt(((Spinner)findViewById(R.id.server_create_zone)).getSelectedItemPosition()); 
		value = timezone.getName()+", "+zone.getId();
		((TextView)findViewById(R.id.server_create_finish_zones)).setText(value);
		serverCreateNextPage();
	}
	/**
	 * Builds the create request from the wizard state and posts it. The body is {"server":
	 * {hostname, title, core_number, memory_amount, zone, timezone, "storage_devices":
	 * {"storage_device": [...]}}}.
	 */
	public void serverCreate() {
		ServerSize ss = server_sizes.itemAt(server_create_server_size);
		// Only the hostname is lowercased; the title is sent as typed.
		String hostname = ((EditText)findViewById(R.id.server_create_hostname)).getText().toString().toLowerCase();
		String title = ((EditText)findViewById(R.id.server_create_title)).getText().toString();
		Timezone timezone = Timezones.itemAt(((Spinner)findViewById(R.id.server_create_timezone)).getSelectedItemPosition());
		Zone zone = Zones.itemAt(((Spinner)findViewById(R.id.server_create_zone)).getSelectedItemPosition());
		String storageUuid;
		if (serverCloneStorageUuid != null)
			storageUuid = serverCloneStorageUuid;
		else
			storageUuid = templates.itemAt(server_create_template).getUuid();
		// Cleared right away so a later wizard run does not reuse the clone source.
		serverCloneStorageUuid = null;
		try {
			JSONObject json = new JSONObject();
			JSONObject server = new JSONObject();
			JSONObject storage_devices = new JSONObject();
			JSONArray storages = new JSONArray();
			server.put("hostname", hostname);
			server.put("title", title);
			server.put("core_number", ss.getCoreNumber());
			server.put("memory_amount", ss.getMemoryAmount());
			server.put("zone", zone.getId());
			server.put("timezone", timezone.getName());
			// The first device always clones, from the template or the source disk, at slot 0's
			// size.
			JSONObject storage = new JSONObject();
			storage.put("action", "clone");
			storage.put("title", "Operating system disk");
			storage.put("storage", storageUuid);
			storage.put("size", server_create_storages[0]);
			storages.put(storage);
			if (!server_clone) {
				// For a new server, each extra slot with a size above 0 becomes a "create" device
				// titled by its slot, e.g. slot 2 becomes "Storage 3".
				for (int i = 1; i < 4; i++) {
					if (server_create_storages[i] > 0) {
						JSONObject storage1 = new JSONObject();
						storage1.put("action", "create");
						storage1.put("title", "Storage " + (i + 1));
						storage1.put("size", server_create_storages[i]);
						storages.put(storage1);
					}
				}
			} else {
				// clone storages
				for (int i = 1; i < 4; i++) {
					// In a clone, a slot that held a source storage clones that storage at the
					// chosen size; a slot without one is created empty.
					if (server_create_storages[i] > 0) {
						if (server_current.getStorage(i) != null) {
							JSONObject storage1 = new JSONObject();
							storage1.put("action", "clone");
							storage1.put("title", "Storage " + (i + 1));
							storage1.put("storage", server_current.getStorage(i).getUuid());
							storage1.put("size", server_create_storages[i]);
							storages.put(storage1);
						} else {
							JSONObject storage1 = new JSONObject();
							storage1.put("action", "create");
							storage1.put("title", "Storage " + (i + 1));
							storage1.put("size", server_create_storages[i]);
							storages.put(storage1);
						}
					}
				}
			}
			storage_devices.put("storage_device", storages);
			server.put("storage_devices", storage_devices);
			json.put("server", server);
			// The body is posted to the "server" path, and delayedUpdate polls again after about
			// one second.
			DalnovikHttpRequest request = new DalnovikHttpRequest();
			request.setPostData(json.toString());
			request.post("server");
			delayedUpdate();
		} catch (Exception e) {
			// Failures while building or sending only print a stack trace; the wizard still closes
			// below.
			e.printStackTrace();
		}
		// Resets the wizard to its first page and returns to the server list, whether or not the
		// request was sent.
		FixedFlipper frame = (FixedFlipper)findViewById(R.id.server_create_frame);
        frame.setInAnimation(AnimationBuilder.slide(0, 0, -1, 0));
        frame.setOutAnimation(AnimationBuilder.slide(0, 0, 0, 1));
        frame.setDisplayedChild(0);
        FixedFlipper servers_frame = (FixedFlipper)findViewById(R.id.servers_frame);
        servers_frame.setDisplayedChild(0);
	}
	
	// update views
	@Override
	public void updateView(String type) {
		// servers statistics
    	Hashtable<String, String> stats = servers.getStatistics();
    	((TextView)findViewById(R.id.dashboard_instances)).setText(stats.get("online") + " / " + stats.get("offline"));
    	((TextView)findViewById(R.id.dashboard_cores)).setText(stats.get("corecount"));
    	((TextView)findViewById(R.id.dashboard_mem)).setText(stats.get("memory") + " GB");
    	// The statistics must hold a numeric "storage" entry, parsed here and shown through
    	// memory_G.
    	int storage = Integer.valueOf(stats.get("storage"));
    	((TextView)findViewById(R.id.dashboard_storage)).setText(ConvertHuman.memory_G(storage));
    	// Every update also refreshes the open server's details pane.
    	updateServer();
    	
        // news
    	if (type.equals("news")) {
    		// News is rebuilt only for "news" updates; the events list below is rebuilt on every
    		// call.
    		LinearLayout news_layout = (LinearLayout)findViewById(R.id.dashboard_news);
    		news_layout.removeAllViews();
    		LayoutInflater inflater = getLayoutInflater();
    		for (int i = 0; i < news.getCount(); i++) {
    			View row = inflater.inflate(R.layout.listitem_news, null);
    			NewsItem item = (NewsItem)news.getItem(i);
    			Time time = item.getTime();
    			// Time.month is zero-based, hence the +1; e.g. monthDay 5 and month 0 give "5.1."
    			// followed by the year.
    			String time_string = time.monthDay + "." + (time.month + 1) + "." + time.year;
    			((TextView)row.findViewById(R.id.listitem_news_title)).setText(time_string+" "+item.getSubject());
    			((TextView)row.findViewById(R.id.listitem_news_description)).setText(item.getBody());
    			news_layout.addView(row);
    		}
    	}
    	
    	// events
    	LinearLayout events_layout = (LinearLayout)findViewById(R.id.dashboard_events);
    	events_layout.removeAllViews();
    	LayoutInflater inflater = getLayoutInflater();
    	for (int i = 0; i < events.getCount(); i++) {
    		View row = inflater.inflate(R.layout.listitem_news, null);
    		Event item = (Event)events.getItem(i);
    		Time time = item.getTime();
    		// Hour and minute are not zero-padded, e.g. 9 and 5 give "9:5".
    		String time_string = time.monthDay + "." + (time.month + 1) + "." + time.year + " " + time.hour + ":" + time.minute;
    		((TextView)row.findViewById(R.id.listitem_news_title)).setText(time_string);
    		String server_title = "";
    		// Finds the event's server by uuid with a linear scan; if none matches, no title is
    		// appended.
    		for (int j = 0; j < servers.getCount(); j++) {
    			Server s = (Server)servers.getItem(j);
    			if (s.getUuid().equals(item.getServerUuid())) {
    				server_title = " '" + s.getTitle() + "'";
    				break;
    			}
    		}
    		((TextView)row.findViewById(R.id.listitem_news_description)).setText(item.getSubject() + server_title);
    		events_layout.addView(row);
    	}
	}
	
	// reset timer
	public synchronized void resetTimer(int interval) {
		// Synchronized because it is called both from the UI thread and from the timer task, which
		// reschedules through it.
		timer_interval = interval;
		// The pending task is cancelled, so a reset replaces it and one chain keeps polling.
		if (timer_task != null)
			timer_task.cancel();
		// Removes cancelled tasks from the timer's queue before the replacement is scheduled.
		timer.purge();
		timer.schedule(timer_task = new TimerTask(){
			@Override
			public void run() {
				// Polls only what is visible: events on the dashboard, the list on the servers
				// list page, the open server and its storages on the deeper servers pages, and
				// nothing on the about page.
				FixedFlipper f = (FixedFlipper)findViewById(R.id.main_frame);
				if (f.getDisplayedChild() == 0)
					events.fetch();
				else if (f.getDisplayedChild() == 1) {
					FixedFlipper frame = (FixedFlipper)findViewById(R.id.servers_frame);
					if (frame.getDisplayedChild() == 0)
						servers.fetch();
					else if (server_current != null) {
						server_current.fetch();
						server_current.fetchStorages(true);
					}
				}
				// Backoff: after delayedUpdate the interval goes 1, 6, 11, … 56, 61 and then stays
				// at 61; starting from 120 it stays at 120.
				if (timer_interval < 60)
					timer_interval += 5;
				// The task schedules its own successor, so polling continues until clean cancels
				// the timer.
				resetTimer(timer_interval);
			}
		}, interval * 1000);
	}
	@Override
	public void delayedUpdate() {
		// Sets the next poll to one second from now and restarts the slow backoff from there.
		resetTimer(1);
	}
	
	// on back pressed
	@Override
	public void onBackPressed() {
		// On the servers tab, back steps up one level; anywhere else, or from the server list, it
		// releases data and closes the activity.
		FixedFlipper frame = (FixedFlipper)findViewById(R.id.main_frame);
		if (frame.getDisplayedChild() == 1) {
			FixedFlipper servers_frame = (FixedFlipper)findViewById(R.id.servers_frame);
			FixedFlipper create_frame = (FixedFlipper)findViewById(R.id.server_create_frame);
			// A clone on its first page (child 1) returns to the source server's details.
			if (serverCloneStorageUuid != null && servers_frame.getDisplayedChild() == 2 && create_frame.getDisplayedChild() == 1) {
				servers_frame.setInAnimation(AnimationBuilder.slide(0, 0, -1, 0));
				servers_frame.setOutAnimation(AnimationBuilder.slide(0, 0, 0, 1));
				servers_frame.setDisplayedChild(1);
				serverCloneStorageUuid = null;
				// The details page changes the server itself again, not the clone's settings.
				server_create = false;
				server_clone = false;
				return;
			}
			// && binds tighter than ||: this matches the details pane, or the wizard on its first
			// page, and both go back to the list.
			if (servers_frame.getDisplayedChild() == 1 || servers_frame.getDisplayedChild() == 2 && create_frame.getDisplayedChild() == 0) {
				servers_frame.setInAnimation(AnimationBuilder.slide(0, 0, -1, 0));
				servers_frame.setOutAnimation(AnimationBuilder.slide(0, 0, 0, 1));
				servers_frame.setDisplayedChild(0);
				return;
			} else if (servers_frame.getDisplayedChild() == 2) {
				create_frame.setInAnimation(AnimationBuilder.slide(-1, 0, 0, 0));
				create_frame.setOutAnimation(AnimationBuilder.slide(0, 1, 0, 0));
				create_frame.setDisplayedChild(create_frame.getDisplayedChild() - 1);
				return;
			}
		}
		// Reached on the dashboard, on the about tab, or on the server list.
		clean();
	    finish();
	}
	
	// clean
	public void clean() {
		// Each part is null-checked because clean can run from onSaveInstanceState, onStop and
		// back-press, possibly more than once.
		if (servers != null)
			servers.clean();
		if (server_sizes != null)
			server_sizes.clean();
		if (templates != null)
			templates.clean();
		Timezones.clean();
		Zones.clean();
		if (timer != null)
			timer.cancel();
	}

	// handle touch events for panel gestures
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so the flipper children still get their
		// clicks.
		gestureDetector.onTouchEvent(event);
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// None of the gesture callbacks act on input; each one that returns a value returns false.
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Receives each statistics chart request started in selectServerTab.
	 */
	@Override
	public void requestReady(int responseCode, String responseData, Request request) {
		// The userdata ids set at request time select which image and progress bar this response
		// belongs to.
		ImageView image = (ImageView)findViewById(request.getUserdataInt("type"));
		ProgressBar bar = (ProgressBar)findViewById(request.getUserdataInt("type_loading"));
		// The progress bar is hidden before parsing, so on failure the image simply stays hidden.
		bar.setVisibility(View.GONE);
		try {
			JSONTokener json = request.toJson();
			JSONObject json_object = (JSONObject)json.nextValue();
			// The chart is read from stats.weekly.chart as a Base64 string and decoded into a
			// bitmap.
			String base64 = json_object.getJSONObject("stats").getJSONObject("weekly").getString("chart");
			byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Same target size formula as the request but without the 300 px minimum, e.g. 1080 px
			// gives 1060x706.
			int width = metrics.widthPixels - 20;
			int height = width * 200 / 300;
			// Only a bitmap taller than the target is scaled, and then to exactly width by height.
			if (bitmap.getHeight() > height)
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			image.setImageBitmap(bitmap);
			image.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
