/*
 * Puts an order for a local file at the top of the shared order list, named after the file.
 */
package tv.garvifen.streamer;

class SendingAddOrder implements Runnable {
	private final Order order;
	private final String fileName;
	final Garvifen.SendingThread sendingThread;
	
	SendingAddOrder(Garvifen.SendingThread t, Order order, String s) {
		this.sendingThread = t;
		this.order = order;
		fileName = s;
	}
	
	@Override
	public void run() {
		// Gives a temporary vid between Integer.MAX_VALUE minus one million and Integer.MAX_VALUE,
		// above ordinary ids, so the descending sort keeps this entry near the top.
		order.setOrderVid(Integer.MAX_VALUE - (int)(Math.random() * 1e+6));
		order.setOrderName(fileName);
		Garvifen.orderList.add(0, order);
	}

}
