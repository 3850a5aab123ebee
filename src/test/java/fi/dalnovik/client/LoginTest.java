package fi.dalnovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

public class LoginTest extends AppTestBase {

	@Test
	public void launcherShowsTheLoginForm() {
		openLogin();
		assertEquals(View.VISIBLE, view(R.id.input_username).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.input_password).getVisibility());
		assertEquals("Login", text(R.id.button_login));
		// INVISIBLE rather than GONE, so the hidden spinner still keeps its place in the layout.
		assertEquals(View.INVISIBLE, view(R.id.progress_login).getVisibility());
	}

	@Test
	public void emptyFieldIsRefusedAndNothingIsSent() throws Exception {
		startStandIn();
		openLogin();
		// Each empty field alone is refused, checked with the password empty and then the username
		// empty.
		submit("demo", "");
		assertEquals("Login failure / Username nor password can't be empty.", dialogText());
		submit("", "secret");
		assertEquals("Login failure / Username nor password can't be empty.", dialogText());
		settle();
		assertTrue(standIn.calls.isEmpty());
		assertTrue(view(R.id.button_login).isEnabled());
	}

	@Test
	public void rotationKeepsWhatWasTyped() {
		openLogin();
		((EditText)view(R.id.input_username)).setText("demo");
		((EditText)view(R.id.input_password)).setText("typed");
		Configuration landscape = new Configuration(login.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity unless it handles the change itself, so the
		// typed text has to survive that restart.
		login.configurationChange(landscape);
		assertEquals("demo", text(R.id.input_username));
		assertEquals("typed", text(R.id.input_password));
	}

	@Test
	public void seedAccountOpensMainActivity() throws Exception {
		startStandIn();
		openLogin();
		submit(standIn.username(), standIn.password());
		// Read straight after the click, before the main looper has run: the form is disabled
		// while the request is under way.
		assertFalse("the form waits for the answer", view(R.id.button_login).isEnabled());
		waitFor("MainActivity to start", () -> shadowOf(login.get()).peekNextStartedActivityForResult() != null);
		assertEquals(MainActivity.class.getName(),
			shadowOf(login.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Once the answer has arrived the form is enabled again.
		assertTrue(view(R.id.button_login).isEnabled());
	}

	@Test
	public void wrongPasswordSentWithEnterIsRefused() throws Exception {
		startStandIn();
		openLogin();
		((EditText)view(R.id.input_username)).setText(standIn.username());
		((EditText)view(R.id.input_password)).setText("wrong");
		((EditText)view(R.id.input_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// IME_ACTION_DONE on the password field submits like the login button; the field turning
		// disabled shows the request went out.
		assertFalse(view(R.id.input_password).isEnabled());
		// The login button coming back on marks the answer's arrival.
		waitFor("the answer", () -> view(R.id.button_login).isEnabled());
		assertEquals("Authentication failed / Please check your login information.", dialogText());
		assertTrue(view(R.id.input_password).isEnabled());
		// No activity was started, so a refused login stays on the form.
		assertNull(shadowOf(login.get()).peekNextStartedActivityForResult());
	}

	@Test
	public void noServerAnswersWithTimeout() throws Exception {
		openLogin();
		submit("demo", "secret");
		waitFor("the answer", () -> view(R.id.button_login).isEnabled());
		assertNotNull(dialog());
		assertEquals("Authentication failed / Connection timed out.", dialogText());
		assertTrue(view(R.id.input_username).isEnabled());
	}
}
