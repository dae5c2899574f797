/*
 * Opening and deleting videos from the list. A local mp4 plays from the phone; otherwise the host
 * address plays after a prompt. A waiting frame file is encoded first, and an aborted encoding
 * writes its reason into the order's description.
 */
package tv.garvifen.streamer;

import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

import com.facebook.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OpenVideoTest extends HostCase {

	/**
	 * Builds the player activity from the intent the app started and returns the URI its VideoView
	 * was given.
	 */
	private String played() {
		final Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GarvifenPlayer.class.getName(), intent.getComponent().getClassName());
		final GarvifenPlayer player = Robolectric.buildActivity(GarvifenPlayer.class, intent).setup().get();
		return shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString();
	}

	@Test
	public void localCopyPlaysFromThePhone() throws Exception {
		select(0);
		final File mp4 = new File(FFMpegRecorder.videoFilePath(102));
		Files.write(mp4.toPath(), new byte[] { 1, 2, 3 });
		app.onContextItemSelected(new RoboMenuItem(R.id.openVideom));
		assertEquals(mp4.getAbsolutePath(), played());
	}

	@Test
	public void withoutLocalCopyAsksThenPlaysTheAddress() throws Exception {
		select(1);
		app.onContextItemSelected(new RoboMenuItem(R.id.openVideom));
		assertEquals(app.getString(R.string.askForVideoDownload),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals("http://www.videohost.example/video/101.mp4", played());
	}

	@Test
	public void waitingRecordingIsEncodedFirst() throws Exception {
		select(1);
		final File ffm = new File(FFMpegRecorder.videoFilePath(101, true) + ".ffm");
		// 230400 bytes are two 320x240 NV21 frames of 115200 bytes each.
		Files.write(ffm.toPath(), new byte[320 * 240 * 3]);
		app.onContextItemSelected(new RoboMenuItem(R.id.openVideom));
		assertEquals(app.getString(R.string.encodingVideo), ShadowToast.getTextOfLatestToast());
		// No player starts while the file is still being encoded.
		assertNull(shadowOf(app).getNextStartedActivity());
		waitFor(() -> new File(FFMpegRecorder.videoFilePath(101)).exists());
		assertFalse(ffm.exists());
	}

	@Test
	public void deleteLocallyKeepsTheVideoInTheList() throws Exception {
		final ListView list = select(0);
		final File mp4 = new File(FFMpegRecorder.videoFilePath(102));
		Files.write(mp4.toPath(), new byte[] { 1, 2, 3 });
		app.onContextItemSelected(new RoboMenuItem(R.id.deleteVideoLocalm));
		confirm();
		assertFalse(mp4.exists());
		assertEquals(app.getString(R.string.videoDeletedLocally), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(102, (int) ((Order) list.getAdapter().getItem(0)).getOrderVid());
	}

	/** Starts encoding a recording whose frames never end, then aborts it as the app does. */
	private String abortedEncoding(Order order, Runnable before) throws Exception {
		final File ffm = new File(FFMpegRecorder.videoFilePath(order.getOrderVid(), true) + ".ffm");
		ffm.delete();
		// A named pipe keeps ffmpeg waiting for data, so the encoding stays in progress until it
		// is aborted.
		new ProcessBuilder("mkfifo", ffm.getPath()).start().waitFor();
		FFMpegRecorder.addToEncodeList(order);
		// Opening a pipe for writing blocks until a reader opens it, so this returns only once
		// ffmpeg has started on the file.
		final FileOutputStream frames = new FileOutputStream(ffm); // open once ffmpeg reads it
		Thread.sleep(300);
		before.run();
		FFMpegNative.abort();
		frames.close();
		// encode stores the error before it clears the flag, so the description is final here.
		waitFor(() -> !order.isEncoded());
		return order.getOrderDescription();
	}

	@Test
	public void abortedEncodingTellsWhy() throws Exception {
		launch();
		final Order order = new Order();
		order.setOrderVid(7);
		order.setOrderDescription("Seven");
		// An abort while recording runs gives error 2, shown as stopped by recording. With preview
		// status it gives 3, shown as stopped by the user. After suppressNextError the description
		// keeps its own text.
		assertEquals(app.getString(R.string.encodingStopedByRecording),
				abortedEncoding(order, () -> Garvifen.status = Garvifen.RecordStatus.RECORDING));
		Garvifen.status = Garvifen.RecordStatus.PREVIEW;
		assertEquals(app.getString(R.string.encodingStopedByUser), abortedEncoding(order, () -> { }));
		assertEquals("Seven", abortedEncoding(order, FFMpegRecorder::suppressNextError));
		// None of the three runs left an mp4 behind.
		assertFalse(new File(FFMpegRecorder.videoFilePath(7)).exists());
	}
}
