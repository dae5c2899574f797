/*
 * Drives the app's upload paths against the host HostCase starts: a gallery pick, a refused upload
 * and its retry, videos shared before and after login, and a share of the app's own file. Each
 * case writes a test video of patterned bytes, then waits for the host's videos file to list it
 * under anna and compares the stored copy byte for byte. Media stands in for the media store so a
 * content Uri resolves to a path.
 */
package tv.garvifen.streamer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.facebook.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends HostCase {

	/** Gives the path of a shared video in its _data column, as the media store does. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; a test sets it before
		 * sharing.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			final MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Byte i is (byte) (i * 7), so a shifted or cut copy fails the comparison; i = 37 gives 259,
	 * stored as 3.
	 */
	private File video(String name, int size) throws Exception {
		final File file = new File(tmp.getRoot(), name);
		final byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7);
		Files.write(file.toPath(), bytes);
		return file;
	}

	private void assertHeld(File video) throws Exception {
		// The host names an uploaded video after its file, so this upload's line has anna in the
		// second column and the file name in the third; its first column is the vid whose copy is
		// data/video/VID.mp4.
		waitFor(() -> held("videos").contains("\tanna\t" + video.getName() + "\t"));
		String vid = null;
		for (String line : held("videos").split("\n")) if (line.contains("\t" + video.getName() + "\t")) vid = line.split("\t")[0];
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(data, "video/" + vid + ".mp4").toPath()));
	}

	private GarvifenUpload share(Uri stream) {
		final Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, stream);
		return Robolectric.buildActivity(GarvifenUpload.class, send).create().get();
	}

	@Test
	public void galleryVideoIsUploadedWithProgress() throws Exception {
		final File clip = video("gallery clip.mp4", 3000000);
		login("anna", "secret");
		openList();
		shadowOf(app).clickMenuItem(R.id.sendVideo);
		// The menu item is expected to ask for a video with ACTION_PICK; answering with the clip's
		// file Uri stands in for the gallery.
		final Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("video/*", pick.getType());
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		// Waits up to 20 seconds for the host to log any upload result; on timeout it goes on and
		// later assertions fail.
		final long end = System.currentTimeMillis() + 20000;
		while (!held("log").contains("upload ") && System.currentTimeMillis() < end) Thread.sleep(20);
		final List<String> shown = new ArrayList<String>();
		// Runs queued main-thread tasks one at a time and records the first order's text after
		// each, so passing progress texts are seen before later ones replace them.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			if (!Garvifen.orderList.isEmpty()) shown.add(Garvifen.orderList.getFirst().getOrderDescription());
		}
		assertTrue(shown.toString(), shown.contains("Sent 100%"));
		assertHeld(clip);
		waitFor(() -> app.getString(R.string.uploadSuccess).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void refusedUploadOffersToTryAgain() throws Exception {
		final File clip = video("clip.mp4", 1000);
		login("anna", "secret");
		// The restarted host keeps the folder but not its in-memory session ids, so the app's sid
		// is unknown and the upload answers 0.
		host.stop();
		host = new videohost.VideoHost(data).start();
		Garvifen.sendVideo(Uri.fromFile(clip), null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.sendingError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button is expected to retry, leaving two "upload 0" lines; splitting with
		// limit -1 then gives three pieces, e.g. "x upload 0\nupload 0\n" gives "x ", "" and "".
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> held("log").split("upload 0\n", -1).length == 3);
	}

	@Test
	public void sharedVideoIsUploadedWhenLoggedIn() throws Exception {
		final File clip = video("shared.mp4", 5000);
		login("anna", "secret");
		Media.path = clip.getPath();
		Robolectric.setupContentProvider(Media.class, "media");
		share(Uri.parse("content://media/video/1"));
		assertHeld(clip);
		final File second = video("second take.mp4", 4000);
		share(Uri.fromFile(second));
		assertHeld(second);
	}

	@Test
	public void sharedVideoWaitsForTheLogin() throws Exception {
		final File clip = video("later.mp4", 5000);
		final ShadowActivity upload = shadowOf(share(Uri.fromFile(clip)));
		// Without a login the share is expected to open Garvifen first and hold the video until
		// enter logs in.
		assertEquals(Garvifen.class.getName(), upload.getNextStartedActivity().getComponent().getClassName());
		assertFalse(held("log").contains("upload"));
		enter("anna", "secret");
		assertHeld(clip);
	}

	@Test
	public void fileOfTheAppIsRefused() throws Exception {
		// A file in the app's own data folder must be refused: the activity finishes, starts
		// nothing and keeps no file.
		final GarvifenUpload upload = share(Uri.fromFile(new File(org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "prefs.xml")));
		assertTrue(upload.isFinishing());
		assertNull(shadowOf(upload).getNextStartedActivity());
		assertNull(GarvifenUpload.file);
	}
}
