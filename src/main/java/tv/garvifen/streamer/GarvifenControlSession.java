/*
 * Runs the control requests of a session over the socket it inherits from GarvifenSession:
 * listing, deleting and editing videos, asking for the live video id and sending GPS fixes. Each
 * public perform method wraps a blocking request and reply method in a Task and queues it with
 * pushAndNotify, so the exchange runs later, off the caller's path, and results come back only
 * through callbacks or the liveVid field. Every request embeds sid; connectionLost clears it and
 * queues the interrupted task again only after performReconnect succeeds.
 */
package tv.garvifen.streamer;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GarvifenControlSession extends GarvifenSession {

	/**
	 * Single shared instance, created lazily by getCurrent and dropped on logout so the next
	 * getCurrent builds a fresh session.
	 */
	private static GarvifenControlSession self = null;

	/**
	 * Last live video id reported by the server; it starts empty and is replaced by
	 * performLiveVideo.
	 */
	private String liveVid = "";
	/**
	 * While set, getLiveVid hides liveVid behind null; performLiveVideo clears it only when the
	 * server reports an id different from liveVid.
	 */
	private boolean dirtyLiveVid = false;
	/**
	 * Placeholder description that editVideo treats like an empty one and never sends.
	 */
	private static final String NO_DESC = "Brak Opisu";
	
	public static GarvifenControlSession getCurrent() {
		if(self == null) {
			self = new GarvifenControlSession();
		}
		return self;
	}
	
	private GarvifenControlSession() {
		super();
	}
	
	@Override
	public void performLogout() {
		// The reference is cleared before the parent logout, so a later getCurrent cannot hand
		// back this logged-out session.
		self = null;
		super.performLogout();
	}

	@Override
	protected void connectionLost(final Task interrupted) {
		Log.d("Garvifen", "> GarvifenControlSession.connectionLost");
		// The old session id is no longer valid, so it is cleared before reconnecting.
		sid = null;
		Task afterReconnect = new Task() {

			@Override
			public void perform() {
				Log.d("Garvifen", "> GarvifenControlSession.connectionLost@afterReconnect.perform");
				// Once the reconnect succeeds, the task that was cut off is queued again, passing
				// true to pushAndNotify.
				pushAndNotify(interrupted,true);
				Log.d("Garvifen", "< GarvifenControlSession.connectionLost@afterReconnect.perform");
			}

			@Override
			public void error(String errMsg) {
				Log.d("Garvifen", "> GarvifenControlSession.connectionLost@afterReconnect.error");
				// A failed reconnect pauses socket work for RECONNECT_TIMEOUT instead of retrying
				// at once.
				delaySocketOperations(RECONNECT_TIMEOUT);
				Log.d("Garvifen", "< GarvifenControlSession.connectionLost@afterReconnect.error");
			}
			
		};
		performReconnect(afterReconnect);
		Log.d("Garvifen", "< GarvifenControlSession.connectionLost");
	}

	public void makeLiveVidDirty(){
		dirtyLiveVid = true;
	}
	/**
	 * Returns null while the id is marked dirty, so callers cannot use a stale id between
	 * makeLiveVidDirty and the next successful performLiveVideo.
	 */
	public String getLiveVid(){
		if(!dirtyLiveVid){
			return liveVid;
		} else {
			return null;
		}
	}

	/**
	 * Does nothing when no live video session exists; otherwise sends one fix tagged with the
	 * session id, the video session's vid and liveVid.
	 */
	private void GPSUpdate(Location location, String date) {
		Log.d("Garvifen", "> GarvifenControlSession.GPSUpdate");
		GarvifenVideoSession videoSession = Garvifen.getLiveVideoSession();
		if(videoSession != null) {
			Double latitude = location.getLatitude(); 
			Double longitude = location.getLongitude();
			Double altitude = location.getAltitude();
			Float speed = location.getSpeed();
			String msg = String.format(PROTO_GPS, sid, videoSession.getVid(), liveVid,latitude,longitude,date,altitude,speed);
			writeString(msg);
			// The reply is still read so the next request does not pick up this line.
			readLine(); // response is ignored
			Log.d("Garvifen", "< GarvifenControlSession.GPSUpdate");
		}
	}
	/**
	 * The error callback is empty, so a failed update is dropped without notice.
	 */
	public void performGPSUpdate(final Location location, final String date) {
		Task doUpdate = new Task() {
			
			@Override
			public void perform() {
				GPSUpdate(location,date);
			}

			@Override
			public void error(String errMsg) {

			}
		};
		pushAndNotify(doUpdate);
	}
	
	public void performVideoList(final TaskCallback<String[]> callback) {
		final Task doVideoList = new Task() {
			private boolean noRerun = true;
			@Override
			public void perform() {
				if(noRerun) {
					noRerun = true;
				} else {
					return;
				}
				String[] list = listVideo();
				callback.perform(list);
			}
			
			@Override
			public void error(String errMsg) {
				// A failed task reaches the caller as an error with a null message.
				callback.error(null);
			}
		};
		pushAndNotify(doVideoList);
	}
	
	/**
	 * Blocking: sends the list request, reads a reply whose text after the first four characters
	 * is a video count, then reads three lines per video into one flat array. Returns null on a
	 * non-OK reply, a count that does not parse, or a count that is negative or too large.
	 */
	public String[] listVideo() throws GarvifenSession.ConnectionLostException {
		Log.d("Garvifen", "> GarvifenControlSession.listVideo");
		String msg = String.format(PROTO_LIST, sid);
		writeString(msg);
		msg = readLine();
		if(!msg.contains(PROTO_OK)) {
			return null;
		}
		msg = msg.substring(4, msg.length()).trim();
		Log.d("Prepare", "received : "+msg);
		int n;
		try {
			n = Integer.parseInt(msg);
		} catch (NumberFormatException e) {
			return null;
		}
		// The upper bound keeps n * 3 from overflowing an int.
		if(n < 0 || n > Integer.MAX_VALUE / 3) {
			return null;
		}
		// three lines per video
		n = n * 3;
		List<String> videos = new ArrayList<String>();
		// For example, a count of 2 reads exactly 6 more lines, so entry i * 3 starts video i.
		while(videos.size() < n) {
			msg = readLine();
			// Blank lines are stored as null, so callers see one marker for a missing field; a
			// null from readLine is stored as well.
			if(msg != null && msg.equals("")) {
				msg = null;
			}
			videos.add(msg);
		}
		return videos.toArray(new String[videos.size()]);
	}

	/**
	 * callback may be null; a reply that is not OK is passed on as callback.error(null), while a
	 * task failure passes on its own message.
	 */
	public void performDelete(final Task callback, final String vid) {
		Task doDelete = new Task() {

			@Override
			public void perform() {
				Log.d("Garvifen", "> GarvifenControlSession.performDelete@doDelete.perform");
				boolean ok = deleteVideo(vid);
				if(callback != null) {
					if(ok) {
						callback.perform();
					} else {
						callback.error(null);
					}
				}
				Log.d("Garvifen", "< GarvifenControlSession.performDelete@doDelete.perform");
			}

			@Override
			public void error(String errMsg) {
				Log.d("Garvifen", "> GarvifenControlSession.performDelete@doDelete.error");
				if(callback != null) {
					callback.error(errMsg); // propagate
				}
				Log.d("Garvifen", "< GarvifenControlSession.performDelete@doDelete.error");
			}
		};
		pushAndNotify(doDelete);
	}
	
	public boolean deleteVideo(String vid) throws GarvifenSession.ConnectionLostException {
		Log.d("Garvifen", "> GarvifenControlSession.deleteVideo");
		String msg = String.format(PROTO_DELETE, sid, vid);
		writeString(msg);
		msg = readLine();
		// Success is only a reply that begins with PROTO_OK; any other reply is reported as false.
		if(!msg.startsWith(PROTO_OK)) {
			Log.d("Garvifen", "! GarvifenControlSession.deleteVideo");
			return false;
		}
		Log.d("Garvifen", "< GarvifenControlSession.deleteVideo");
		return true;
	}
	
	/**
	 * Queues editVideo with an empty error handler, so the caller learns nothing of failure.
	 */
	public void performEdit(final String vid, final String name, final String desc, final boolean isLive){
		Task doEdit = new Task() {

				@Override
				public void perform() {
					editVideo(vid, name, desc, isLive);
				}

				@Override
				public void error(String errMsg) {
										
				}
		};
		pushAndNotify(doEdit);
	}
	
	/**
	 * Uses the non-live request formats.
	 */
	public boolean editVideo(String vid, String name, String desc) {
		return editVideo(vid,name,desc,false);
	}
	/**
	 * Sends up to two requests, the name first and then the description, choosing the live or
	 * non-live formats from isLive. An empty name, and an empty or placeholder description, are
	 * skipped. It returns false at the first reply that is not OK, so a rejected name means the
	 * description is never sent.
	 */
	public boolean editVideo(String vid, String name, String desc, boolean isLive) {
		Log.d("Garvifen", "> GarvifenControlSession.editVideo");
		String msg;
		String namePrototype;
		String descPrototype;
		if(isLive){
			namePrototype = PROTO_EDITNAMELIVE;
		} else {
			namePrototype = PROTO_EDITNAME;
		}
		
		if(isLive){
			descPrototype = PROTO_EDITDESCLIVE;
		} else {
			descPrototype = PROTO_EDITDESC;
		}
		
		if(!"".equals(name)) {
			msg = String.format(namePrototype, sid, vid, name);
			writeString(msg);
			msg = readLine();
			if(!msg.startsWith(PROTO_OK)) {
				Log.d("Garvifen", "! GarvifenControlSession.editVideo name");
				return false;
			}
		}
		if(!NO_DESC.equals(desc) && !"".equals(desc)) {
			msg =String.format(descPrototype, sid, vid, desc);
			writeString(msg);
			msg = readLine();
			if(!msg.startsWith(PROTO_OK)) {
				Log.d("Garvifen", "! GarvifenControlSession.editVideo desc");
				return false;
			}
		}
		Log.d("Garvifen", "< GarvifenControlSession.editVideo");
		return true;
	}

	/**
	 * Guards against queuing a second live-id query while one is still pending; both perform and
	 * error reset it.
	 */
	private volatile boolean liveVideoInProgress = false;
	public void performLiveVideo() {
		if(liveVideoInProgress) {
			return;
		}
		liveVideoInProgress = true;
		Task doLiveVideo = new Task() {
			// Makes a second perform call on this same task instance return at once, so the query
			// runs at most once per task.
			private boolean noRerun = false;
			@Override
			public void perform() {
				if(noRerun) {
					return;
				}
				noRerun = true;
				String vid = liveVideo();
				liveVideoInProgress = false;
				if(vid == null) return;
				if(liveVid == null || ! liveVid.equals(vid)) {
					dirtyLiveVid=false;
					liveVid = vid;
				}
			}
			
			@Override
			public void error(String errMsg) {
				liveVideoInProgress = false;
			}
		};
		pushAndNotify(doLiveVideo);
	}
	/**
	 * Takes the second space-separated token of an OK reply as the id; a reply of PROTO_OK
	 * followed by a space and "57" gives "57", and a reply with no second token gives null.
	 */
	private String liveVideo() {	
		String msg = String.format(PROTO_LIVEVID, sid);
		writeString(msg);
		msg = readLine();
		if(msg.startsWith(PROTO_OK)) {
			String[] split = msg.split(" ");
			if(split != null && split.length > 1) {
				return split[1].trim();
			}
		}
		return null;
	}
	
	/**
	 * Sends the live-id request and throws the answer away, so its only effect is one request and
	 * reply over the control socket.
	 */
	public void performConnectionCheck() {
		Task connectionNOOP = new Task() {
			private boolean noRerun = false;
			@Override
			public void perform() {
				if(noRerun) {
					return;
				}
				noRerun = true;
				liveVideo();
			}
			
			@Override
			public void error(String errMsg) {
				
			}
		};
		pushAndNotify(connectionNOOP);
	}
}
