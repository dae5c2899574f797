/*
 * Checks moves between screens: logout, the sign-up link, the about screen, closing, and the back
 * key. Back goes from the edit screen to the list, and from the list, about and prepare screens to
 * the camera.
 */
package tv.garvifen.streamer;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.facebook.android.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends HostCase {

	@Test
	public void logoutClearsTheLoginAndShowsTheLoginScreen() {
		login("anna", "secret");
		shadowOf(app).clickMenuItem(R.id.logoutm);
		// The checks wait until the host's log holds a logout entry, so the app has finished
		// logging out.
		waitFor(() -> held("log").contains("logout "));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("garvifenLogin"));
		assertEquals(Garvifen.Locations.LOGIN, app.location);
		assertNotNull(app.findViewById(R.id.username));
	}

	@Test
	public void createAccountOpensTheSignUpPage() {
		launch();
		app.findViewById(R.id.newAcc).performClick();
		final Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(app.getString(R.string.urlRegister), intent.getDataString());
	}

	@Test
	public void aboutShowsTheVersion() {
		login("anna", "secret");
		shadowOf(app).clickMenuItem(R.id.creditsm);
		assertEquals("Version 1.0", ((TextView) app.findViewById(R.id.line2)).getText().toString());
	}

	@Test
	public void closeAsksThenFinishes() {
		login("anna", "secret");
		shadowOf(app).clickMenuItem(R.id.closeAppm);
		final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.closePrompt), shadowOf(prompt).getMessage().toString());
		confirm();
		waitFor(app::isFinishing);
	}

	@Test
	public void backKeyReturnsToTheCameraOrTheList() throws Exception {
		select(0);
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Opens the edit screen for the selected video.
		app.onContextItemSelected(new RoboMenuItem(R.id.editVideom));
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(Garvifen.Locations.LIST, app.location);
		// 0 stands for no menu click: the first pass starts on the list, and the other two open
		// about and prepare before pressing back.
		for (int item : new int[] { 0, R.id.creditsm, R.id.prepareRecordm }) {
			if (item != 0) shadowOf(app).clickMenuItem(item);
			// Back must move from a screen other than the camera.
			assertFalse(Garvifen.Locations.CAMERA == app.location);
			app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertEquals(Garvifen.Locations.CAMERA, app.location);
			assertNotNull(app.findViewById(R.id.nagrywanie));
		}
	}
}
