/*
 * Runs whole recordings through the app and the host. Frames reach the host byte for byte, and the
 * local frame file becomes a 320x240 mp4. Prepared text and GPS fixes reach the host, a small
 * quota stops recording, and closing commits first. The stream survives dropped connections
 * without losing or repeating bytes. Each frame call feeds one picture through the camera shadow's
 * preview callback.
 */
package tv.garvifen.streamer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingTest extends HostCase {

	@Test
	public void recordStreamsTheFramesAndEncodesTheLocalCopy() throws Exception {
		login("anna", "secret");
		record();
		final int vid = Garvifen.getLiveVideoSession().getVid();
		final ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Brightness 0, 60 and 120; the host's stream file must equal these three frames in order.
		for (int i = 0; i < 3; i++) frames.write(frame(i * 60));
		final File stream = new File(data, "stream/" + vid);
		waitFor(() -> stream.length() == frames.size());
		assertArrayEquals(frames.toByteArray(), Files.readAllBytes(stream.toPath()));
		waitFor(() -> Garvifen.orderList.getFirst().getImageDownloaded());
		// The first frame was saved as the list icon in the images folder.
		assertTrue(new File(Garvifen.sdPath + "/GarvifenTV/images/" + vid + ".jpg").exists());

		// A second press on the record button stops the recording, and the host logs the commit.
		app.findViewById(R.id.nagrywanie).performClick();
		waitFor(() -> held("log").contains("commit "));
		final File mp4 = new File(FFMpegRecorder.videoFilePath(vid));
		waitFor(mp4::exists);
		// ffprobe prints width,height, so the encoded file kept the preview size.
		assertEquals("320,240", probe(mp4));
		final ListView list = openList();
		final Order item = (Order) list.getAdapter().getItem(0);
		assertEquals(vid, (int) item.getOrderVid());
		assertTrue(((ImageView) row(list, 0).findViewById(R.id.icon)).getBackground() instanceof BitmapDrawable);
		// Encoding is done once the order is no longer marked; by then the frame file has been
		// deleted.
		waitFor(() -> !item.isEncoded());
		assertEquals(app.getString(R.string.defaultName), text(row(list, 0), R.id.toptext));
		assertFalse(new File(FFMpegRecorder.videoFilePath(vid, true) + ".ffm").exists());
	}

	@Test
	public void previewStartsAndTheRecordButtonRecords() throws Exception {
		login("anna", "secret");
		startPreview();
		assertTrue(camera() != null);
		assertEquals(Garvifen.RecordStatus.PREVIEW, Garvifen.status);
		app.findViewById(R.id.nagrywanie).performClick();
		waitFor(() -> Garvifen.status == Garvifen.RecordStatus.RECORDING);
		assertTrue(held("log").contains("create "));
	}

	@Test
	public void preparedNameAndDescriptionReachBothCatalogs() throws Exception {
		login("anna", "secret");
		shadowOf(app).clickMenuItem(R.id.prepareRecordm);
		assertEquals(Garvifen.Locations.PREPARE, app.location);
		((EditText) app.findViewById(R.id.namep)).setText("Sunset");
		((EditText) app.findViewById(R.id.descp)).setText("From the pier");
		app.findViewById(R.id.prepare).performClick();
		startPreview();
		// Preparing starts a recording once the preview surface exists.
		waitFor(() -> Garvifen.status == Garvifen.RecordStatus.RECORDING);
		final int vid = Garvifen.getLiveVideoSession().getVid();
		// One frame is sent before the check; the host's videos line carries the name and
		// description twice.
		frame(0);
		waitFor(() -> held("videos").contains(vid + "\tanna\tSunset\tFrom the pier\tSunset\tFrom the pier"));
	}

	@Test
	public void preparedTextSurvivesAPause() {
		login("anna", "secret");
		shadowOf(app).clickMenuItem(R.id.prepareRecordm);
		((EditText) app.findViewById(R.id.namep)).setText("Sunset");
		((EditText) app.findViewById(R.id.descp)).setText("From the pier");
		// Pausing and resuming must not reset the typed fields.
		controller.pause().resume();
		assertEquals("Sunset", ((EditText) app.findViewById(R.id.namep)).getText().toString());
		assertEquals("From the pier", ((EditText) app.findViewById(R.id.descp)).getText().toString());
	}

	@Test
	public void gpsPositionsReachTheHostWhileRecording() throws Exception {
		final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		login("anna", "secret");
		final Menu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		// Item 1 reads disable at first, so GPS starts on; two clicks leave it on again before
		// recording.
		assertEquals(app.getString(R.string.disableGPS), menu.getItem(1).getTitle().toString());
		shadowOf(app).clickMenuItem(R.id.gps);
		app.onPrepareOptionsMenu(menu);
		assertEquals(app.getString(R.string.enableGPS), menu.getItem(1).getTitle().toString());
		shadowOf(app).clickMenuItem(R.id.gps);
		record();
		final Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.25);
		location.setLongitude(21.5);
		location.setTime(System.currentTimeMillis());
		waitFor(() -> {
			// The fix is repeated on every poll until the host's gps.log holds its latitude and
			// longitude.
			shadowOf(manager).simulateLocation(location);
			return held("gps.log").contains(",52.25,21.5,");
		});
	}

	@Test
	public void usedUpQuotaStopsTheRecording() throws Exception {
		login("bob", "pass");
		record();
		// One frame of 115200 bytes passes the second account's limit. The app shows the quota
		// dialog and returns to preview.
		frame(0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.quotaExceeded),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Garvifen.RecordStatus.PREVIEW, Garvifen.status);
	}

	@Test
	public void closeWaitsForThePendingRecording() throws Exception {
		login("anna", "secret");
		record();
		frame(0);
		shadowOf(app).clickMenuItem(R.id.closeAppm);
		final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// With a frame already sent, the close prompt is the pending variant, and the host still
		// logs a commit.
		assertEquals(app.getString(R.string.closeWithPendingPrompt), shadowOf(prompt).getMessage().toString());
		confirm();
		waitFor(app::isFinishing);
		assertTrue(held("log").contains("commit "));
	}

	@Test
	public void streamResumesAfterTheHostDropsIt() throws Exception {
		login("anna", "secret");
		record();
		final File stream = new File(data, "stream/" + Garvifen.getLiveVideoSession().getVid());
		final ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frames.write(frame(0));
		waitFor(() -> stream.length() == frames.size());
		// One frame is 115200 bytes, so the first drop cuts the connection 40000 bytes into frame
		// 1, at 155200.
		final int length = frames.size();
		host.dropAt(length + 40000);
		frames.write(frame(1));
		// The host's file stops at the cut; the rest of frame 1 has to be resent after the app
		// reconnects.
		waitFor(() -> stream.length() == length + 40000);
		// a second drop lands 20000 bytes into frame 2, while the trimmed frame 1 still waits for its ack
		host.dropAt(2 * length + 20000);
		// Feeds at most 48 frames until splitting the log on append gives three parts, one after
		// each of two append entries.
		for (int i = 2; held("log").split("append ").length < 3 && i < 50; i++) {
			frames.write(frame(i));
			Thread.sleep(100);
		}
		// The final file must equal everything written, so nothing was lost or sent twice across
		// both drops.
		frames.write(frame(99));
		waitFor(() -> stream.length() >= frames.size());
		assertArrayEquals(frames.toByteArray(), Files.readAllBytes(stream.toPath()));
	}

	@Test
	public void acknowledgedDataLeavesTheResendBuffer() throws Exception {
		launch();
		User.set("anna", "secret");
		final GarvifenVideoSession session = new GarvifenVideoSession();
		final boolean[] created = new boolean[1];
		// Builds a video session without the UI: connect first, then create inside the connect
		// callback.
		session.performConnect(new TaskCallback<GarvifenSession.ConnectError>() {
			@Override
			public void perform(GarvifenSession.ConnectError result) {
				session.performCreate(new TaskCallback<Void>() {
					@Override
					public void perform() {
						created[0] = true;
					}

					@Override
					public void perform(Void result) {
					}
				});
			}
		});
		waitFor(() -> created[0]);
		final File stream = new File(data, "stream/" + session.getVid());
		for (int i = 0; i < 100; i++) session.writeData(new byte[1000], 1000);
		waitFor(() -> stream.length() == 100000);
		final java.lang.reflect.Field field = GarvifenVideoSession.class.getDeclaredField("ackBuffer");
		field.setAccessible(true);
		final LinkedList<?> resend = (LinkedList<?>) field.get(session);
		// All 100 chunks are still held for resending, although the host has already stored them.
		assertEquals(100, resend.size());
		session.writeData(new byte[1000], 1000);
		// After one more write, the test expects the acknowledged chunks gone, leaving at most the
		// newest one.
		waitFor(() -> resend.size() <= 1);
		session.kill();
	}

	private Camera camera() throws Exception {
		final java.lang.reflect.Field field = FFMpegRecorder.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(null);
	}


	/** Gives the camera one NV21 frame of the given brightness. */
	private byte[] frame(int brightness) throws Exception {
		final byte[] frame = new byte[320 * 240 * 3 / 2];
		// Each Y byte is brightness plus column/4, a left-to-right ramp of 0 to 79, and the chroma
		// half is a neutral 128. Column 100 at brightness 60 gives 85, and 120 + 79 = 199 still
		// fits a byte.
		for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i < 320 * 240 ? brightness + i % 320 / 4 : 128);
		// Hands the bytes to the preview callback that startPreview registered.
		shadowOf(camera()).invokePreviewCallback(frame);
		return frame;
	}

	private static String probe(File video) throws Exception {
		final Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
				"stream=width,height", "-of", "csv=p=0", video.getPath()).start();
		// Prints the first video stream's size as width,height. The output is read fully before
		// waiting, so the pipe cannot fill.
		final String out = new String(probe.getInputStream().readAllBytes()).trim();
		probe.waitFor();
		return out;
	}
}
