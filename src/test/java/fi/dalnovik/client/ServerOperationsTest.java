package fi.dalnovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.valletix.utils.FixedFlipper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.CloudApiStandIn;

public class ServerOperationsTest extends AppTestBase {
	private static final String WEB_SERVER = "03000000-0000-4000-8000-000000000001";
	private static final String DATABASE = "03000000-0000-4000-8000-000000000002";
	private static final String BUILD_BOX = "03000000-0000-4000-8000-000000000003";

	/**
	 * Index of the page the FixedFlipper frameId is showing.
	 */
	private int page(int frameId) {
		return ((FixedFlipper)view(frameId)).getDisplayedChild();
	}

	private JSONArray devicesOf(String uuid) throws Exception {
		synchronized (standIn) {
			return new JSONArray(standIn.server(uuid).getJSONObject("storage_devices").getJSONArray("storage_device").toString());
		}
	}

	/**
	 * Rows in the servers list, the create row included.
	 */
	private int listCount() {
		return ((ListView)view(R.id.servers_list)).getAdapter().getCount();
	}

	@Test
	public void changeCpuAndMemoryOnAStoppedServer() throws Exception {
		logIn();
		openServer("Web server");
		click(R.id.server_resource_core_mem_edit);
		// A running server refuses both CPU and memory and storage edits with the same notice.
		assertEquals("Invalid state / Server must be stopped before changing resources.", dialogText());
		click(R.id.server_resource_storage1_size);
		assertEquals("Invalid state / Server must be stopped before changing resources.", dialogText());

		openServer("Database");
		click(R.id.server_show_resources);
		assertEquals("4 cores, 4 GB", text(R.id.server_resource_core_mem_title));
		click(R.id.server_resource_core_mem_edit);
		// Row 2 of the CPU and memory list is 2 cores with 2 GB, sent below as memory_amount 2048.
		pick(2);
		assertEquals("Confirm new settings", shadowOf(dialog()).getTitle());
		// The pick only opens a confirmation; nothing is written until Yes.
		assertTrue(writes().isEmpty());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the new size", () -> text(R.id.server_resource_core_mem_title).equals("2 cores, 2 GB"));
		assertEquals("PUT /1.0/server/" + DATABASE + " {\"server\":{\"core_number\":2,\"memory_amount\":2048}}", writes().get(0));
	}

	@Test
	public void storageOnlyGrowsThroughDetachResizeAttach() throws Exception {
		logIn();
		openServer("Database");
		click(R.id.server_show_resources);
		assertEquals("40 GB", text(R.id.server_resource_storage1_size));
		click(R.id.server_resource_storage1_size);
		// pick returns the size list's adapter: six sizes are offered for this 40 GB disk, the
		// first 80 GB.
		ListAdapter sizes = pick(0);
		assertEquals(6, sizes.getCount());
		assertEquals("80 GB", sizes.getItem(0));
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the resize", () -> text(R.id.server_resource_storage1_size).equals("80 GB"));
		List<String> writes = writes();
		// A resize is three writes in this order: detach the disk at virtio:0, PUT the new size,
		// attach it again; the disk ends up back as the server's only device.
		assertTrue(writes.get(0), writes.get(0).startsWith("POST /1.0/server/" + DATABASE + "/storage/detach {\"storage_device\":{\"address\":\"virtio:0\"}}"));
		assertEquals("PUT /1.0/storage/02000000-0000-4000-8000-000000000003 {\"storage\":{\"size\":80}}", writes.get(1));
		assertTrue(writes.get(2).startsWith("POST /1.0/server/" + DATABASE + "/storage/attach"));
		assertEquals(80, standIn.storage("02000000-0000-4000-8000-000000000003").getInt("size"));
		assertEquals(1, devicesOf(DATABASE).length());
	}

	@Test
	public void twoResizesAtOnceEachResizeTheirOwnStorage() throws Exception {
		logIn();
		Server web = openServer("Web server");
		// Called directly rather than through the dialogs, so both resizes are under way at once.
		web.change_storage_size(20, web.getStorage(0));
		web.change_storage_size(40, web.getStorage(1));
		// Six writes: a detach, a resize and an attach for each of the two disks.
		waitFor("both resizes", () -> writes().size() == 6);
		settle();
		// Both disks are back on the server and each has its own new size, 20 and 40, not the
		// other's.
		assertEquals(2, devicesOf(WEB_SERVER).length());
		assertEquals(20, standIn.storage("02000000-0000-4000-8000-000000000001").getInt("size"));
		assertEquals(40, standIn.storage("02000000-0000-4000-8000-000000000002").getInt("size"));
	}

	@Test
	public void operationsKeepASinglePollGoing() throws Exception {
		logIn();
		openServer("Database");
		settle();
		// GETs of the server made before the resize are counted first, so only the new ones are
		// compared.
		int before = polls(DATABASE);
		// A resize sends detach, resize and attach, and each asks for an update a second later.
		click(R.id.server_resource_storage1_size);
		pick(0);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Four settle rounds give 4 × 25 × 20 ms = 2000 ms of main looper time, room for the
		// delayed update requests.
		for (int i = 0; i < 4; i++)
			settle();
		// Exactly one more GET of the server: the three asks for an update lead to a single poll.
		assertEquals(1, polls(DATABASE) - before);
	}

	/**
	 * Counts calls that are exactly the GET of this server, trimmed so the empty body's trailing
	 * space is ignored; paths below the server are left out.
	 */
	private int polls(String uuid) {
		int polls = 0;
		synchronized (standIn.calls) {
			for (String call : standIn.calls)
				if (call.trim().equals("GET /1.0/server/" + uuid))
					polls++;
		}
		return polls;
	}

	@Test
	public void firstEmptySlotCreatesAndAttachesAStorage() throws Exception {
		logIn();
		openServer("Database");
		click(R.id.server_show_resources);
		// The first empty slot shows Create, and the slot after it is GONE.
		assertEquals("Create", text(R.id.server_resource_storage2_size));
		assertEquals(View.GONE, view(R.id.server_resource_storage3).getVisibility());
		click(R.id.server_resource_storage2_size);
		// The create list offers nine sizes; row 1 gives the 20 GB checked below.
		assertEquals(9, pick(1).getCount());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the new storage", () -> devicesOf(DATABASE).length() == 2);
		JSONObject created = standIn.storage(devicesOf(DATABASE).getJSONObject(1).getString("storage"));
		// The created storage is titled "Storage 2" and attached as the server's second device.
		assertEquals("Storage 2", created.getString("title"));
		assertEquals(20, created.getInt("size"));
	}

	@Test
	public void transferMovesOnlyWhenAnotherZoneIsPicked() throws Exception {
		logIn();
		openServer("Build box");
		click(R.id.server_show_operations);
		click(R.id.server_op_transfer);
		// Opening the transfer page sends nothing, even after settle.
		settle();
		assertTrue(writes().toString(), writes().isEmpty());
		Spinner zones = (Spinner)view(R.id.server_op_transfer_zone);
		assertEquals(3, zones.getAdapter().getCount());
		// The user's pick: the two-argument form goes through the spinner's own layout pass.
		zones.setSelection(2, false);
		waitFor("the transfer", () -> standIn.server(BUILD_BOX).getString("zone").equals("us-chi1"));
		// Exactly one write, the transfer of the picked zone.
		assertEquals(1, writes().size());
	}

	@Test
	public void deleteAStoppedServerAndItsStorages() throws Exception {
		logIn();
		openServer("Web server");
		click(R.id.server_show_operations);
		click(R.id.server_op_delete);
		// A running server can't be deleted; a notice says why.
		assertEquals("Can't proceed / Cannot delete server until it has been stopped.", dialogText());

		openServer("Database");
		click(R.id.server_op_delete);
		assertEquals("Are you sure?", shadowOf(dialog()).getTitle());
		assertTrue(writes().isEmpty());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Right after Yes the row leaves the list and the servers frame shows the list again,
		// before the deletes have finished.
		assertEquals(3, listCount());
		assertEquals(0, page(R.id.servers_frame));
		waitFor("the deletes", () -> writes().size() == 2);
		assertEquals(null, standIn.server(DATABASE));
		assertEquals(null, standIn.storage("02000000-0000-4000-8000-000000000003"));
		// After settle the list still has three rows, so the deleted server does not come back,
		// and main_frame shows page 1.
		settle();
		assertEquals(3, listCount());
		assertEquals(1, page(R.id.main_frame));
	}

	@Test
	public void cloneCopiesTheServerThenAnotherServerStillChanges() throws Exception {
		logIn();
		openServer("Web server");
		click(R.id.server_show_operations);
		click(R.id.server_op_clone);
		// Clone skips the template page: the create frame opens on page 1 with the source server's
		// disk sizes filled in.
		assertEquals(2, page(R.id.servers_frame));
		assertEquals(1, page(R.id.server_create_frame));
		assertEquals("10 GB", text(R.id.server_create_storage1_size));
		assertEquals("30 GB", text(R.id.server_create_storage2_size));
		click(R.id.server_create_storage2_size);
		pick(0);
		// Picking row 0 for the 30 GB disk is refused as a decrease.
		assertEquals("Invalid operation / Can't decrease storage size", dialogText());
		click(R.id.server_create_resources_continue);
		((EditText)view(R.id.server_create_hostname)).setText("Web2.example.com");
		((EditText)view(R.id.server_create_title)).setText("Web copy");
		click(R.id.server_create_details_continue);
		// Page 3 of the create frame is the summary.
		assertEquals(3, page(R.id.server_create_frame));
		assertEquals("Cloning other server", text(R.id.server_create_finish_template));
		click(R.id.server_create_finish_continue);
		assertEquals(0, page(R.id.servers_frame));
		waitFor("the copy in the list", () -> listCount() == 5);
		JSONObject copy = standIn.servers().get(3);
		// The copy's hostname is stored lower-cased, Web2 becoming web2.
		assertEquals("web2.example.com", copy.getString("hostname"));
		String post = writes().get(0);
		// Each source disk goes into the create body as a clone action with its title, storage
		// UUID and size.
		assertTrue(post, post.contains("{\"action\":\"clone\",\"title\":\"Operating system disk\",\"storage\":\"02000000-0000-4000-8000-000000000001\",\"size\":10}"));
		assertTrue(post, post.contains("{\"action\":\"clone\",\"title\":\"Storage 2\",\"storage\":\"02000000-0000-4000-8000-000000000002\",\"size\":30}"));

		// After the clone, edits on Database still reach Database's own server and storage
		// records.
		openServer("Database");
		click(R.id.server_show_resources);
		click(R.id.server_resource_core_mem_edit);
		pick(0);
		assertEquals("Confirm new settings", shadowOf(dialog()).getTitle());
		answer(AlertDialog.BUTTON_POSITIVE);
		// pick(0) is the smallest setting, 512 MB.
		waitFor("the change", () -> standIn.server(DATABASE).getInt("memory_amount") == 512);
		click(R.id.server_resource_storage1_size);
		pick(0);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the resize", () -> standIn.storage("02000000-0000-4000-8000-000000000003").getInt("size") == 80);
	}

	@Test
	public void createANewServerFromATemplate() throws Exception {
		logIn();
		click(R.id.main_show_servers);
		((ListView)view(R.id.servers_list)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, page(R.id.servers_frame));
		ViewGroup templates = (ViewGroup)view(R.id.server_create_template_list);
		// Two templates show at first; the Linux toggle shows three and favorites one.
		assertEquals(2, shown(templates));
		click(R.id.server_create_show_linux);
		assertEquals(3, shown(templates));
		click(R.id.server_create_show_favorites);
		assertEquals(1, shown(templates));
		click(R.id.server_create_show_linux);
		// Finds the Ubuntu template row by its title.
		View ubuntu = null;
		for (int i = 0; i < templates.getChildCount(); i++)
			if (textOf(templates.getChildAt(i), R.id.listitem_template_title).startsWith("Ubuntu"))
				ubuntu = templates.getChildAt(i);
		ubuntu.performClick();
		assertEquals(1, page(R.id.server_create_frame));
		// The template starts the resources at a single core and 512 MB.
		assertEquals("Single core, 512 MB", text(R.id.server_create_core_mem_title));
		click(R.id.server_create_core_mem_edit);
		pick(2);
		assertEquals("2 cores, 2 GB", text(R.id.server_create_core_mem_title));
		click(R.id.server_create_storage2_size);
		pick(1);
		click(R.id.server_create_resources_continue);
		click(R.id.server_create_details_continue);
		// Details are checked in order: hostname first, then the friendly name.
		assertEquals("Invalid value / Missing hostname", dialogText());
		((EditText)view(R.id.server_create_hostname)).setText("app1.example.com");
		click(R.id.server_create_details_continue);
		assertEquals("Invalid value / Missing friendly name", dialogText());
		((EditText)view(R.id.server_create_title)).setText("App server");
		((Spinner)view(R.id.server_create_zone)).setSelection(1);
		click(R.id.server_create_details_continue);
		assertEquals(3, page(R.id.server_create_frame));
		assertEquals("Ubuntu Server 12.04", text(R.id.server_create_finish_template));
		assertEquals("2 cores, 2 GB RAM", text(R.id.server_create_finish_resources));
		assertTrue(text(R.id.server_create_finish_zones).endsWith(", uk-lon1"));
		click(R.id.server_create_finish_continue);
		waitFor("the new server in the list", () -> listCount() == 5);
		JSONObject created = standIn.servers().get(3);
		assertEquals("App server", created.getString("title"));
		assertEquals("ubuntu", created.getString("os_type"));
		assertEquals(2048, created.getInt("memory_amount"));
		assertEquals("uk-lon1", created.getString("zone"));
		// Two devices: the system disk and the second disk picked on the resources page.
		assertEquals(2, devicesOf(created.getString("uuid")).length());

		// A clone of a one-disk server then sends that disk alone, not the create's Storage 2.
		openServer("Database");
		click(R.id.server_op_clone);
		// The one-disk source leaves slot 2 as Create.
		assertEquals("Create", text(R.id.server_create_storage2_size));
		click(R.id.server_create_resources_continue);
		((EditText)view(R.id.server_create_hostname)).setText("db2.example.com");
		((EditText)view(R.id.server_create_title)).setText("Database copy");
		click(R.id.server_create_details_continue);
		click(R.id.server_create_finish_continue);
		waitFor("the copy in the list", () -> listCount() == 6);
		assertEquals(1, devicesOf(standIn.servers().get(4).getString("uuid")).length());
	}

	/**
	 * Counts the VISIBLE children, which the filter toggles change.
	 */
	private static int shown(ViewGroup list) {
		int shown = 0;
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getVisibility() == View.VISIBLE)
				shown++;
		return shown;
	}

	@Test
	public void backWalksBackThroughThePagesAndAboutShowsItsNotice() throws Exception {
		MainActivity activity = logIn();
		openServer("Database");
		click(R.id.server_op_clone);
		click(R.id.server_create_resources_continue);
		// From the details page, back goes one create page at a time.
		activity.onBackPressed();
		assertEquals(1, page(R.id.server_create_frame));
		activity.onBackPressed();
		assertEquals("a clone goes back to its server", 1, page(R.id.servers_frame));
		click(R.id.server_resource_core_mem_edit);
		pick(0);
		assertEquals("Confirm new settings", shadowOf(dialog()).getTitle());
		// Answering No leaves the server page open for the next back.
		answer(AlertDialog.BUTTON_NEGATIVE);
		activity.onBackPressed();
		assertEquals(0, page(R.id.servers_frame));
		((ListView)view(R.id.servers_list)).performItemClick(null, 0, 0);
		assertEquals(0, page(R.id.server_create_frame));
		activity.onBackPressed();
		assertEquals(0, page(R.id.servers_frame));
		click(R.id.main_show_about);
		// About is page 2 of main_frame.
		assertEquals(2, page(R.id.main_frame));
		click(R.id.about_about);
		assertEquals("About / Created for Example Cloud Oy by Example Studio Oy.", dialogText());
		activity.onBackPressed();
		// Back from a top page finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
