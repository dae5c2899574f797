/*
 * Tests the control session's line reading and list parsing over a local socket, the list merge in
 * GarvifenList, and reconnection after the host drops its connections.
 */
package tv.garvifen.streamer;

import android.widget.ListView;

import com.facebook.android.R;

import org.junit.Test;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ProtocolTest extends HostCase {

	/** A control session whose socket reads what the test writes, in the pieces given. */
	private GarvifenControlSession session(String... pieces) throws Exception {
		final GarvifenControlSession session = GarvifenControlSession.getCurrent();
		// Port 0 picks a free port. The listening socket closes after accept, while the accepted
		// peer stays open for the writer thread.
		try (ServerSocket server = new ServerSocket(0)) {
			session.sock = new Socket("localhost", server.getLocalPort());
			final Socket peer = server.accept();
			new Thread(() -> {
				try {
					final OutputStream out = peer.getOutputStream();
					for (String piece : pieces) {
						out.write(piece.getBytes("UTF-8"));
						out.flush();
						// The pause makes each piece arrive as a separate read, so lines split and
						// joined across reads are exercised.
						Thread.sleep(50);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
		}
		session.sid = "s1";
		return session;
	}

	@Test
	public void readLineJoinsSplitReadsAndSplitsJoinedOnes() throws Exception {
		final GarvifenControlSession s = session("OK fi", "rst\r", "\nsecond\r\nthi", "rd\r\n");
		assertEquals("OK first", s.readLine());
		// With true the line is returned without being consumed, so the next call returns it
		// again. The trailing CR LF is stripped.
		assertEquals("second", s.readLine(true));
		assertEquals("second", s.readLine());
		assertEquals("third", s.readLine());
	}

	@Test
	public void listVideoReadsThreeLinesAVideoAndNullsEmptyOnes() throws Exception {
		// The count line is followed by three lines per video: id with picture address, name,
		// description. Empty lines become null.
		assertArrayEquals(new String[] { "7 http://h/snap/7.jpg", "Name", null, "5 http://h/snap/5.jpg", null, "Desc" },
				session("OK, 2\r\n7 http://h/snap/7.jpg\r\nName\r\n\r\n5 http://h/snap/5.jpg\r\n\r\nDesc\r\n").listVideo());
		assertArrayEquals(new String[0], session("OK, 0\r\n").listVideo());
		// An error reply or a count that is not a number gives null; zero videos give an empty
		// array.
		assertNull(session("ERROR no sid\r\n").listVideo());
		assertNull(session("OK, many\r\n").listVideo());
	}

	@Test
	public void extractVideoSortsNewestFirstAndKeepsNewRecords() {
		launch();
		final Order recording = new Order(true);
		recording.setOrderVid(9);
		Garvifen.orderList.add(recording);
		// Four triples: the one with a non-numeric id is dropped. Vid 9 keeps the local new
		// recording in place of the host's entry, so three remain, ordered 9, 5, 3.
		GarvifenList.extractVideo(new String[] { "3 http://h/snap/3.jpg", null, null, "9 http://h/snap/9.jpg", "Old", "",
				"x http://h/snap/x.jpg", "Bad", "", "5 http://h/snap/5.jpg", "Five", "Desc" });
		assertEquals(3, Garvifen.orderList.size());
		assertEquals(recording, Garvifen.orderList.get(0));
		assertEquals(true, Garvifen.orderList.get(0).isNew());
		assertEquals("Five", Garvifen.orderList.get(1).getOrderName());
		assertEquals("http://h/video/5.mp4", Garvifen.orderList.get(1).getVideoPath());
		assertEquals(app.getString(R.string.defaultName), Garvifen.orderList.get(2).getOrderName());
		assertEquals(app.getString(R.string.noDesc), Garvifen.orderList.get(2).getOrderDescription());
		recording.setNew(false);
		// Once the recording is no longer new, an empty host list leaves one entry with vid 0.
		GarvifenList.extractVideo(new String[0]);
		assertEquals(1, Garvifen.orderList.size());
		assertEquals(0, (int) Garvifen.orderList.get(0).getOrderVid());
	}

	@Test
	public void controlSessionReconnectsAfterTheHostDrops() throws Exception {
		seedVideos();
		login("anna", "secret");
		final ListView list = openList();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// After the drop, the refresh has to reconnect and get a sid again before it can see the
		// third video.
		host.dropConnections();
		seed("videos", held("videos") + "103\tanna\tThird\t\t\t\n");
		app.refreshList();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertNotNull(app.mainSession.getSid());
	}
}
