/*
 * Checks the video list against seeded host data: rows come newest first with snapshots downloaded
 * to the SD folder, a refresh picks up a video added on the host, and an account without videos
 * gets one placeholder row.
 */
package tv.garvifen.streamer;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.android.R;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoListTest extends HostCase {

	@Test
	public void listShowsVideosNewestFirstWithSnapshots() throws Exception {
		seedVideos();
		login("anna", "secret");
		final ListView list = openList();
		assertEquals(Garvifen.Locations.LIST, app.location);
		final File snap = new File(Garvifen.sdPath + "/GarvifenTV/images/102.jpg");
		// The host's list command walks its videos file from the end, so 102, the later line, is
		// row 0; its snapshot is awaited both on disk and in the adapter's item.
		waitFor(() -> snap.exists() && ((Order) list.getAdapter().getItem(0)).getImageDownloaded());
		assertEquals("Second", text(row(list, 0), R.id.toptext));
		assertEquals("First", text(row(list, 1), R.id.toptext));
		assertEquals("At the lake", text(row(list, 1), R.id.bottomtext));
		assertTrue(((ImageView) row(list, 0).findViewById(R.id.icon)).getBackground() instanceof BitmapDrawable);

		// Appends vid 103 with empty description and live fields; as the last line it must come
		// first after the refresh.
		seed("videos", held("videos") + "103\tanna\tThird\t\t\t\n");
		shadowOf(app).clickMenuItem(R.id.refreshListm);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Third", text(row(list, 0), R.id.toptext));
	}

	@Test
	public void accountWithoutVideosShowsNoVideosFound() {
		login("bob", "pass");
		final ListView list = openList();
		assertEquals(app.getString(R.string.noVideosFound), text(row(list, 0), R.id.toptext));
	}
}
