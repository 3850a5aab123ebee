package fi.dalnovik.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudApiStandIn;

/**
 * Runs the app as it joins itself: the launcher activity, the stand-in API on the port of
 * cloud_controller_address, and MainActivity opened from the login screen's own intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected CloudApiStandIn standIn;
	protected ActivityController<DalnovikClientActivity> login;
	protected ActivityController<MainActivity> main;

	protected void startStandIn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		standIn = CloudApiStandIn.start(app.getString(R.string.cloud_controller_address),
			app.getString(R.string.cloud_api_version));
	}

	@After
	public void tearDown() {
		if (main != null)
			main.pause().stop().destroy();
		if (login != null)
			login.pause().stop().destroy();
		if (standIn != null)
			standIn.stop();
	}

	protected DalnovikClientActivity openLogin() {
		login = Robolectric.buildActivity(DalnovikClientActivity.class).setup();
		return login.get();
	}

	protected void submit(String username, String password) {
		DalnovikClientActivity activity = login.get();
		((EditText)activity.findViewById(R.id.input_username)).setText(username);
		((EditText)activity.findViewById(R.id.input_password)).setText(password);
		activity.findViewById(R.id.button_login).performClick();
	}

	/** Logs in to the stand-in and opens MainActivity once its first loads have arrived. */
	protected MainActivity logIn() throws Exception {
		startStandIn();
		openLogin();
		submit(standIn.username(), standIn.password());
		waitFor("MainActivity to start", () -> shadowOf(login.get()).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(login.get()).getNextStartedActivityForResult().intent;
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor("the dashboard to load", () -> text(R.id.dashboard_storage).equals("160 GB")
			&& ((android.view.ViewGroup)view(R.id.dashboard_events)).getChildCount() > 0);
		return main.get();
	}

	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Lets the requests under way finish. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	protected View view(int id) {
		return (main != null ? main.get() : login.get()).findViewById(id);
	}

	protected String text(int id) {
		return textOf(view(id), id);
	}

	/** The text of the view with this id inside row (or of row itself). */
	protected static String textOf(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the Servers tab and taps the row of the server with this title. */
	protected Server openServer(String title) {
		click(R.id.main_show_servers);
		ListView list = (ListView)view(R.id.servers_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Server server = (Server)list.getAdapter().getItem(i);
			if (server.getTitle().equals(title)) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return server;
			}
		}
		throw new AssertionError("no server " + title);
	}

	/** Picks a row of the select dialog (CPU and memory, or storage size) that is showing. */
	protected static ListAdapter pick(int position) {
		ListView list = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.select_list);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getAdapter();
	}

	protected static void answer(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	protected static String dialogText() {
		AlertDialog dialog = dialog();
		return shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
	}

	/** The writes (every call but GET) the stand-in has had. */
	protected List<String> writes() {
		List<String> writes = new ArrayList<String>();
		synchronized (standIn.calls) {
			for (String call : standIn.calls)
				if (!call.startsWith("GET "))
					writes.add(call);
		}
		return writes;
	}
}
