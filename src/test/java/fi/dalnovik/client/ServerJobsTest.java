package fi.dalnovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.valletix.utils.FixedFlipper;

import java.util.List;

import org.junit.Test;

public class ServerJobsTest extends AppTestBase {

	/**
	 * Returns the drawable resource id the ImageView's drawable was created from, read through
	 * Robolectric's shadow, so icons compare against R.drawable ids.
	 */
	private static int imageOf(View row, int id) {
		return shadowOf(((ImageView)row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void serverListShowsCreateRowThenServers() throws Exception {
		logIn();
		click(R.id.main_show_servers);
		ListView list = (ListView)view(R.id.servers_list);
		// Four rows: the create row at position 0, then the three servers.
		assertEquals(4, list.getAdapter().getCount());
		View create = list.getAdapter().getView(0, null, list);
		assertEquals("Create new server", textOf(create, R.id.listitem_server_title));
		assertEquals(R.drawable.server_state_blue, imageOf(create, R.id.listitem_server_state));
		// The create row hides its core count with INVISIBLE, keeping the row's layout the same as
		// a server row's.
		assertEquals(View.INVISIBLE, create.findViewById(R.id.listitem_server_cores).getVisibility());
		View web = list.getAdapter().getView(1, null, list);
		assertEquals("Web server", textOf(web, R.id.listitem_server_title));
		assertEquals("2", textOf(web, R.id.listitem_server_cores));
		assertEquals("cores", textOf(web, R.id.listitem_server_cores_desc));
		assertEquals("2", textOf(web, R.id.listitem_server_memory));
		assertEquals(R.drawable.server_debian, imageOf(web, R.id.listitem_server_icon));
		assertEquals(R.drawable.server_state_green, imageOf(web, R.id.listitem_server_state));
		View db = list.getAdapter().getView(2, null, list);
		assertEquals(R.drawable.server_ubuntu, imageOf(db, R.id.listitem_server_icon));
		assertEquals(R.drawable.server_state_stopped, imageOf(db, R.id.listitem_server_state));
		View build = list.getAdapter().getView(3, null, list);
		// Build box has a single core, so its label is the singular "core", unlike the "cores" of
		// Web server.
		assertEquals("core", textOf(build, R.id.listitem_server_cores_desc));
		assertEquals(R.drawable.server_windows2008, imageOf(build, R.id.listitem_server_icon));
		assertEquals(R.drawable.server_state_maintenance, imageOf(build, R.id.listitem_server_state));
	}

	@Test
	public void tappingAServerOpensItsStatus() throws Exception {
		logIn();
		openServer("Build box");
		// Child 1 of servers_frame is the server page; it opens on the status tab with the
		// operations tab GONE.
		assertEquals(1, ((FixedFlipper)view(R.id.servers_frame)).getDisplayedChild());
		assertEquals(View.VISIBLE, view(R.id.server_tab_status).getVisibility());
		assertEquals(View.GONE, view(R.id.server_tab_operations).getVisibility());
		assertEquals("Build box", text(R.id.server_name));
		assertEquals("build.example.com", text(R.id.server_general_hostname));
		assertEquals("maintenance", text(R.id.server_status));
		assertEquals("uk-lon1", text(R.id.server_zone));
		assertEquals("1 core", text(R.id.server_general_cpu));
		assertEquals("1 GB", text(R.id.server_general_memory));
		// The cdrom is not counted.
		assertEquals("80 GB", text(R.id.server_general_storage));
		assertFalse("no power action in maintenance", view(R.id.server_onoff).isEnabled());
	}

	@Test
	public void powerOffOffersSoftHardCancelAndPowerOnStarts() throws Exception {
		logIn();
		openServer("Web server");
		assertEquals("Power off", text(R.id.server_onoff));
		click(R.id.server_onoff);
		AlertDialog choice = dialog();
		// Three items: soft stop at 0, hard stop at 1 and Cancel at 2, as the clicks and request
		// bodies below show.
		assertEquals(3, shadowOf(choice).getItems().length);
		assertEquals("Cancel", shadowOf(choice).getItems()[2]);
		shadowOf(choice).clickOnItem(2);
		settle();
		// Cancel sends nothing, even after settle has let any request finish.
		assertTrue(writes().isEmpty());
		click(R.id.server_onoff);
		shadowOf(dialog()).clickOnItem(0);
		waitFor("the server to show as stopped", () -> text(R.id.server_status).equals("stopped"));
		// The soft stop carries a 60 second timeout in its body; the hard stop in
		// restartAndHardPowerOff has none.
		assertEquals("POST /1.0/server/03000000-0000-4000-8000-000000000001/stop {\"stop_server\":{\"stop_type\":\"soft\",\"timeout\":\"60\"}}",
			writes().get(0));
		assertEquals("Power on", text(R.id.server_onoff));
		// Restart is disabled while the server is stopped.
		assertFalse(view(R.id.server_restart).isEnabled());
		click(R.id.server_onoff);
		// Power on asks no question: it shows a notice and sends start at once.
		assertEquals("Server state / Server is now powering on", dialogText());
		waitFor("the server to show as started", () -> text(R.id.server_status).equals("started"));
		assertTrue(writes().get(1).startsWith("POST /1.0/server/03000000-0000-4000-8000-000000000001/start"));
	}

	@Test
	public void restartAndHardPowerOff() throws Exception {
		logIn();
		openServer("Web server");
		click(R.id.server_restart);
		assertEquals("Server state / Server is now restarting", dialogText());
		// Restart is a single POST whose body opens with restart_server.
		waitFor("the restart", () -> writes().size() == 1);
		assertTrue(writes().get(0).startsWith("POST /1.0/server/03000000-0000-4000-8000-000000000001/restart {\"restart_server\""));
		// Waits for the on/off button to be enabled again after the restart before asking for the
		// hard stop.
		waitFor("the buttons to come back", () -> view(R.id.server_onoff).isEnabled());
		click(R.id.server_onoff);
		shadowOf(dialog()).clickOnItem(1);
		waitFor("the server to show as stopped", () -> text(R.id.server_status).equals("stopped"));
		assertTrue(writes().get(1).endsWith("/stop {\"stop_server\":{\"stop_type\":\"hard\"}}"));
	}

	@Test
	public void ipAddressesListAddAndRemove() throws Exception {
		logIn();
		openServer("Web server");
		click(R.id.server_show_addresses);
		ViewGroup rows = (ViewGroup)view(R.id.server_addresses2);
		// Web server has a public address with a remove button and a private one whose remove
		// button is GONE.
		assertEquals(2, rows.getChildCount());
		assertEquals("Public:", textOf(rows.getChildAt(0), R.id.listitem_ipaddress_ipaddress_info));
		assertEquals("198.51.100.10", textOf(rows.getChildAt(0), R.id.listitem_ipaddress_ipaddress));
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.listitem_ipaddress_remove).getVisibility());
		assertEquals("Private:", textOf(rows.getChildAt(1), R.id.listitem_ipaddress_ipaddress_info));
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.listitem_ipaddress_remove).getVisibility());
		click(R.id.listitem_ipaddress_add);
		// Adding an address on a running server is refused with a notice.
		assertEquals("Invalid state / Server must be stopped before adding new IP.", dialogText());

		// rows is the same ViewGroup, refilled for Database, so it stays usable after switching
		// servers.
		openServer("Database");
		click(R.id.server_show_addresses);
		assertEquals(3, rows.getChildCount());
		click(R.id.listitem_ipaddress_add);
		// The new address is appended as the fourth row.
		waitFor("the new address", () -> rows.getChildCount() == 4);
		assertEquals("198.51.100.100", textOf(rows.getChildAt(3), R.id.listitem_ipaddress_ipaddress));
		rows.getChildAt(0).findViewById(R.id.listitem_ipaddress_remove).performClick();
		assertEquals("Are you sure?", shadowOf(dialog()).getTitle());
		List<String> before = writes();
		// Only the add request so far: showing the confirmation sends nothing.
		assertEquals(1, before.size());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the address to go", () -> rows.getChildCount() == 3);
		// Row 0 was the address removed; the DELETE has an empty body, hence the space after the
		// path.
		assertEquals("DELETE /1.0/ip_address/198.51.100.11 ", writes().get(1));
	}

	@Test
	public void statisticsChartsLoad() throws Exception {
		logIn();
		openServer("Web server");
		click(R.id.server_show_statistics);
		int[] charts = { R.id.server_stat_net_public, R.id.server_stat_net_private, R.id.server_stat_io_bytes, R.id.server_stat_io_requests };
		// A chart's view turns VISIBLE once its image has loaded; the wait ends when all four are.
		waitFor("the charts", () -> {
			for (int id : charts)
				if (view(id).getVisibility() != View.VISIBLE)
					return false;
			return true;
		});
		for (int id : charts) {
			BitmapDrawable chart = (BitmapDrawable)((ImageView)view(id)).getDrawable();
			// Each chart is a 300 by 200 bitmap.
			assertEquals(300, chart.getBitmap().getWidth());
			assertEquals(200, chart.getBitmap().getHeight());
		}
		// The last chart's loading indicator is GONE once its chart shows.
		assertEquals(View.GONE, view(R.id.server_stat_io_requests_loading).getVisibility());
	}
}
