/*
 * Exercises the context menu of a selected row: edit sends a new name and description to the host
 * and shows them in the list, delete removes the video from host, list and downloaded snapshot,
 * and share offers the video's link through a chooser.
 */
package tv.garvifen.streamer;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class VideoMenuTest extends HostCase {

	@Test
	public void editSendsNameAndDescription() throws Exception {
		// Row 1 is vid 101, named First in the seeded data.
		select(1);
		app.onContextItemSelected(new RoboMenuItem(R.id.editVideom));
		assertEquals(Garvifen.Locations.EDIT, app.location);
		assertEquals("First", ((EditText) app.findViewById(R.id.namee)).getText().toString());
		((EditText) app.findViewById(R.id.namee)).setText("Swans");
		((EditText) app.findViewById(R.id.desce)).setText("Two swans on the lake");
		app.findViewById(R.id.edite).performClick();
		// Name and description must land in the third and fourth tab columns, after vid 101 and
		// user anna.
		waitFor(() -> held("videos").contains("101\tanna\tSwans\tTwo swans on the lake"));
		assertEquals(Garvifen.Locations.LIST, app.location);
		assertEquals("Swans", text(row((ListView) app.findViewById(R.id.androidlist), 1), R.id.toptext));
	}

	@Test
	public void deleteRemovesFromHostListAndPhone() throws Exception {
		final File snap = new File(Garvifen.sdPath + "/GarvifenTV/images/102.jpg");
		// Row 0 is vid 102, whose host line and downloaded snapshot must both be gone afterwards.
		select(0);
		app.onContextItemSelected(new RoboMenuItem(R.id.deleteVideom));
		confirm();
		waitFor(() -> !held("videos").contains("102\t"));
		final ListView list = (ListView) app.findViewById(R.id.androidlist);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(101, (int) ((Order) list.getAdapter().getItem(0)).getOrderVid());
		assertFalse(snap.exists());
	}

	@Test
	public void shareOffersTheVideoLink() throws Exception {
		select(0);
		app.onContextItemSelected(new RoboMenuItem(R.id.shareVideo));
		final Intent chooser = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in EXTRA_INTENT; its text is the host-site link
		// ending in vid 102.
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://www.videohost.example/Anna_K/102", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
