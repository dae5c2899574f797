/*
 * Base for the app tests. Each test starts a VideoHost on a fresh data folder and resets the app's
 * static state, which would otherwise carry over between tests in one JVM. Afterwards it tears
 * down threads, sessions and the camera. Helpers drive the screens as a user would. waitFor is how
 * background work gets to finish, since Robolectric runs main-thread posts only when the looper is
 * idled.
 */
package tv.garvifen.streamer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import videohost.VideoHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the video host stand-in, which holds its data in a
 * fresh folder for each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File data;
	protected VideoHost host;
	protected Garvifen app;
	protected ActivityController<Garvifen> controller;

	@Before
	public void startHost() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		data = tmp.newFolder("videohost");
		// Two accounts: the third column is the display name that appears in the link. The second
		// account has a far smaller last number, which the quota test uses to stop a recording
		// after one frame.
		seed("accounts", "anna secret Anna_K 100000000\nbob pass Bob 1000\n");
		host = new VideoHost(data).start();
		// These static fields survive from the previous test, so the login timer, the control
		// session, the upload flags, the order list and the status are reset before launch.
		setStatic(Garvifen.class, "before", 0L);
		setStatic(GarvifenControlSession.class, "self", null);
		Garvifen.one = null;
		GarvifenUpload.start = GarvifenUpload.upload = false;
		Garvifen.orderList.clear();
		Garvifen.status = Garvifen.RecordStatus.PREVIEW;
	}

	/** Ends what the test left running: the stand-in, the camera and the app's threads. */
	@After
	public void stopHost() throws Exception {
		// FFMpegRecorder.kill interrupts the encoder and releases the camera. The timer thread and
		// the session list are private, so they are reached by reflection.
		host.stop();
		FFMpegRecorder.kill();
		if (app != null) {
			final Field timeRunner = Garvifen.class.getDeclaredField("timeRunner");
			timeRunner.setAccessible(true);
			((Thread) timeRunner.get(app)).interrupt();
		}
		final Field field = Garvifen.class.getDeclaredField("videoSessions");
		field.setAccessible(true);
		final java.util.List<?> sessions = (java.util.List<?>) field.get(null);
		// Sessions are killed under the list's own lock, so no other thread changes the list
		// during the loop.
		synchronized (sessions) {
			for (Object session : sessions) ((GarvifenSession) session).kill();
			sessions.clear();
		}
		GarvifenControlSession.getCurrent().kill();
		Garvifen.liveVideoSession = null;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void seed(String name, String text) throws Exception {
		final File file = new File(data, name);
		// Parent folders are created, so names with a path work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	protected String held(String name) {
		final File file = new File(data, name);
		try {
			// A missing file reads as empty, so asserting an empty string also covers a file that
			// never appeared.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	protected Garvifen launch() {
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup runs create, start and resume, so the first screen is ready on return.
		controller = Robolectric.buildActivity(Garvifen.class, intent).setup();
		app = controller.get();
		return app;
	}

	/** Starts the app, types the login and waits for the camera screen. */
	protected Garvifen login(String user, String password) {
		enter(user, password);
		waitFor(() -> app.location == Garvifen.Locations.CAMERA);
		return app;
	}

	/** Starts the app and logs in with what the user types. */
	protected void enter(String user, String password) {
		launch();
		((EditText) app.findViewById(R.id.username)).setText(user);
		((EditText) app.findViewById(R.id.password)).setText(password);
		app.findViewById(R.id.login).performClick();
	}

	protected void seedVideos() throws Exception {
		// Tab-separated rows; only the second video has a description-free entry and a snapshot
		// image.
		seed("videos", "101\tanna\tFirst\tAt the lake\t\t\n102\tanna\tSecond\t\t\t\n");
		new File(data, "snap").mkdirs();
		final FileOutputStream snap = new FileOutputStream(new File(data, "snap/102.jpg"));
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, snap);
		snap.close();
	}

	protected ListView openList() {
		waitFor(() -> app.firstListDownloaded);
		app.findViewById(R.id.lista).performClick();
		return (ListView) app.findViewById(R.id.androidlist);
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected ListView select(int position) throws Exception {
		seedVideos();
		login("anna", "secret");
		final ListView list = openList();
		// The list sorts newest first, so position 0 is video 102 and position 1 is 101. Waiting
		// for the first row's image keeps later clicks from racing the download.
		waitFor(() -> ((Order) list.getAdapter().getItem(0)).getImageDownloaded() && list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(position), position, position);
		return list;
	}

	/** Does the display's part: the camera view's surface is there. */
	protected void startPreview() {
		final CameraView view = (CameraView) ((RelativeLayout) app.findViewById(R.id.rel)).getChildAt(0);
		// Robolectric creates no surface, so the callback is called by hand to start the camera
		// preview.
		view.surfaceCreated(view.getHolder());
	}

	/** Presses the record button on the camera screen and waits for the recording. */
	protected void record() {
		startPreview();
		app.findViewById(R.id.nagrywanie).performClick();
		waitFor(() -> Garvifen.status == Garvifen.RecordStatus.RECORDING);
	}

	/** Answers yes to the dialog on the screen. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads work, running what they post to the main thread. */
	protected static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms for at most 20 s, idling the main looper before each check so work
		// that background threads post there runs.
		final long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
