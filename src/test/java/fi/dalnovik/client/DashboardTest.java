package fi.dalnovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.valletix.utils.FixedFlipper;

import org.junit.Test;

public class DashboardTest extends AppTestBase {

	/**
	 * Reads the text view textId inside the child row at index of the ViewGroup listId, so rows
	 * are checked as they were inflated.
	 */
	private String row(int listId, int index, int textId) {
		return textOf(((ViewGroup)view(listId)).getChildAt(index), textId);
	}

	@Test
	public void dashboardShowsTheStandInsData() throws Exception {
		logIn();
		// Child 0 of main_frame is the dashboard page, and the checked dashboard toggle shows the
		// tab buttons agree with it.
		assertEquals(0, ((FixedFlipper)view(R.id.main_frame)).getDisplayedChild());
		assertTrue(((ToggleButton)view(R.id.main_show_dashboard)).isChecked());
		assertEquals("Servers", text(R.id.main_show_servers));
		assertEquals("About", text(R.id.main_show_about));
		assertEquals("1 / 2", text(R.id.dashboard_instances));
		assertEquals("7", text(R.id.dashboard_cores));
		assertEquals("7 GB", text(R.id.dashboard_mem));
		assertEquals("160 GB", text(R.id.dashboard_storage));
		assertEquals(2, ((ViewGroup)view(R.id.dashboard_news)).getChildCount());
		assertEquals("20.11.2026 New zone in Chicago", row(R.id.dashboard_news, 0, R.id.listitem_news_title));
		assertEquals("Servers can now be deployed to us-chi1.", row(R.id.dashboard_news, 0, R.id.listitem_news_description));
		// Event rows reuse the news row layout, so their title and text are read through the
		// listitem_news ids.
		assertEquals(2, ((ViewGroup)view(R.id.dashboard_events)).getChildCount());
		assertEquals("1.12.2026 8:5", row(R.id.dashboard_events, 0, R.id.listitem_news_title));
		assertEquals("Server started 'Web server'", row(R.id.dashboard_events, 0, R.id.listitem_news_description));
		assertEquals("Server stopped 'Database'", row(R.id.dashboard_events, 1, R.id.listitem_news_description));
	}
}
