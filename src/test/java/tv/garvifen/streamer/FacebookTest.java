/*
 * Checks the posting switch in the menu and what happens once a recording passes the moment the
 * live link is posted. With a token the host knows, exactly one link line reaches the feed.
 * Without one, the app offers a new login and posts nothing.
 */
package tv.garvifen.streamer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.facebook.android.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookTest extends HostCase {

	private SharedPreferences prefs;

	@Before
	public void pointTheGraphAtTheHost() {
		// Points the graph requests at the local host, whose data folder the assertions read.
		System.setProperty("facebook.graph", "http://www.videohost.example/");
	}

	/** Logs in and turns posting on through the menu. */
	private void enableFacebook() {
		login("anna", "secret");
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		shadowOf(app).clickMenuItem(R.id.facebook);
	}

	/** Records until the live link has been posted (ten seconds into the recording). */
	private void recordPastTenSeconds() {
		record();
		// Eleven seconds leave a second of slack past the ten-second mark.
		final long end = System.currentTimeMillis() + 11000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void menuTurnsPostingOnAndOff() {
		enableFacebook();
		assertTrue(prefs.getBoolean(Garvifen.FB_ENABLE, false));
		// The saved token has the form text, colon, digits.
		assertTrue(prefs.getString(Garvifen.FB_TOKEN, "").matches(".+:\\d+"));
		final Menu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		// Item 2 is the posting switch; its title flips between the disable and enable strings
		// with the preference.
		assertEquals(app.getString(R.string.disableFB), menu.getItem(2).getTitle().toString());
		shadowOf(app).clickMenuItem(R.id.facebook);
		assertFalse(prefs.getBoolean(Garvifen.FB_ENABLE, true));
		app.onPrepareOptionsMenu(menu);
		assertEquals(app.getString(R.string.enableFB), menu.getItem(2).getTitle().toString());
	}

	@Test
	public void liveLinkIsPostedOnceDuringTheRecording() throws Exception {
		enableFacebook();
		// Seeding the part before the colon makes the host accept the token; the rejection test
		// seeds nothing.
		seed("tokens", prefs.getString(Garvifen.FB_TOKEN, "").split(":")[0] + "\n");
		recordPastTenSeconds();
		waitFor(() -> app.getString(R.string.shareSuccess).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("http://www.videohost.example/Anna_K?v=" + Garvifen.getLiveVideoSession().getVid() + "\n", held("feed.log"));
	}

	@Test
	public void rejectedTokenOffersToLogInAgain() throws Exception {
		enableFacebook();
		final String token = prefs.getString(Garvifen.FB_TOKEN, "");
		recordPastTenSeconds();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.fb_token_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertNotEquals(token, prefs.getString(Garvifen.FB_TOKEN, ""));
		// No post went through, so the feed file was never written and held returns an empty
		// string.
		assertEquals("", held("feed.log"));
	}
}
