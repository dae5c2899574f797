/*
 * Covers the login screen. A right password opens the camera and stores the login. A wrong
 * password and an unreachable host each show their own toast. A stored login signs in at launch
 * without typing.
 */
package tv.garvifen.streamer;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.facebook.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LoginTest extends HostCase {

	@Test
	public void rightPasswordOpensCameraAndSavesLogin() {
		login("anna", "secret");
		assertNotNull(app.findViewById(R.id.nagrywanie));
		assertEquals("http://www.videohost.example/Anna_K", ((TextView) app.findViewById(R.id.link)).getText().toString());
		assertEquals("anna", PreferenceManager.getDefaultSharedPreferences(app).getString("garvifenLogin", null));
	}

	@Test
	public void wrongPasswordAndHostDownShowTheirToasts() throws Exception {
		launch();
		((TextView) app.findViewById(R.id.username)).setText("anna");
		((TextView) app.findViewById(R.id.password)).setText("wrong");
		app.findViewById(R.id.login).performClick();
		waitFor(() -> app.getString(R.string.incorrentLogin).equals(ShadowToast.getTextOfLatestToast()));
		// With the host stopped, the next attempt is a connection failure instead of a rejected
		// password.
		host.stop();
		app.findViewById(R.id.login).performClick();
		waitFor(() -> app.getString(R.string.errorLogin).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Garvifen.Locations.LOGIN, app.location);
		host.start();
	}

	@Test
	public void savedLoginLogsInAtStart() {
		// Written before launch, so the app finds them while it is created.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("garvifenLogin", "anna").putString("garvifenPassword", "secret").commit();
		launch();
		waitFor(() -> app.location == Garvifen.Locations.CAMERA);
	}
}
