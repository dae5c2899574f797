/*
 * Runs the camera preview at 320x240 NV21 and appends each preview frame to the live video session
 * while a recording runs. It also turns saved raw frame files into mp4 on one background thread.
 * The camera, session and recording flag are static and shared between the UI calls and the camera
 * callback, which reads them on every frame. startPreview must come first. startRecording sets the
 * session, but frames pass only after the host confirms creation. Encoding waits whenever a
 * recording is starting or running.
 */
package tv.garvifen.streamer;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Camera preview, the live recording of the preview frames and the background encoding of the
 * recorded frames (.ffm) into mp4.
 */
public class FFMpegRecorder {

	static final int WIDTH = 320;
	static final int HEIGHT = 240;
	static final int FRAME_RATE = 15;

	private static Camera camera;
	private static volatile GarvifenVideoSession session = null;
	private static volatile boolean recording = false;
	private static volatile boolean iconSaved = false;

	private static final LinkedList<Order> encodeList = new LinkedList<Order>();
	private static volatile boolean suppressError = false;
	private static Thread encoder;

	private static final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// Read once into a local, because stopRecording may null the field between the check
			// and the write.
			final GarvifenVideoSession s = session;
			if (!recording || s == null || data == null) return;
			s.writeData(data, data.length);
			// The flag is reset on each successful start, so only the first frame of every
			// recording becomes its icon.
			if (!iconSaved) {
				iconSaved = true;
				saveIcon(data, s.getVid());
			}
		}
	};

	public static void startPreview(SurfaceHolder holder) {
		Log.d("Garvifen", "> FFMpegRecorder.startPreview");
		try {
			// The camera is opened once and kept across previews. A RuntimeException from open is
			// handled the same as having no camera.
			if (camera == null) camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Garvifen.noCameraCase();
			return;
		}
		try {
			final Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(WIDTH, HEIGHT);
			parameters.setPreviewFormat(ImageFormat.NV21);
			parameters.setPreviewFrameRate(FRAME_RATE);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			Garvifen.status = Garvifen.RecordStatus.PREVIEW;
		} catch (IOException e) {
			Garvifen.noPreviewCase();
		}
		Log.d("Garvifen", "< FFMpegRecorder.startPreview");
	}

	/**
	 * Creates the video on the live session; from then on the preview frames are streamed.
	 */
	public void startRecording(final Task callback) {
		final GarvifenVideoSession live = Garvifen.getLiveVideoSession();
		// Set before creation, so a stop during creation clears it and the callback below sees the
		// mismatch.
		session = live;
		live.performCreate(new Task() {
			@Override
			public void perform() {
				if (session != live) return; // stopped while the video was created
				iconSaved = false;
				recording = true;
				callback.perform();
			}

			@Override
			public void error(String errorMsg) {
				if (session == live) session = null;
				callback.error(errorMsg);
			}
		});
	}

	public static void stopRecording() {
		stopRecording(false);
	}

	/**
	 * Frames stop reaching the session, which is committed and then logged out.
	 */
	public static void stopRecording(boolean memorySafe) {
		Log.d("Garvifen", "> FFMpegRecorder.stopRecording");
		// Cleared first so the preview callback stops writing before the commit. Logout follows
		// the commit whether it succeeds or fails.
		recording = false;
		final GarvifenVideoSession s = session;
		session = null;
		if (s != null) {
			s.performCommit(new Task() {
				@Override
				public void perform() {
					s.performLogout();
				}

				@Override
				public void error(String errorMsg) {
					s.performLogout();
				}
			});
		}
		// Wakes the encoder so it rechecks the record status at once, not at its next half-second
		// timeout.
		synchronized (encodeList) {
			encodeList.notifyAll();
		}
	}

	/**
	 * Stops a running recording and the preview; release also frees the camera.
	 */
	public static void stopPreviewOrRecording(boolean release) {
		stopRecording();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			if (release) {
				camera.release();
				camera = null;
			}
		}
	}

	public static void kill() {
		if (encoder != null) {
			encoder.interrupt();
			FFMpegNative.abort();
		}
		stopPreviewOrRecording(true);
	}

	public static String videoFilePath(int vid) {
		return videoFilePath(vid, false);
	}

	/**
	 * Example: vid 7 gives sdPath plus /GarvifenTV/videos/7.mp4, or the same path without .mp4.
	 * encode builds its .ffm and .mp4_ names from that base.
	 */
	public static String videoFilePath(int vid, boolean noExtension) {
		final String path = Garvifen.sdPath + "/GarvifenTV/videos/" + vid;
		return noExtension ? path : path + ".mp4";
	}

	/**
	 * Saves a frame as the list icon of the video, as Order.getImagePath names it.
	 */
	private static void saveIcon(byte[] nv21, int vid) {
		// NV21 holds a full Y plane of WIDTH*HEIGHT bytes, then interleaved V,U pairs, one pair
		// per 2x2 block. For x=5, y=3 the pair starts at 76800 + 1*320 + 4 = 77124. The colour
		// math is fixed point scaled by 256, with +128 for rounding. A Y byte of 16 with neutral
		// chroma of 128 gives r = g = b = 128 >> 8 = 0.
		final int[] argb = new int[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				final int lum = (nv21[y * WIDTH + x] & 0xff) - 16;
				final int uv = WIDTH * HEIGHT + (y / 2) * WIDTH + (x & ~1);
				final int v = (nv21[uv] & 0xff) - 128;
				final int u = (nv21[uv + 1] & 0xff) - 128;
				final int r = clamp((298 * lum + 409 * v + 128) >> 8);
				final int g = clamp((298 * lum - 100 * u - 208 * v + 128) >> 8);
				final int b = clamp((298 * lum + 516 * u + 128) >> 8);
				argb[y * WIDTH + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		final Order icon = new Order();
		icon.setOrderVid(vid);
		try {
			final FileOutputStream out = new FileOutputStream(icon.getImagePath());
			Bitmap.createBitmap(argb, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			Garvifen.imageSaved = true;
		} catch (IOException e) {
			Log.d("Garvifen", "! FFMpegRecorder.saveIcon " + e.getMessage());
		}
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	public static void addToEncodeList(Order order) {
		synchronized (encodeList) {
			// Removing first means a repeated add moves the order to the front instead of queuing
			// it twice.
			encodeList.remove(order);
			encodeList.addFirst(order);
			order.setEncoded(true);
			// One encoder thread is started when needed, and started again if it has ended, for
			// example after kill interrupted it.
			if (encoder == null || !encoder.isAlive()) {
				encoder = new Thread(encodeJob, "encoder");
				encoder.start();
			}
			encodeList.notifyAll();
		}
	}

	public static void removeFromEncodeList(Order order) {
		synchronized (encodeList) {
			encodeList.remove(order);
			order.setEncoded(false);
		}
	}

	/**
	 * The next aborted encoding sets no error on its video.
	 */
	public static void suppressNextError() {
		suppressError = true;
	}

	private static boolean recordingRuns() {
		return Garvifen.status == Garvifen.RecordStatus.RECORDING || Garvifen.status == Garvifen.RecordStatus.STARTING;
	}

	private static final Runnable encodeJob = new Runnable() {
		@Override
		public void run() {
			try {
				while (true) {
					final Order order;
					synchronized (encodeList) {
						while (encodeList.isEmpty() || recordingRuns()) encodeList.wait(500);
						order = encodeList.removeFirst();
					}
					encode(order);
				}
			} catch (InterruptedException e) {
				Log.d("Garvifen", "< FFMpegRecorder.encoder");
			}
		}
	};

	private static void encode(Order order) {
		final String base = videoFilePath(order.getOrderVid(), true);
		final File ffm = new File(base + ".ffm");
		final File part = new File(base + ".mp4_");
		// Error 1 means there is no frame file, or ffmpeg failed with a non-negative result or the
		// rename failed. A negative result counts as an abort: it gives 2 while a recording runs
		// and 3 otherwise, or no error once after suppressNextError.
		int error = 0;
		if (!ffm.exists()) {
			error = 1;
		} else {
			final int result = FFMpegNative.main(new String[] { "ffmpeg", "-nostdin", "-y", "-loglevel", "error",
					"-f", "rawvideo", "-pix_fmt", "nv21", "-s", WIDTH + "x" + HEIGHT, "-r", String.valueOf(FRAME_RATE),
					"-i", ffm.getPath(), "-f", "mp4", "-vcodec", "mpeg4", "-pix_fmt", "yuv420p", part.getPath() });
			Log.d("Garvifen", "- FFMpegRecorder.encode " + order.getOrderVid() + " ffmpeg returns " + result);
			// ffmpeg writes to .mp4_ and the rename then exposes the finished file, so the .mp4
			// path never holds a partial video. The frames are deleted only after the rename.
			if (result == 0 && part.renameTo(new File(base + ".mp4"))) {
				ffm.delete();
			} else {
				part.delete();
				if (result >= 0) error = 1;
				else if (suppressError) suppressError = false;
				else error = recordingRuns() ? 2 : 3;
			}
		}
		synchronized (encodeList) {
			order.setEncodingError(error);
			// The order stays marked as encoded if it was queued again while this run worked.
			order.setEncoded(encodeList.contains(order));
		}
		Garvifen.triggerRefreshList();
	}
}
