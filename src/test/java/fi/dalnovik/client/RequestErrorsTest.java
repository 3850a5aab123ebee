/*
 * Sends requests straight through DalnovikHttpRequest after logging in and checks how failures
 * reach the user: a 400 answer shows the server's message in a dialog, while a 404 shows no dialog
 * at all.
 */
package fi.dalnovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

import org.junit.Test;

public class RequestErrorsTest extends AppTestBase {
	/**
	 * Set by the listener to the latest response code; -1 means no answer yet.
	 */
	private int code = -1;

	@Test
	public void refusedCallShowsTheServersMessageAndNotFoundStaysSilent() throws Exception {
		logIn();
		RequestListener listener = new RequestListener() {
			public void requestReady(int responseCode, String data, Request request) {
				code = responseCode;
			}
		};
		// The stand-in refuses to stop a server that is already stopped.
		new DalnovikHttpRequest(listener).post("server", "03000000-0000-4000-8000-000000000002", "stop");
		waitFor("the refusal", () -> code == 400);
		assertEquals("Request failure / The server is not started.", dialogText());
		AlertDialog shown = dialog();
		new DalnovikHttpRequest(listener).fetch("server", "no-such-server");
		waitFor("the answer", () -> code == 404);
		settle();
		// assertSame: the latest dialog is still the one from the 400, so the 404 opened none.
		assertSame(shown, dialog());
	}
}
