/*
 * Shows the upload success toast, passing 6000 along with the message.
 */
package tv.garvifen.streamer;

import com.facebook.android.R;

class SendingSuccessToast implements Runnable {
	final Garvifen.SendingThread sendingThread;
	
	SendingSuccessToast(Garvifen.SendingThread t) {
		this.sendingThread = t;
	}
	
	@Override
	public void run() {
		Garvifen.showToast(R.string.uploadSuccess, 6000);
	}

}
