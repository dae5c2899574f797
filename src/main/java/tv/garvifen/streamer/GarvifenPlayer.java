/*
 * Activity that plays one video, chosen by the "VID" and "PATH" extras of its starting intent.
 * prepare binds the VideoView and its media controls, setSource chooses between a local file and
 * the given URL, and start begins playback. On a playback error the player is reset, the activity
 * finishes and Garvifen is told.
 */
package tv.garvifen.streamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.facebook.android.R;

import java.io.File;

/*
 * Plays a video from local storage if present, otherwise from its URL
 */
public class GarvifenPlayer extends Activity implements
		MediaPlayer.OnErrorListener {

	private VideoView videoHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		prepare(getApplicationContext());

		Intent videoIntent = getIntent();
		Bundle videoBundle = videoIntent.getExtras();

		int VID = videoBundle.getInt("VID");
		String PATH = videoBundle.getString("PATH");

		setSource(VID, PATH);

		start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// finish only schedules the close, so playback is still stopped here before the key
			// goes to the superclass.
			if (videoHolder.isPlaying()) {
				videoHolder.stopPlayback();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void prepare(Context context) {

		videoHolder = (VideoView) findViewById(R.id.video);
		videoHolder.requestFocus();
		videoHolder.setMediaController(new MediaController(this));
		videoHolder.setOnErrorListener(this);

	}

	private void setSource(int vid, String url) {
		File f = new File(FFMpegRecorder.videoFilePath(vid));
		// A zero-length file counts as absent, so playback falls back to streaming the URL.
		if ((f != null) && f.exists() && (f.length() > 0)) {
			videoHolder.setVideoURI(Uri.parse(f.getAbsolutePath()));
		} else {
			videoHolder.setVideoURI(Uri.parse(url));
		}

	}

	private void start() {
		videoHolder.start();
	}

	@Override
	public boolean onError(final MediaPlayer mp, int what, int extra) {
		// reset the player and close the activity on a separate thread
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mp != null) {
					mp.reset();
				}
				finish();
			}
		});
		t.start();
		Garvifen.playerError();
		// Returning false tells the media player the error was not handled, so it also calls any
		// completion listener that is set.
		return false;
	}

}
