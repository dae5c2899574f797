/*
 * Passes the byte count of a multipart upload to the main screen's percent display for one order,
 * and logs the share sent.
 */
package tv.garvifen.streamer;

class SendingProgressListener implements CountingMultipartEntity.ProgressListener {
	final Garvifen.SendingThread sendingThread;
	private final int total;
	private final Order order;
	
	SendingProgressListener(Garvifen.SendingThread t, int total, Order order) {
		this.sendingThread = t;
		this.total = total;
		this.order = order;
	}
	
	@Override
	public void transferred(long num) {
		// The percent is only logged; for example, 512 of 2048 bytes logs 25. The raw byte counts
		// are what get passed on.
		Log.d("GarvifenUpload", "Sended - " + (int)((double)num/(double)total*100.0));
		Garvifen.one.refreshUploadPercent((int)num,total,order);
	}

}
