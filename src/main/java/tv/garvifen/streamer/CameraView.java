/*
 * A SurfaceView that is the camera preview target and listens to its own surface lifecycle. Once
 * the surface exists, it starts the FFMpegRecorder preview on it. If Garvifen.prepareStart is set,
 * it then starts recording and clears the flag. When the surface is destroyed, it stops the
 * recorder. hasSurface records whether a surface currently exists.
 */
package tv.garvifen.streamer;

import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	private boolean hasSurface = false;
	private SurfaceHolder holder;

	public CameraView() {
		// Garvifen.mContext must be set before this constructor runs.
		super(Garvifen.mContext, null);

		initSurface();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	private void initSurface() {
		Log.d("Garvifen", "> CameraView.initSurface");
		holder = this.getHolder();
		// Older Android versions need the push-buffer type for camera preview; newer ones ignore
		// it.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
		Log.d("Garvifen", "< CameraView.initSurface");
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		// A draw failure goes to Garvifen.noPreviewCase instead of propagating.
		try {
			super.dispatchDraw(canvas);
		} catch (RuntimeException e) {
			Garvifen.noPreviewCase();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("Garvifen", "> CameraView.surfaceCreated");
		setHasSurface(true);
		FFMpegRecorder.startPreview(holder);

		if (Garvifen.prepareStart) {
			// Recording starts only after the preview is up, and the flag is cleared so the
			// pending start runs only once.
			Garvifen.getGarvifen().startRecording();
			Garvifen.prepareStart = false;
		}

		Log.d("Garvifen", "< CameraView.surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("Garvifen", "> sCameraView.surfaceDestroyed");
		setHasSurface(false);
		FFMpegRecorder.stopPreviewOrRecording(false);
		Log.d("Garvifen", "< CameraView.surfaceDestroyed");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d("Garvifen", "> CameraView.surfaceChanged <");
	}

	public void setHasSurface(boolean hasSurface) {
		this.hasSurface = hasSurface;
	}

	public boolean isHasSurface() {
		return hasSurface;
	}

	public Surface getHolderSurface() {
		return holder.getSurface();
	}
}
