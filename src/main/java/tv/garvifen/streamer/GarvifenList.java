/*
 * Keeps the shared order list filled from the server's strings and drives one static background
 * thread that loads each order's image. extractVideo parses the strings and merges them with
 * orders still marked new. It then replaces the shared list under its lock, restarts the image
 * thread and deletes stored files whose ids are no longer listed. The image thread copies the list
 * under the same lock and loads images only while the SD card is mounted, pausing while recording.
 * After each pass it triggers a refresh and waits for notifyDownloadListThread or an interrupt.
 */
package tv.garvifen.streamer;

import android.app.ListActivity;
import android.widget.ListView;

import com.facebook.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/*
 * Contains common methods for the video lists and a background thread for
 * image download
 */

abstract class GarvifenList extends ListActivity {

	/**
	 * Set by fillList and used by repaintJob on the UI thread; it stays null until fillList runs,
	 * which repaint checks.
	 */
	private static OrderAdapter m_adapter;
	/*
	 * Set when the image download thread must start over with a new list
	 */
	private volatile static boolean restartDownloadingImages = false;
	/**
	 * The first downloadImages starts this thread. A notifyAll on it resumes a wait, an interrupt
	 * with restartDownloadingImages set begins a new pass, and any other interrupt ends it.
	 */
	private static final Thread downloadListThread = new Thread() {
		public void run() {
			List<Order> threadOrders = Garvifen.getOrderList();

			Log.d("Garvifen", "< GarvifenList.downloadListThread.run");
			while (true) {

				try {
					/*
					 * Copy the list which is later modified by the mainthread
					 */
					List<Order> copy;
					// Iterating a copy keeps the lock short, so extractVideo can replace the list
					// during a slow image pass.
					synchronized (threadOrders) {
						copy = new ArrayList<Order>(threadOrders);
					}

					if (Garvifen.SDState == Garvifen.SDStatus.MOUNTED) {

						for (Order order : copy) {
							if (order.getOrderVid() == 0) {
								continue;
							}

							if (restartDownloadingImages) {
								// the pending interrupt ends the wait below and restarts the pass
								break;
							}
							// Waits on this thread object until notifyDownloadListThread wakes it,
							// so no image loads while status is RECORDING; the check is made once
							// per order.
							if (Garvifen.status == Garvifen.RecordStatus.RECORDING) {
								synchronized (this) {
									this.wait();
								}
							}

							order.setImage();
						}
					}

					// Runs after every pass, even when the card is not mounted and nothing was
					// loaded.
					Garvifen.triggerRefreshList();

					synchronized (this) {
						this.wait();
					}

				} catch (InterruptedException e) {
					// An interrupt with the flag set came from downloadImages, so the flag is
					// cleared and a new pass reads the fresh list; an interrupt from kill leaves
					// the flag false and ends the thread.
					if (restartDownloadingImages) {
						restartDownloadingImages = false;
						continue;
					}
					return;
				}

			}
		}
	};

	private static final Runnable repaintJob = new Runnable() {
		@Override
		public void run() {
			m_adapter.notifyDataSetChanged();
		}
	};

	/*
	 * Parses the strings received from server. Output: initiates image download
	 * Input in groups of three: "vid snapLink", name, description
	 */
	protected static void extractVideo(String[] links) {
		if (links != null) {

			List<Order> threadOrders = Garvifen.getOrderList();
			List<Order> tempOrders = new ArrayList<Order>();
			// Orders marked new survive the update; an incoming entry that contains() finds among
			// them is dropped in favor of the kept one.
			List<Order> newRecords = new ArrayList<Order>();
			synchronized (threadOrders) {
				for (Order order : threadOrders) {
					if (order.isNew()) {
						newRecords.add(order);
					}
				}
			}
			// Entries come in triples, so i steps by 3. For ["12 a/snap12.jpg", "Trip", null] one
			// order is built with vid 12, name "Trip" and the default description.
			for (int i = 0; i < links.length; i += 3) {
				try {
					String[] link = links[i].split(" ");

					// A first field without a space gives no order, and a vid that is not an
					// integer is skipped by the catch below.
					if (link.length >= 2) {
						int vid = Integer.parseInt(link[0]);
						Order o = new Order();
						o.setOrderVid(vid);
						o.setOrderPath(link[1]);
						o.setVideoPath(parseVideoURL(link[1]));
						String name = (links[i + 1] != null) ? links[i + 1]
								: Garvifen.getFromResource(R.string.defaultName);
						String desc = (links[i + 2] != null) ? links[i + 2]
								: Garvifen.getFromResource(R.string.noDesc);

						o.setOrderName(name);
						o.setOrderDescription(desc);

						if (!newRecords.contains(o)) {
							tempOrders.add(o);
						}
					}

				} catch (NumberFormatException e) {
				}
			}
			// New orders go in front before the sort, and the stable sort keeps them ahead of
			// entries that compare equal.
			tempOrders.addAll(0, newRecords);
			Collections.sort(tempOrders);
			synchronized (threadOrders) {
				threadOrders.clear();
				threadOrders.addAll(tempOrders);
				// Clearing, refilling and adding the dummy item all happen under the lock, so the
				// image thread never copies the list in between.
				if (threadOrders.isEmpty()) {
					Garvifen.addDummyListItem();
				}
			}
			// The image thread restarts only after the lock is released, so its first copy sees
			// the whole new list.
			downloadImages();
			clearDirs(tempOrders);

			Log.d("Garvifen", "< GarvifenList.extractVideo");
		}
	}

	public static void kill() {
		if (downloadListThread.isAlive()) {
			downloadListThread.interrupt();
		}
	}

	/**
	 * Wakes the image download thread
	 */
	public static void notifyDownloadListThread() {
		if (downloadListThread.isAlive()) {
			synchronized (downloadListThread) {
				downloadListThread.notifyAll();
			}
		}
	}

	/**
	 * Collects ids from the names of files in the videos and images folders, for example "12.mp4"
	 * gives 12. Every id still listed is removed, and deleteVI gets the rest.
	 */
	private static void clearDirs(List<Order> mOrders) {
		Log.d("Garvifen", "> GarvifenList.clearDirs");
		File[] dirs = new File[2];
		dirs[0] = new File(Garvifen.sdPath + "/GarvifenTV/" + "videos");
		dirs[1] = new File(Garvifen.sdPath + "/GarvifenTV/" + "images");
		HashSet<Integer> vidToDelete = new HashSet<Integer>();
		for (File dir : dirs) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					try {
						String s = file.getName();
						int indexof = s.indexOf('.');
						// Names whose part before the first dot is not an integer are skipped by
						// the catch.
						int vid = Integer.valueOf(s.substring(0, indexof));
						vidToDelete.add(vid);
					} catch (NumberFormatException e) {

					}
				}
			}
		}

		for (Order order : mOrders) {
			vidToDelete.remove(order.getOrderVid());
		}

		for (Integer vid : vidToDelete) {
			Garvifen.getGarvifen().deleteVI(vid);
		}
		Log.d("Garvifen", "< GarvifenList.clearDirs");
	}

	private static void downloadImages() {
		Log.d("Garvifen", "> GarvifenList.downloadImages");

		if (downloadListThread.isAlive()) {
			// The flag is set before the interrupt because the thread reads it in its catch to
			// choose between restarting and ending.
			restartDownloadingImages = true;
			downloadListThread.interrupt();
		} else {
			downloadListThread.start();
		}

		Log.d("Garvifen", "< GarvifenList.downloadImages");
	}

	/**
	 * The cut uses the original length while temp is one character longer, so four characters come
	 * off: "a/snap12.jpg" becomes "a/video12.jpg", is cut to "a/video12" and returns
	 * "a/video12.mp4".
	 */
	protected static String parseVideoURL(String str) {
		String temp = str.replaceFirst("snap", "video");
		int to = str.length() - 3;
		String beginField = temp.substring(0, to);
		String endField = ".mp4";
		return beginField + endField;
	}

	/**
	 * Each call makes a new adapter over the given list, so repaint refreshes whichever list was
	 * filled last.
	 */
	public static void fillList(ListView vList, List<Order> list) {
		Log.d("Garvifen", "> GarvifenList.fillList");

		m_adapter = new OrderAdapter(R.layout.row, list);
		vList.setAdapter(m_adapter);

		Log.d("Garvifen", "< GarvifenList.fillList");
	}

	/**
	 * Skips the refresh while there is no adapter or the main list view is absent or hidden;
	 * otherwise notifyDataSetChanged runs on the UI thread, where adapter changes must be made.
	 */
	public static void repaint() {
		if (m_adapter != null && Garvifen.getGarvifen().vList != null
				&& Garvifen.getGarvifen().vList.isShown()) {
			Garvifen.getGarvifen().runOnUiThread(repaintJob);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hidden on stop and shown again by onRestart.
		this.getListView().setVisibility(ListView.GONE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		this.getListView().setVisibility(ListView.VISIBLE);
	}
}
