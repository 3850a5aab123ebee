package fi.dalnovik.client;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (see README): starts the cloud API stand-in, opens the launcher activity
 * under Robolectric, logs in with the stand-in's account and prints what each screen shows.
 * Run it with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		logIn();
		System.out.println("== Login screen (DalnovikClientActivity)");
		print(login.get().getWindow().getDecorView(), "");
		System.out.println("== Main screen (MainActivity), dashboard tab");
		print(main.get().getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView text = (TextView)view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
	}
}
