/*
 * Runs the app's single activity, which holds the login screen, the camera screen with a record
 * button, the video list, and the prepare, edit and about forms. It swaps layouts in place and
 * records the visible one in location. Login goes through a GarvifenControlSession. Each recording
 * opens a GarvifenVideoSession, starts FFMpegRecorder and queues older sessions in videoSessions
 * so their data can finish sending. A background timeRunner thread drives flashLive on the main
 * thread to update the timer, bitrate, connection checks and list refreshes. Facebook posting,
 * gallery uploads over multipart HTTP and local file cleanup hang off the menus, and static
 * helpers reach the activity through the instance stored in one.
 */
package tv.garvifen.streamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Garvifen extends Activity {
	
	/**
	 * Filled in flashLive with the kilobytes still buffered for the live session and the measured
	 * send rate in kbit/s.
	 */
	private final static String RECORD_DISPLAY = "%s kb @ %s kbits";
	/**
	 * Set by checkSD; copyIcon and prepareDirs touch external storage only when the state is
	 * MOUNTED.
	 */
	enum SDStatus {MOUNTED, UNMOUNTED}
	
	/**
	 * Formats the elapsed recording time as minutes:seconds for the timer label.
	 */
	private final Format formatter = new SimpleDateFormat("mm:ss");
	/**
	 * Taken from the default display in start() and used by showMain to size the camera view and
	 * its side margins.
	 */
	private Integer screenWidth, screenHeight;
	private TextView timer, buffer, live, url,loginState;
	private ImageButton btnStart, btnList;
	private Button btnLogin, btnNewAcc, btnPrepare;
	private EditText editPassword, editEmail;
	/**
	 * Hold the name and description typed on the prepare screen. They survive pause and resume,
	 * are used by addListItem, are sent to the server by flashLive and are then cleared.
	 */
	private String prepareName, prepareDesc;
	/**
	 * System.nanoTime() captured when the recorder reports a successful start; flashLive subtracts
	 * it to get the elapsed time.
	 */
	private long startTime;
	
	//; Presets ;//
	public static SDStatus SDState;
	/**
	 * External storage root, read by checkSD; every app folder lives under sdPath + "/GarvifenTV".
	 */
	public static String sdPath;
	/**
	 * Computed in showMain so the camera view keeps the recorder's WIDTH:HEIGHT proportion,
	 * centred horizontally.
	 */
	public static Integer leftRightMargin;
	
	/**
	 * Whether location updates should start with the next recording. It is toggled from the menu
	 * and rechecked against the GPS provider on resume and at recording start.
	 */
	private boolean gpsEnabled = false;
	
	private static final String KEY_LOGIN = "garvifenLogin";
	private static final String KEY_PASSWORD = "garvifenPassword";
	/**
	 * Default for the stored login and password lookups; start() logs in automatically only when
	 * both stored values differ from it.
	 */
	private static final String KEY_NULLVALUE = "";
	private SharedPreferences prefs;
	/**
	 * Application context set in start(); showToast uses it, so toasts do not depend on which
	 * screen is showing.
	 */
	public static Context mContext;
	
	/**
	 * Five seconds in nanoseconds (5 × 10^9), to match System.nanoTime() in flashLive; the control
	 * session is checked at most this often.
	 */
	public static final long CONTROL_SESSION_TIMEOUT = 5 * 1000L * 1000L *1000L;
	/**
	 * One second in nanoseconds: the minimum gap between list refreshes while uploads are pending.
	 */
	private static final long LIST_REFRESH_TIMEOUT = 1 * 1000L * 1000L * 1000L;
	
	/**
	 * Session of the recording in progress. startRecording sets it, and stopRecording or the error
	 * reset clears it; it is null otherwise.
	 */
	protected static GarvifenVideoSession liveVideoSession = null;
	/**
	 * Control session created at login. flashLive, downloadList, edit, delete and upload all use
	 * it, so it must be non-null once the camera or list screen is shown.
	 */
	protected GarvifenControlSession mainSession;
	/**
	 * Sessions still sending data, with the newest live session first. addLiveSession holds the
	 * others, removeVideoSession resumes the new head, and askForClose waits on this list. Every
	 * access synchronizes on the list.
	 */
	private static final LinkedList<GarvifenVideoSession> videoSessions = new LinkedList<GarvifenVideoSession>();
	
	//; Public Last Used In Thread Operations ;//
	protected static volatile boolean imageSaved = false;
	/**
	 * Set when recording may start after the prepare screen or a Facebook login; startRecording
	 * clears it.
	 */
	protected static volatile boolean prepareStart = false;
	
	//; Public Static KB ;//
	public static final String FB_TOKEN = "FB_TOKEN";
	/**
	 * Preference key for the Facebook posting switch; FB_TOKEN stores "accessToken:expires".
	 */
	public static final String FB_ENABLE = "FB_ENABLE";
	public static final String API_KEY ="YOUR_FACEBOOK_APP_ID";
	
	//; System Flow Controlers ;//
	static enum RecordStatus {LOADING_PREVIEW, PREVIEW, STARTING, RECORDING, STOPPING}
	enum Locations {LOGIN, CAMERA, PREPARE, LIST, ABOUT, EDIT, BACKGROUND}
	/**
	 * beforeId and before remember the last toast's resource id and time, so showToast can drop
	 * repeats.
	 */
	private static int beforeId = 0;
	/**
	 * Time of the last upload-driven list repaint; sendingHandler repaints at most every 4000 ms.
	 */
	public static long last = 0;
	
	//; Encode Support Fields ;//
	protected static Order encodedMenuItem = null;
		
	//; Public Object's Containers ;//
	static final LinkedList<Order> orderList = new LinkedList<Order>();
	/**
	 * Shared recording state machine: PREVIEW → STARTING → RECORDING → PREVIEW. LOADING_PREVIEW is
	 * set whenever the camera screen is built.
	 */
	static RecordStatus status = RecordStatus.PREVIEW;
	
	/**
	 * The live session's sessionBuffer is compared with the low limit and the total of all
	 * sessions with the high limit; reaching either stops the recording.
	 */
	private static final int HIGH_MEMORY_LIMIT = 15 * 1024 * 1024; //15 MB  
	private static final int LOW_MEMORY_LIMIT  = 12 * 1024 * 1024; //12 MB  
	
	//; For Optimization ;//
	private static Toast activeToast;
	/**
	 * Guards activeToast, before and beforeId, because toasts are requested both from posted
	 * runnables and directly.
	 */
	private static final Object toastLock = new Object();
	private static final int TOAST_LENGTH = Toast.LENGTH_SHORT;
	private static long before = 0;
	
	//; Logic Variables ;//
	private String selectedVid;
	/**
	 * True once the camera screen has been shown; onResume rebuilds a screen only when this is
	 * set.
	 */
	private volatile boolean started = false;
	/**
	 * Set while a login request is in flight, so repeated taps or Enter presses do not start a
	 * second connect.
	 */
	private volatile boolean logging = false;
	/**
	 * True while any recorded session still has data to send; flashLive uses it to keep refreshing
	 * the list.
	 */
	private volatile boolean pendingSessions = false;
	/**
	 * Set from any thread to ask flashLive for one list repaint on its next tick.
	 */
	private static volatile boolean triggerRefresh = false;
	/**
	 * True from the start of downloadList until its callback runs; it also makes the placeholder
	 * row say the list is loading.
	 */
	volatile boolean downloadListInProgress;
	/**
	 * Set by prepareVideoL. flashLive applies the prepared name and description once the live vid
	 * is known, then clears it.
	 */
	private volatile boolean preparePending = false;
	/**
	 * Set when recording starts with GPS on; flashLive starts location listening after the live
	 * vid arrives.
	 */
	private volatile boolean gpsPending = false;
	
	/**
	 * Set by noCameraCase; a tap on the record button while the preview is still loading then
	 * repeats the message.
	 */
	private static boolean noCameraFound = false;
		
	//; Classes ;//
	static Garvifen one;
	private FFMpegRecorder mRecorder;
	private CameraView mCameraView;
	private RelativeLayout.LayoutParams layoutParam;
	private PowerManager.WakeLock mWakeLock;
	private GarvifenLocation pLocation;
	
	private static final int MENUGROUP_CAMERA = R.id.cameraGroup;
	private static final int MENUGROUP_LIST = R.id.listGroup;
	private static final int MENUGROUP_EXIT = R.id.exitGroup;
	
	//; Lokalizacje aplikacji ;//
	protected Locations location = Locations.LOGIN;
	/**
	 * Screen to restore after onPause. location itself becomes BACKGROUND while the activity is
	 * paused, so timeRunner stops ticking.
	 */
	protected Locations pausedLocation = Locations.LOGIN;
	
	protected ListView vList;
	
	/**
	 * Publishes the instance before onCreate, so static callbacks always target the newest
	 * activity.
	 */
	public Garvifen(){
		one = this;
	}
	
	public static Garvifen getGarvifen(){
		return one;
	}
	
	/**
	 * Modal error dialog whose single button only dismisses it; falls back to a toast if no dialog
	 * was built.
	 */
	public static void showGarvifenDialog(final int errorLog){
		AlertDialog.Builder builder = new AlertDialog.Builder(one);
		builder.setMessage(errorLog).setCancelable(false).setPositiveButton(R.string.closeApp, new DialogInterface.OnClickListener(){
			@Override public void onClick(DialogInterface dialog, int id){dialog.cancel();}
		});
		final AlertDialog alert = builder.create();
		if(alert != null)	alert.show();
		else				showToast(errorLog, 5000);
	}
	
	/**
	 * Called when a video session fails. For any other session it returns true, so the caller
	 * handles the failure alone. For the live session it stops recording and shows the error
	 * dialog on the UI thread, then returns false.
	 */
	public static boolean abortVideoSession(final GarvifenVideoSession session, final int errorLog){
		boolean notLive = true;
		if(session == liveVideoSession){
			one.runOnUiThread(new Runnable(){
				@Override public void run(){
					one.stopRecording();
					Garvifen.showGarvifenDialog(errorLog);
				}
			});
			notLive = false;
		}
		return notLive;
	}
	
	/**
	 * Takes a screen-bright wake lock for the length of a recording; the null check means repeated
	 * calls take only one lock.
	 */
	private void wakelockOn() {
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (mWakeLock == null && pm != null) {
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Garvifen");
			mWakeLock.acquire();
		}
	}

	/**
	 * Releases the lock only if held, then drops the reference so the next wakelockOn creates a
	 * fresh one.
	 */
	private void wakelockOff() {
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
		mWakeLock = null;
	}
	
	//; OVERRIDE BEGIN ;//
	
	@Override public void onResume() {
		super.onResume();
		
		Log.d("Garvifen","> Garvifen.onResume");
		
		// Restores the screen saved in onPause. Until the camera screen has been shown once
		// (started false), nothing is rebuilt and the login screen from onCreate stays.
		location = pausedLocation;	
		
		// Re-reads the GPS provider, because the user may have changed it in the settings while
		// the activity was paused.
		gpsEnabled = checkGPSStatus();
		
		if(!started){
			Log.d("Garvifen","-1 Garvifen.onResume");
		} else {
			switch(location){
				case LOGIN:
					start();
					Log.d("Garvifen","-2 Garvifen.onResume");
					break;
				// PREPARE rebuilds the prepare form and refills the text saved in onPause.
				case PREPARE:
					prepareVideo(prepareName, prepareDesc);
					Log.d("Garvifen","-5 Garvifen.onResume");
					break;
				case LIST:
					back2List();
					Log.d("Garvifen","-4 Garvifen.onResume");
					break;
				case ABOUT:
					aboutProgram();
					Log.d("Garvifen","-3 Garvifen.onResume");
					break;
				// The edit form is not restored; the user goes back to the list instead.
				case EDIT:
					back2List();
					Log.d("Garvifen","-4 Garvifen.onResume");
					break;
				// CAMERA and any other value rebuild the camera screen, which also recreates the
				// camera view.
				default:
					showMain();
					Log.d("Garvifen","< Garvifen.onResume");
					break;
			}
		}
	}
	
	@Override public void onPause() {
		Log.d("Garvifen","> Garvifen.onPause");
		
		// The visible screen is saved first because location is overwritten with BACKGROUND below.
		pausedLocation = location;
		// The prepare form is recreated on resume, so the typed text must be read now, while the
		// views still exist.
		if (location == Locations.PREPARE){
			EditText prepareNameEdit = (EditText)findViewById(R.id.namep);
			prepareName = prepareNameEdit.getText().toString();
			EditText prepareDescEdit = (EditText)findViewById(R.id.descp);
			prepareDesc = prepareDescEdit.getText().toString();
		}
		// Any recording stops when the activity leaves the foreground, and the preview is stopped
		// as well.
		stopRecording();
		FFMpegRecorder.stopPreviewOrRecording(true);
		// BACKGROUND makes timeRunner wait instead of ticking flashLive while the activity is
		// paused.
		location = Locations.BACKGROUND;
		super.onPause();
		
		Log.d("Garvifen","< Garvifen.onPause");
	}
	
	@Override public void onDestroy() {
		// Stops the list and recorder helpers, then ends the whole process, so no static state
		// carries over into a new activity.
		GarvifenList.kill();
		
		Log.d("Garvifen","> Garvifen.onDestroy");
		
		if (mRecorder != null)	FFMpegRecorder.kill();
		
		Log.d("Garvifen","< Garvifen.onDestroy");
		super.onDestroy();
		System.exit(0);
	}
	
	private void checkSD(){
		Log.d("Garvifen","> Garvifen.checkSD");
		
		// Only MEDIA_MOUNTED counts as usable; every other state, read-only included, maps to
		// UNMOUNTED.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) SDState = SDStatus.MOUNTED;
		else SDState = SDStatus.UNMOUNTED;
		sdPath = Environment.getExternalStorageDirectory().getPath();
		
		Log.d("Garvifen","< Garvifen.checkSD");
	}
	
	@Override public void onCreate(final Bundle savedInstanceState) {
		Log.d("Garvifen","> Garvifen.onCreate");
		super.onCreate(savedInstanceState);
		
		// The storage state must be known before copyIcon and prepareDirs use SDState and sdPath.
		checkSD();
		
		// Created before start() and before any GPS check, because checkGPSStatus reads
		// GarvifenLocation's location manager.
		pLocation = new GarvifenLocation(getApplicationContext());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		copyIcon();
		
		start();
		
		Log.d("Garvifen","< Garvifen.onCreate");
	}
	
	/**
	 * Back never leaves during a recording. From the list, about or prepare screen it returns to
	 * the camera and clears the adapter cache. From the edit form it returns to the list, and
	 * elsewhere it sends the task to the background instead of finishing. Menu is swallowed while
	 * recording or starting, and on forms that have no menu.
	 */
	@Override public boolean onKeyDown(final int keyCode, final KeyEvent event){
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	//guys don't quit during recording!!!
            if(status == RecordStatus.RECORDING) return true;
        	if(location == Locations.LIST || location == Locations.ABOUT || location == Locations.PREPARE){
                OrderAdapter.clearCache();
                showMain();
            }
            else if (location == Locations.EDIT) back2List();
            else moveTaskToBack(true);
            return true;
        case KeyEvent.KEYCODE_MENU:
            if(status == RecordStatus.RECORDING || status == RecordStatus.STARTING  
            || location == Locations.ABOUT      || location == Locations.PREPARE 
            || location == Locations.EDIT) return true;
            break;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	public static GarvifenVideoSession getLiveVideoSession(){
		Log.d("Garvifen","> Garvifen.getLiveVideoSession returns " + liveVideoSession + " <");
		return liveVideoSession;
	}
	
	/**
	 * The camera group shows only on the camera screen, the list group only on the list, and the
	 * exit group on login and camera. Items 1 and 2 of the inflated menu are taken as the GPS and
	 * Facebook toggles, so their titles follow the current state. prefs must already have been
	 * loaded by start().
	 */
	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
		switch(location){
		case LOGIN:   menu.setGroupVisible(MENUGROUP_CAMERA, false); menu.setGroupVisible(MENUGROUP_LIST, false); menu.setGroupVisible(MENUGROUP_EXIT, true); break;
		case CAMERA:  menu.setGroupVisible(MENUGROUP_CAMERA, true);  menu.setGroupVisible(MENUGROUP_LIST, false); menu.setGroupVisible(MENUGROUP_EXIT, true); break;
		case LIST:	  menu.setGroupVisible(MENUGROUP_CAMERA, false); menu.setGroupVisible(MENUGROUP_LIST, true);  menu.setGroupVisible(MENUGROUP_EXIT, false); break;
		default:	  menu.setGroupVisible(MENUGROUP_CAMERA, false); menu.setGroupVisible(MENUGROUP_LIST, false); menu.setGroupVisible(MENUGROUP_EXIT, false); break;
		}
		final MenuItem itemGPS = menu.getItem(1);
		if(gpsEnabled)  itemGPS.setTitle(R.string.disableGPS);
		else itemGPS.setTitle(R.string.enableGPS);

		facebookEnabled = prefs.getBoolean(FB_ENABLE, false);
		final MenuItem itemFB = menu.getItem(2);
		if(facebookEnabled) itemFB.setTitle(R.string.disableFB);
		else itemFB.setTitle(R.string.enableFB);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.layout.optionmenu, menu);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.prepareRecordm: prepareVideo(); break;
			case R.id.gps: 			  checkGPS(); break;
			// The flipped switch is stored at once. When enabling, enableFB's callbacks later
			// overwrite FB_ENABLE with the actual authorization result.
			case R.id.facebook:		
				facebookEnabled = !facebookEnabled;
				//; AUTORYZACJA ;//
				if(facebookEnabled) enableFB();
				prefs.edit().putBoolean(FB_ENABLE, facebookEnabled).commit();
				break;
			case R.id.creditsm:  	  aboutProgram(); break;
			case R.id.logoutm:   	  logout(); break;
			case R.id.refreshListm:   refreshList(); break;
			case R.id.sendVideo:      pickVideo(); break;
			case R.id.closeAppm: 	  askForClose(); break;
		}
		return true;
	}
	
	/**
	 * The local-delete entry is disabled when none of the video's local files exist; this relies
	 * on selectedOrder having been set by the list tap.
	 */
	@Override public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    getMenuInflater().inflate(R.layout.contextmenu, menu);
	    if(!videoFileExistsLocally()){
	    	final MenuItem mi = menu.findItem(R.id.deleteVideoLocalm);
	    	if(mi != null) mi.setEnabled(false);
	    } 
	}
	
	int mAuthAttempts = 0;
	
	/**
	 * Acts on selectedOrder, selectedVid and selectedId, all of which videoL sets just before the
	 * context menu opens.
	 */
	@Override public boolean onContextItemSelected(final MenuItem item) {
		Log.d("Garvifen","> Garvifen.onContextItemSelected");
	    switch (item.getItemId()) {
	    	case R.id.shareVideo:
	    		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://www.videohost.example/" + User.getDisplayName() + "/" + selectedVid);
	    		startActivity(Intent.createChooser(intent, getString(R.string.shareWith)));     
	    		break;
	        case R.id.openVideom:
	        	Log.d("Garvifen",">> Garvifen.onContextItemSelected openVideom");
	        	// A video that is still being encoded cannot be played yet.
	        	if(selectedOrder.isEncoded()) showToast(R.string.encodingVideo);
	        	else{
					final Intent player = new Intent(this, GarvifenPlayer.class);
					final Bundle bundle = new Bundle();
					bundle.putInt("VID", selectedOrder.getOrderVid());
					
					// A leftover .ffm file means the video has not been made playable. The running
					// native job is aborted and this video is queued for encoding instead of being
					// played.
					final File ffm = new File(FFMpegRecorder.videoFilePath(selectedOrder.getOrderVid(), true) + ".ffm");
					if(ffm.exists()) {
						FFMpegNative.abort();
						FFMpegRecorder.addToEncodeList(selectedOrder);
						showToast(R.string.encodingVideo);
						break;
					}
					
					final File mp4 = new File(FFMpegRecorder.videoFilePath(selectedOrder.getOrderVid()));
					// The final file exists locally, so the player starts with the vid alone.
					if(mp4.exists()){   //; Jesli jest lokalnie to startuj chwile ;//
						try {
							player.putExtras(bundle);
							startActivity(player);
						} catch(Exception e){
							Log.d("Garvifen","! Garvifen.onContextItemSelected openVideom " + e.getMessage());
							showToast(R.string.playerError);
						}
						break;
					}
					
					//; Pobieram wideo ;//
					final String orderPath = selectedOrder.getVideoPath();
					
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.askForVideoDownload).setCancelable(false).setPositiveButton(R.string.choiceAgree, new DialogInterface.OnClickListener(){
						@Override public void onClick(final DialogInterface dialog, final int id){
							try {
								bundle.putString("PATH", orderPath);
								player.putExtras(bundle);
								Garvifen.this.startActivity(player);
							} catch(Exception e){ showToast(R.string.playerError); }
						}
					}).setNegativeButton(R.string.choiceDisagree, new DialogInterface.OnClickListener(){
						@Override public void onClick(final DialogInterface dialog, final int id){dialog.cancel();}
					});
					final AlertDialog alert = builder.create();
					if(alert != null)	alert.show();
					else				showToast(R.string.playerError);
					
					Log.d("Garvifen","<< Garvifen.onContextItemSelected openVideom");
	        	}
	        	break;
	        case R.id.editVideom:
	        	Log.d("Garvifen",">> Garvifen.onContextItemSelected editVideom");
	        	editVideo(selectedVid);
	        	Log.d("Garvifen","<< Garvifen.onContextItemSelected editVideom");
	            break;
	        case R.id.deleteVideom:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
					@Override public void onClick(final DialogInterface dialog, final int id){
						// Deletes on the server first, then the local files and the list row. An
						// emptied list gets the placeholder so the view is never blank.
						mainSession.performDelete(null, selectedVid);
						deleteVI();
						synchronized(orderList){
							// selectedId is an int, so this overload removes by position, which is
							// the row that was tapped.
							orderList.remove(selectedId);
							if(orderList.isEmpty()) addDummyListItem();
						}
						GarvifenList.fillList(vList, orderList);
						showToast(R.string.videoDeleted);
					}
				};
				builder.setMessage(R.string.deleteVideoPrompt).setCancelable(false).setPositiveButton(R.string.choiceAgree, clickListener).setNegativeButton(R.string.choiceDisagree, new DialogInterface.OnClickListener(){
					@Override public void onClick(final DialogInterface dialog, final int id){dialog.cancel();}
				});
				Log.d("Garvifen",">> Garvifen.onContextItemSelected deleteVideom");
				final AlertDialog alert = builder.create();
				alert.show();
				Log.d("Garvifen","<< Garvifen.onContextItemSelected deleteVideom");
	            break;
	        case R.id.deleteVideoLocalm:
				final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener(){
					@Override public void onClick(final DialogInterface dialog, final int id){
						// If the video is encoding, the native encoder is stopped with its next
						// error suppressed, and the intermediate files are deleted too. Otherwise
						// only the final video file is removed.
						boolean delFFM = false;
						if(selectedOrder.isEncoded()){
							FFMpegRecorder.suppressNextError();
							FFMpegNative.abort();
							delFFM = true;
						}
						FFMpegRecorder.removeFromEncodeList(selectedOrder);
						deleteV(delFFM);
						showToast(R.string.videoDeletedLocally);
					}
				};
				builder1.setMessage(R.string.deleteVideoLocallyPrompt).setCancelable(false).setPositiveButton(R.string.choiceAgree, clickListener1).setNegativeButton(R.string.choiceDisagree, new DialogInterface.OnClickListener(){
					@Override public void onClick(final DialogInterface dialog, final int id){dialog.cancel();}
				});
				final AlertDialog alert1 = builder1.create();
				alert1.show();
				Log.d("Garvifen","<< Garvifen.onContextItemSelected deleteVideoLocalm");
	            break;
	        	default: break;
	    }
	    Log.d("Garvifen","< Garvifen.onContextItemSelected");
	    return true;
	}
	
	/**
	 * Uses the part of the stored token before ":"; for "abc:1234" that is "abc". With a valid
	 * session it posts at once. Otherwise it authorizes first, stores "token:expires" and posts
	 * with the returned token, and an auth failure shows the retry dialog.
	 */
	private void fbAuthAndPost(){
		String token = prefs.getString(Garvifen.FB_TOKEN, null);
		if (token != null) mFacebook.setAccessToken(token.split(":")[0]);
		if (mFacebook.isSessionValid()){
			updateStatus(token.split(":")[0]);
		} else {
			mFacebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {

				public void onComplete(final Bundle values) {
					Log.d("Facebook", "Facebook.authorize Complete: ");
					prefs.edit().putString(Garvifen.FB_TOKEN, mFacebook.getAccessToken() + ":" + mFacebook.getAccessExpires()).commit();
					updateStatus(values.getString("access_token"));
				}
	
				public void onFacebookError(final FacebookError error) {
					Log.d("Facebook", "Facebook.authorize Error: " + error.toString());
					handleLoginError();
				}
	
				public void onError(final DialogError e) {
					Log.d("Facebook", "Facebook.authorize DialogError: " + e.toString());
					handleLoginError();
				}
	
				public void onCancel() {
					Log.d("Facebook", "Facebook authorization canceled");
				}
			});
		}
		
	}
	
	/**
	 * Posts a link to the live video on the user's feed asynchronously. getLiveVideoSession() must
	 * be non-null, so this runs only while recording. Transport and SDK errors show the
	 * share-error dialog.
	 */
	public void updateStatus(final String accessToken) {
		final AsyncFacebookRunner mAsyncFacebookRunner = new AsyncFacebookRunner(mFacebook);
		final Bundle bundle = new Bundle();
		bundle.putString("access_token", accessToken);
		
		
		final int liveVid = Garvifen.getLiveVideoSession().getVid(); 
		bundle.putString("link", "http://www.videohost.example/" + User.getDisplayName() + "?v=" + liveVid);
		mAsyncFacebookRunner.request("me/feed", bundle, "POST", new AsyncFacebookRunner.RequestListener() {
			public void onMalformedURLException(final MalformedURLException e, final Object state) {
				Log.d("Facebook", "Facebook.request Error: " + e.toString());
				handleShareError(selectedVid);
			}
			public void onIOException(final IOException e, final Object state) {
				Log.d("Facebook", "Facebook.request Error: " + e.toString());
				handleShareError(selectedVid);
			}
			public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
				Log.d("Facebook", "Facebook.request Error: " + e.toString());
				handleShareError(selectedVid);
			}
			public void onFacebookError(final FacebookError e, final Object state) {
				Log.d("Facebook", "Facebook.request Error: " + e.toString());
				handleShareError(selectedVid);
			}
	
			public void onComplete(final String response, final Object state) {
				Log.d("Facebook", response);
	
				// A reply with no "error" object makes getJSONObject throw, which leaves 200 and
				// counts as success. Codes 190 and 341 get their own dialogs, and any other code
				// shows nothing.
				int errorCode = 200;
				try {
					final JSONObject json = new JSONObject(response);
					errorCode = json.getJSONObject("error").getInt("code");
				} catch (JSONException e) { Log.d("Garvifen", e.getMessage()); }
				
				switch(errorCode){
					case 200: runOnUiThread(new Runnable() { @Override public void run() { showToast(R.string.shareSuccess, 6000); } }); break;
					case 190: handleOtherError(errorCode, selectedVid); break;
					case 341: handleOtherError(errorCode, selectedVid); break;
				}
			}
		}, new Object());
		
		String s = String.valueOf(mFacebook.getAccessExpires()) + "\n";
		s += "Now:" + String.valueOf(System.currentTimeMillis()) + "\n";
		Log.d("Facebook", s);
	}
	
	/**
	 * 341 shows a limit message. 190 offers to log in again and repost, or to log out of Facebook.
	 * Any other code shows the code with OK or retry. The builder is configured here, possibly on
	 * an SDK thread, and handed to fbHandler so the dialog is created on the main thread.
	 */
	private void handleOtherError(final int code, final String vid){
		if(Looper.myLooper() == null) Looper.prepare();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(one);
		if(code == 341){
			builder.setMessage(R.string.fb_limit_error).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override public void onClick(final DialogInterface dialog, final int id){
					dialog.cancel();
				}
			});
		} else
		if(code == 190){
			builder.setMessage(R.string.fb_token_error).setCancelable(false).setPositiveButton(R.string.choiceAgree, new DialogInterface.OnClickListener(){
				@Override public void onClick(final DialogInterface dialog, final int id){
					loginFB(true, vid, false);
					dialog.cancel();
				}
			}).setNegativeButton(R.string.choiceDisagree, new DialogInterface.OnClickListener() {
				@Override public void onClick(final DialogInterface dialog, final int id){
					try{ mFacebook.logout(one); }
					catch (MalformedURLException e){ Log.d("Garvifen", e.getMessage()); }
					catch (IOException e) 		   { Log.d("Garvifen", e.getMessage()); }
					dialog.cancel();
				}
			});
		} else {
			String error = getString(R.string.fb_default_error) + " : " + code;
			builder.setMessage(error).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override public void onClick(final DialogInterface dialog, final int id){
					selectedVid = null;
					dialog.cancel();
				}
			}).setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
				@Override public void onClick(final DialogInterface dialog, final int id){
					dialog.cancel();
				}
			});
		}
		
		final Message msg = new Message();
		msg.obj = builder;
		fbHandler.sendMessage(msg);
	}
	
	/**
	 * Retry runs the whole auth-and-post again; OK forgets the selected vid.
	 */
	private void handleShareError(final String vid){
		if(Looper.myLooper() == null) Looper.prepare();
		final AlertDialog.Builder builder = new AlertDialog.Builder(one);
		builder.setMessage(getString(R.string.shareError)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){
				selectedVid = null;
				dialog.cancel();
			}
		}).setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
			@Override public void onClick(final DialogInterface dialog, final int id){
				fbAuthAndPost();
				dialog.cancel();
			}
		});
		final Message msg = new Message();
		msg.obj = builder;
		fbHandler.sendMessage(msg);
	}
	
	/**
	 * Retry starts a fresh login that neither posts nor starts a recording.
	 */
	private void handleLoginError(){
		if(Looper.myLooper() == null) Looper.prepare();
		final AlertDialog.Builder builder = new AlertDialog.Builder(one);
		builder.setMessage(getString(R.string.loginError)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){
				dialog.cancel();
			}
		}).setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
			@Override public void onClick(final DialogInterface dialog, final int id){
				loginFB(false, null, false);
			}
		});
		final Message msg = new Message();
		msg.obj = builder;
		fbHandler.sendMessage(msg);
	}
	
	/**
	 * Shared between the close dialogs and the finishing thread; once it is true the thread stops
	 * waiting.
	 */
	private volatile boolean finishDone = false;
	
	/**
	 * Asks for confirmation before closing. With sessions still sending, a waiting dialog is shown
	 * while the finishing thread commits every session. The thread then polls once a second until
	 * all commits confirm, the list empties or the user aborts the wait. With no pending sessions,
	 * the thread finishes right after stopping any recording.
	 */
	private void askForClose(){
		Log.d("Garvifen","> Garvifen.askForClose");
		
		finishDone = false;
		final AlertDialog confirmAlert;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.closeInProgress).setCancelable(false).setPositiveButton(R.string.closeAbort, new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){
				finishDone = true;
				dialog.cancel();
			}
		});
		// The waiting dialog is built before the builder is reset with the close prompt below,
		// because create() takes the builder's settings at that moment.
		confirmAlert = builder.create();
		
		final Thread finishing = new Thread(){
			private volatile int counter;
			
			@Override public void run(){
				Log.d("Garvifen","> Garvifen.askForClose@finishing.run");
				
				// Stops the recording from this worker thread before any session is committed.
				if(status == RecordStatus.RECORDING) stopRecording();
				
				if(finishDone) { finish(); Log.d("Garvifen","- Garvifen.askForClose@finishing.run"); return; }
				
				// Each committed session calls perform once, counting the counter down to zero.
				final Task confirmer = new Task(){
					@Override public void perform(){ counter--; }
					@Override public void error(String errorMsg){}
				};
				
				synchronized(videoSessions){
					counter = videoSessions.size();
					for (final GarvifenVideoSession each : videoSessions){
						// An abort during the commit loop returns without calling finish().
						if (finishDone) return;
						// Commits with the flag set, then resumes the session so held sessions
						// send their remaining data.
						each.performCommit(confirmer, true);
						each.resume();
					}
				}
				
				try {
					// Ends when the wait is aborted, all commits are confirmed, or the session
					// list is empty; sessions leave the list through removeVideoSession.
					while (!finishDone && counter != 0) {
						synchronized(videoSessions){ 
							if(videoSessions.isEmpty()) break;
						}
						sleep(1000);
					}
				} catch(InterruptedException e){}
				
				confirmAlert.cancel();
				finish();
				
				Log.d("Garvifen","< Garvifen.askForClose@finishing.run");
			}
		};
		
		DialogInterface.OnClickListener closeWithPendingClickListener = new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){
				Log.d("Garvifen","> Garvifen.askForClose@closeWithPendingClickListener");
				
				dialog.cancel();
				confirmAlert.show();
				finishing.start();
				
				Log.d("Garvifen","< Garvifen.askForClose@closeWithPendingClickListener");
			}
		};
		
		DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){
				Log.d("Garvifen","> Garvifen.askForClose@closeClickListener");
				
				dialog.cancel();
				finishDone = true;
				// With finishDone already true, the thread finishes right after stopping any
				// recording.
				finishing.start();
				
				Log.d("Garvifen","< Garvifen.askForClose@closeClickListener");
			}
		};

		final boolean sessionsPending;
		synchronized(videoSessions){
			sessionsPending = !videoSessions.isEmpty();
		}
		
		int msg = R.string.closePrompt;
		DialogInterface.OnClickListener action = closeClickListener;
		// Pending sessions switch both the prompt and the action to the waiting variant.
		if ( sessionsPending ){
			msg = R.string.closeWithPendingPrompt;
			action = closeWithPendingClickListener;
		}
		builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.choiceAgree, action).setNegativeButton(R.string.choiceDisagree, new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){dialog.cancel();}
		});
		
		final AlertDialog alert = builder.create();
		alert.show();
		
		Log.d("Garvifen","< Garvifen.askForClose");
	}
	
	/**
	 * Record-button handler. In PREVIEW it starts recording unless a Facebook login must finish
	 * first. In RECORDING it stops and wakes the list download thread. STARTING and STOPPING
	 * ignore taps.
	 */
	private void handleStartStop(){
		switch(status){
			
			case LOADING_PREVIEW:
				if (noCameraFound) noCameraCase();
				break;
			
			case PREVIEW:
				final boolean result = checkFB();
				if(result) startRecording();
				break;
				
			case RECORDING:
				stopRecording();
				GarvifenList.notifyDownloadListThread();
				break;
		}
	}
	
    /**
     * Needs one to be set, which means an activity has been created.
     */
    public static String getFromResource(final int id){ return one.getResources().getString(id); }
	
	/**
	 * Created with the activity on the main thread, so flashLive runs there even though timeRunner
	 * sends the messages.
	 */
	private final Handler myViewUpdateHandler = new Handler(){
		@Override public void handleMessage(final Message msg) {
			flashLive();
		}
	};
	
	/**
	 * Shows dialogs whose builders were prepared on other threads; msg.obj must be an
	 * AlertDialog.Builder.
	 */
	private final Handler fbHandler = new Handler(){
		@Override public void handleMessage(final Message msg){
			final AlertDialog.Builder builder = (AlertDialog.Builder)msg.obj;
			final AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	/**
	 * Set once the first list download ends, with success or failure, which unlocks the list
	 * button.
	 */
	volatile boolean firstListDownloaded = false;
	
	/**
	 * Only one download runs at a time. The callback arrives off the UI thread, so the view refill
	 * is posted back to it, and both outcomes clear downloadListInProgress.
	 */
	private void downloadList(){
		if (downloadListInProgress) return;
		downloadListInProgress = true;
		
		Log.d("Garvifen","> Garvifen.downloadList");
		
		final TaskCallback<String[]> task = new TaskCallback<String[]>() {
			@Override public void perform(final String[] obj) {
				Log.d("Garvifen","> Garvifen.downloadList@task");
				firstListDownloaded = true;
				GarvifenList.extractVideo(obj);
				downloadListInProgress = false;
				
				if(vList != null) {
					runOnUiThread(new Runnable(){
						@Override public void run() {
							GarvifenList.fillList(vList, orderList);
							GarvifenList.repaint();
						}
					});
				}
				
				Log.d("Garvifen","< Garvifen.downloadList@task");
			}

			@Override public void error(final String errorMsg) {
				downloadListInProgress = false;
					
				//; Powiadom Usera o zlym net ;//
				runOnUiThread(new Runnable() {
					@Override public void run() { showToast(R.string.downloadingListError); }
				});
				firstListDownloaded = true;
			}
		};
		mainSession.performVideoList(task);
		
		Log.d("Garvifen","< Garvifen.downloadList");
	}
	
	/**
	 * Turning GPS off needs no check. Turning it on requires the GPS provider; otherwise the user
	 * is offered the location settings.
	 */
	protected void checkGPS(){
		if(gpsEnabled) gpsEnabled = false;
		else{
			if(!checkGPSStatus()) createGpsDisabledAlert();
			else gpsEnabled = true;
		}
	}
	
	/**
	 * Receives upload progress, where sum is a percentage. The value 101, sent by finishUpload and
	 * handleSendingError, marks the end, and that order then leaves the list. Other updates
	 * repaint at most every 4 seconds, and only on the list screen.
	 */
	private final Handler sendingHandler = new Handler(){
		@Override public void handleMessage(final Message msg){
			
			final int sum = msg.getData().getInt("sum");
			Order o = (Order)msg.obj;
			o.setPercent(sum);
			if(sum > 100){
				o.setUploaded(false);
				o.setNew(false);
				if(orderList.contains(o)) orderList.remove(o);
				GarvifenList.repaint();
			}
			if(location == Locations.LIST && System.currentTimeMillis() - last > 4000){
				GarvifenList.repaint(); 
				last = System.currentTimeMillis();
			}
		}
	};
	
	private boolean facebookEnabled = false; 
	
	/**
	 * Ensures one feed post per recording; startRecording resets it.
	 */
	private boolean facebookPosted = false;
	
	/**
	 * Returns false when Facebook is switched on but no SDK object exists yet. In that case a
	 * login starts that sets prepareStart on success, and recording does not start now.
	 */
	private boolean checkFB(){
		boolean ready = false;
		facebookEnabled = prefs.getBoolean(FB_ENABLE, false);
		if (facebookEnabled && mFacebook == null) loginFB(false, null, true);
		else ready = true;
		return ready;
	}
	
	/**
	 * post reruns auth-and-post after a successful login, and startRecording sets prepareStart.
	 * Any failure or cancel switches Facebook off and deletes the stored token.
	 */
	private void loginFB(final boolean post, final String vid, final boolean startRecording){
		if (mFacebook == null) mFacebook = new Facebook(API_KEY);
		
		mFacebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
	
			public void onComplete(final Bundle values) {
				Log.d("Facebook", "Facebook.authorize Complete: ");
				prefs.edit().putString(Garvifen.FB_TOKEN, mFacebook.getAccessToken() + ":" + mFacebook.getAccessExpires()).commit();
				if (post) fbAuthAndPost();
				if(startRecording) prepareStart = true;
			}

			public void onFacebookError(final FacebookError error) {
				Log.d("Facebook", "Facebook.authorize Error: " + error.toString());
				facebookEnabled = false;
				prefs.edit().remove(Garvifen.FB_TOKEN).commit();
				prefs.edit().putBoolean(Garvifen.FB_ENABLE, false).commit();
				handleLoginError();
			}
	
			public void onError(final DialogError e) {
				Log.d("Facebook", "Facebook.authorize DialogError: " + e.toString());
				facebookEnabled = false;
				prefs.edit().remove(Garvifen.FB_TOKEN).commit();
				prefs.edit().putBoolean(Garvifen.FB_ENABLE, false).commit();
				handleLoginError();
			}
	
			public void onCancel() {
				Log.d("Facebook", "Facebook authorization canceled");
				facebookEnabled = false;
				prefs.edit().remove(Garvifen.FB_TOKEN).commit();
				prefs.edit().putBoolean(Garvifen.FB_ENABLE, false).commit();
			}
		});
	}
	
	/**
	 * Reuses the stored token while its session is still valid. Otherwise it authorizes and writes
	 * the result to FB_ENABLE and the token.
	 */
	protected void enableFB(){
		
		if (mFacebook == null) mFacebook = new Facebook(API_KEY);
		final String token = prefs.getString(Garvifen.FB_TOKEN, null);
		if (token != null) mFacebook.setAccessToken(token.split(":")[0]);
		if (mFacebook.isSessionValid()) {
			prefs.edit().putBoolean(Garvifen.FB_ENABLE, true).commit();
			facebookEnabled = true;
		} else {
			mFacebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
				
				public void onComplete(final Bundle values) {
					Log.d("Facebook", "Facebook.authorize Complete: ");
					prefs.edit().putString(Garvifen.FB_TOKEN, mFacebook.getAccessToken() + ":" + mFacebook.getAccessExpires()).commit();
					prefs.edit().putBoolean(Garvifen.FB_ENABLE, true).commit();
					facebookEnabled = true;
				}
				
				public void onFacebookError(final FacebookError error) {
					Log.d("Facebook", "Facebook.authorize Error: " + error.toString());
					prefs.edit().remove(Garvifen.FB_TOKEN).commit();
					prefs.edit().putBoolean(Garvifen.FB_ENABLE, false).commit();
					facebookEnabled = false;
					handleLoginError();
				}
				
				public void onError(final DialogError e) {
					Log.d("Facebook", "Facebook.authorize DialogError: " + e.toString());
					prefs.edit().remove(Garvifen.FB_TOKEN).commit();
					prefs.edit().putBoolean(Garvifen.FB_ENABLE, false).commit();
					facebookEnabled = false;
					handleLoginError();
				}
				
				public void onCancel() {
					Log.d("Facebook", "Facebook authorization canceled");
					prefs.edit().remove(Garvifen.FB_TOKEN).commit();
					prefs.edit().putBoolean(Garvifen.FB_ENABLE, false).commit();
					facebookEnabled = false;
				}
				
			});
		}
	}
	
	//; PRIVATE ;//
	private void createGpsDisabledAlert(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.askForGPS).setCancelable(false).setPositiveButton(R.string.choiceAgree, new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){
				// startActivity returns at once, so this read still sees the old provider state;
				// onResume reads it again when the user comes back.
				final Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(gpsOptionsIntent);
				gpsEnabled = checkGPSStatus();
			}
		});
		
		builder.setNegativeButton(R.string.choiceDisagree, new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){dialog.cancel();}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Asks GarvifenLocation's location manager whether the GPS provider is enabled.
	 */
	private Boolean checkGPSStatus(){
		return GarvifenLocation.getLocationManager().isProviderEnabled( LocationManager.GPS_PROVIDER );
	}
	
	/**
	 * Writes the app icon once to GarvifenTV/icon.jpg on external storage, creating the folder
	 * first. The data is PNG-encoded, so the quality argument has no effect, and failures are only
	 * logged.
	 */
	protected void copyIcon() {
		Log.d("Garvifen","> Garvifen.copyIcon");
		
		if( SDState == SDStatus.MOUNTED ){
            final File f = new File( sdPath + "/GarvifenTV/icon.jpg" );
            if( !f.exists() ){
	            try {
	                f.getParentFile().mkdirs();
	                f.createNewFile();
	                final Bitmap orderIcon = ( (BitmapDrawable) getResources().getDrawable( R.drawable.icon ) ).getBitmap();
	                final FileOutputStream fos = new FileOutputStream( f );
	                orderIcon.compress( Bitmap.CompressFormat.PNG, 50, fos);
	                fos.close();
	            }
	            catch( final FileNotFoundException e ) {        Log.d("Garvifen","!! Garvifen.copyIcon FileNotFoundException");
	            } catch (IOException e) {						Log.d("Garvifen","!! Garvifen.copyIcon IOException");
	            }
            }
		}
		Log.d("Garvifen","< Garvifen.copyIcon");
	}
	
	/**
	 * Starts a new download unless one is already running, then scrolls to the top. vList must
	 * exist, which holds on the list screen.
	 */
	public void refreshList(){
		Log.d("Garvifen","> Garvifen.refreshList");
		downloadList();
		vList.scrollTo(0, 0);
		
		Log.d("Garvifen","< Garvifen.refreshList");
	}

	/**
	 * Returns the shared list itself; callers must synchronize on it as this class does.
	 */
	public static final List<Order> getOrderList(){ return orderList; }

	/**
	 * Placeholder row shown when there is nothing else to list; its text says whether the list is
	 * loading or empty. addListItem removes a lone row whose vid is 0.
	 */
	private static class DummyListItem extends Order {
		public  String getOrderName() {
			return (one.downloadListInProgress ? getFromResource(R.string.listInProgress) : getFromResource(R.string.noVideosFound)); }
	}

	/**
	 * Set by videoL on each list tap.
	 */
	private Order selectedOrder;
	private int selectedId = 0;
	
	public void deleteVI(){
		deleteVI(selectedOrder.getOrderVid());
	}
	
	public void deleteV(final boolean withFFM){
		deleteV(selectedOrder.getOrderVid(), withFFM);
	}
	
	public boolean videoFileExistsLocally(){
		return videoFileExistsLocally(selectedOrder.getOrderVid());
	}
	
	/**
	 * True if any of the final video, its .mp4_ file or its .ffm file exists; the last two use
	 * videoFilePath(vid, true) as their base.
	 */
	public boolean videoFileExistsLocally(final int vid){
		final String[] paths = { FFMpegRecorder.videoFilePath(vid),
								 FFMpegRecorder.videoFilePath(vid, true) + ".mp4_",
								 FFMpegRecorder.videoFilePath(vid, true) + ".ffm" };
		
		for(final String str : paths){
			final File file = new File(str);
			if(file.exists()) return true;
		}
		return false;
	}
	
	/**
	 * Removes every local trace of a video: the thumbnail, its .jpg_ partner and all three video
	 * files. Missing files are skipped.
	 */
	public void deleteVI(final int vid){
		Log.d("Garvifen","> Garvifen.deleteVI");
		
		final String[] paths = { sdPath + "/GarvifenTV/images/" + vid + ".jpg",
				  				 sdPath + "/GarvifenTV/images/" + vid + ".jpg_",
				  				 FFMpegRecorder.videoFilePath(vid),
				  				 FFMpegRecorder.videoFilePath(vid, true) + ".mp4_",	
				  				 FFMpegRecorder.videoFilePath(vid, true) + ".ffm" };
		
		for(final String str : paths){
			final File file = new File(str);
			if(file.exists()) file.delete();
		}
		
		Log.d("Garvifen","< Garvifen.deleteVI");
	}
	
	/**
	 * Without withFFM only the final video file is removed, and the intermediate files stay.
	 */
	public void deleteV(final int vid, final boolean withFFM){
		String[] paths;
		if (withFFM) paths = new String[] { FFMpegRecorder.videoFilePath(vid), FFMpegRecorder.videoFilePath(vid, true) + ".mp4_", FFMpegRecorder.videoFilePath(vid, true) + ".ffm" };
		else		 paths = new String[] { FFMpegRecorder.videoFilePath(vid) }; 
		
		for(final String str : paths){
			final File file = new File(str);
			if(file.exists()) file.delete();
		}
	}
	
	/**
	 * Ticks flashLive through myViewUpdateHandler: every 500 ms on the camera screen and every 4 s
	 * on the list. On other screens it waits on its own monitor until showMain or showVideoList
	 * calls notifyAll. showMain starts it once, and it ends only when interrupted.
	 */
	private Thread timeRunner = new Thread(){
		@Override
		public void run() {
			Log.d("Garvifen","> Garvifen.TimeRunner.run");
			Thread.currentThread().setName("timeRunnerThread");
			Looper.prepare();
			
			try {
				while (true){
					if (location == Locations.CAMERA){
				        final Message m = new Message();
				        m.what = 1;
				        one.myViewUpdateHandler.sendMessage(m);
				        sleep(500);
					} else if(location == Locations.LIST){
				        final Message m = new Message();
				        m.what = 1;
				        one.myViewUpdateHandler.sendMessage(m);
				        sleep(4000);
					} else{
						// Rechecking location while holding the monitor ensures a notifyAll sent
						// after the outer check is not lost before wait().
						synchronized (timeRunner){
							if (location != Locations.CAMERA && location != Locations.LIST) timeRunner.wait();
							Log.d("Garvifen","wait() on timeRunner");
						}
					}
				}
			} catch(InterruptedException e) { 
				Log.d("Garvifen","< Garvifen.TimeRunner.run");
			}
		}
	};
	
	/**
	 * True if more than 4000 ms have passed since the last toast or the id differs. For example,
	 * the same message requested 1 s and again 3 s after the first is dropped both times, while a
	 * different message shows at once.
	 */
	private static boolean isTimeoutExpired(final int id) {
		final long now = System.currentTimeMillis();
		return now > before + 4000 || id != beforeId;
	}
	
	public static void playerError(){  
		one.runOnUiThread(new Runnable(){
			@Override public void run() { showToast(R.string.playerError); } 
		});
	}
	
	private static void showToast(final int id) { showToast(id, TOAST_LENGTH); }
	
	private static void hideToast(){
		synchronized(toastLock){
			if(activeToast != null) activeToast.cancel();
		}
	}
	
	/**
	 * Replaces any visible toast instead of queueing behind it, and records the id and time for
	 * the repeat filter. duration is passed straight to Toast.makeText.
	 */
	static void showToast(final int id, final int duration) {
		synchronized(toastLock){
			if (isTimeoutExpired(id)){
				if(activeToast != null) activeToast.cancel();
				activeToast = Toast.makeText(mContext, id, duration);
				activeToast.show();
				before = System.currentTimeMillis();
				beforeId = id;
			}
		}
	}
	
	/**
	 * Parents are listed first because mkdir creates only a single level.
	 */
	private void prepareDirs(){
		if(SDState == SDStatus.MOUNTED){
			final String[] paths = { sdPath + "/GarvifenTV", 
									 sdPath + "/GarvifenTV/videos", 
									 sdPath + "/GarvifenTV/images" }; 
			for(final String str : paths){
				final File f = new File(str);
	            if(!f.exists()) f.mkdir();
			}
		}
	}
	
	/**
	 * Builds the login screen in landscape and captures the screen size, context and preferences.
	 * It logs in automatically when stored credentials exist. It is called from onCreate, on
	 * resume at LOGIN and on logout, and prefs is first assigned here.
	 */
	private void start(){
		Log.d("Garvifen","> Garvifen.start");
		

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.login);
		
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth  = display.getWidth();
		screenHeight = display.getHeight();
		mContext = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		//; Login lokalnego ekranu //;
		editEmail = (EditText)findViewById(R.id.username);
		editPassword = (EditText)findViewById(R.id.password);
		
		btnLogin = (Button)findViewById(R.id.login);
		btnLogin.setOnClickListener(loginL);
		
		editPassword.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, final int keyCode, KeyEvent event) {
		        // Enter in the password field hides the keyboard and logs in, as the button does.
		        if(keyCode == KeyEvent.KEYCODE_ENTER) {
		            // Hide the soft keyboard when login is in Progress
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
		            
		            login();
		            return true;
		        }
		        return false;
		    }
		});

		btnNewAcc = (Button)findViewById(R.id.newAcc);
		btnNewAcc.setOnClickListener(newAccL);
		
		final String prefLogin = prefs.getString(KEY_LOGIN, KEY_NULLVALUE);
		final String prefPassword = prefs.getString(KEY_PASSWORD, KEY_NULLVALUE);
		
		if( (!prefLogin.equals(KEY_NULLVALUE)) && (!prefPassword.equals(KEY_NULLVALUE)) ){
			 // W tym momencie log up automatyczny
			editEmail.setText(prefLogin);
			editPassword.setText(prefPassword);
			login();
		}
		prepareDirs();
		Log.d("Garvifen","< Garvifen.start");
	}
	
	private View.OnClickListener loginL = new View.OnClickListener() { @Override public void onClick(final View v) { login();} };
	
	/**
	 * Ignored while a login is in flight. It sets the user, connects the control session and waits
	 * for the callback, which arrives off the UI thread. On success the callback stores the
	 * credentials, downloads the list and shows the camera screen. On any failure it shows a
	 * message, disconnects and clears mainSession.
	 */
	private void login(){
		
		Log.d("Garvifen","> Garvifen.login");
		
		if(logging) { Log.d("Garvifen","! Garvifen.login"); return; }
		
		final String login = editEmail.getText().toString().trim();
		final String pass  = editPassword.getText().toString().trim();
		
		User.set(login, pass);
		
		mainSession = GarvifenControlSession.getCurrent();
		
		showToast(R.string.logging, 4000);
		
		final Garvifen garvifen = this;
		final TaskCallback<GarvifenSession.ConnectError> afterConnect = new TaskCallback<GarvifenSession.ConnectError>(){
			@Override public void perform(final GarvifenSession.ConnectError error){
				Log.d("Garvifen","> Garvifen.login@afterConnect.perform " + error.toString());
				logging = false;
				switch(error){
				case PROTOCOL_ERROR: case CONNECT_FAILED:
					garvifen.runOnUiThread(new Runnable(){
						@Override public void run(){ showToast(R.string.errorLogin); }
					});
					break;
				case AUTH_FAILED:
					garvifen.runOnUiThread(new Runnable(){
						@Override public void run(){ showToast(R.string.incorrentLogin); }
					});
					break;
				case NO_ERROR:
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString(KEY_LOGIN, User.getUsername());
					editor.putString(KEY_PASSWORD, User.getPassword());
					editor.commit();
					garvifen.runOnUiThread(new Runnable(){
						@Override public void run(){
							downloadList();
							showMain();
							hideToast();
						}
					});
					
					Log.d("Garvifen","- Garvifen.login@afterConnect.perform");
					
					// Returning here skips the disconnect below, so the session is kept for the
					// rest of the app.
					return;
				}
				mainSession.disconnect();
				mainSession = null;
				
				Log.d("Garvifen","< Garvifen.login");
			}

			@Override public void error(final String errorMsg){
				Log.d("Garvifen","> Garvifen.login@afterConnect.error");
				logging = false;
				garvifen.runOnUiThread(new Runnable(){
					@Override public void run(){ showToast(R.string.errorLogin); }
				});
				mainSession.disconnect();
				mainSession = null;
				Log.d("Garvifen","< Garvifen.login@afterConnect.error");
			}
		};
		
		logging = true;
		mainSession.performConnect(afterConnect);
		
		Log.d("Garvifen","< Garvifen.login");
	}

/////////////////// UPLOAD //////////////////////////////////
	private void showMain(){
		Log.d("Garvifen","> Garvifen.showMain");
		
		// A pending upload request opens the list and starts sending after a 2 s pause on a new
		// thread. A gallery upload only opens the list, and otherwise the camera screen is built.
		// Both upload flags are cleared so each request runs once.
		if(GarvifenUpload.start) {
                    Log.d("Garvifen", "Upload on Start");
                    showVideoList();
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sendVideo(GarvifenUpload.uri, GarvifenUpload.file);


                        }
                    }).start();
                    GarvifenUpload.start = false;
                    GarvifenUpload.upload = false;
		} else {
                    if(GarvifenUpload.upload){
                        Log.d("Garvifen", "Upload from Gallery");
                        showVideoList();
                        GarvifenUpload.upload = false;
                    } else {
                        Log.d("Garvifen","Normal Start");
                        // From here on, onResume rebuilds screens instead of staying on the login
                        // screen.
                        started = true;
                        location = Locations.CAMERA;
                        // Wakes timeRunner, which may be waiting because location was neither
                        // CAMERA nor LIST.
                        synchronized(timeRunner){ timeRunner.notifyAll(); }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        setContentView(R.layout.main);

                        // A Thread can be started only once, so later calls only wake it.
                        if(!timeRunner.isAlive()) {
                            timeRunner.start();
                        }

                        final Rect rectgle= new Rect();
                        final Window window= getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                        // rect.top is the height taken above the visible frame, and it is
                        // subtracted to get the usable height.
                        Integer screenHeightWithoutBar= rectgle.top;
                        screenHeightWithoutBar= screenHeight - screenHeightWithoutBar;
                        final Double width = new Double (screenWidth);
                        final Double height = new Double (screenHeightWithoutBar);
                        // The margin centres a frame scaled to the usable height. For example, a
                        // screen 800 wide with 480 usable and a 4:3 WIDTH:HEIGHT gives (800 −
                        // 480/3·4)/2 = 80 on each side.
                        leftRightMargin = (int)(width - ((height/FFMpegRecorder.HEIGHT)*FFMpegRecorder.WIDTH))/2;

                        layoutParam = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
                        layoutParam.topMargin = 0;
                        layoutParam.leftMargin = leftRightMargin;
                        layoutParam.bottomMargin = 0;
                        layoutParam.rightMargin = leftRightMargin;

                        final RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.rel);

                        if (mRecorder == null)mRecorder = new FFMpegRecorder();

                        mCameraView = new CameraView();
                        // Index 0 puts the camera preview beneath the buttons and labels from the
                        // layout.
                        topLayout.addView(mCameraView, 0, layoutParam);

                        final CharSequence toUrl = getResources().getText(R.string.urlGarvifenTv);
                        url = (TextView)findViewById(R.id.link);
                        url.setText( toUrl + User.getDisplayName());

                        timer = (TextView)findViewById(R.id.timer);
                        timer.setVisibility(TextView.INVISIBLE);

                        // Start and end alpha of 0.8 with zero duration and fillAfter leave the
                        // buttons at a fixed 80% opacity.
                        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.8f);
                        alphaAnimation.setDuration(0);
                        alphaAnimation.setFillAfter(true);

                        btnList = (ImageButton)findViewById(R.id.lista);
                        btnList.setOnClickListener(listaL);
                        btnList.setAnimation(alphaAnimation);

                        btnStart = (ImageButton)findViewById(R.id.nagrywanie);
                        btnStart.setOnClickListener(startStopL);
                        btnStart.setAnimation(alphaAnimation);

                        buffer = (TextView)findViewById(R.id.buffor);
                        live = (TextView)findViewById(R.id.live);

                        live.setVisibility(TextView.INVISIBLE);
                        // Until status leaves LOADING_PREVIEW, record taps do nothing except
                        // repeat the no-camera message.
                        status = RecordStatus.LOADING_PREVIEW;

                        Log.d("Garvifen","< Garvifen.showMain");
                    }
                }
	}
        
	private final View.OnClickListener startStopL = new View.OnClickListener(){ 
		@Override public void onClick(final View v){ handleStartStop(); } 
	};
	
	/**
	 * The list cannot open during a recording or its start, nor before the first list download has
	 * ended.
	 */
	private View.OnClickListener listaL = new View.OnClickListener() { @Override public void onClick(final View v){
		if (status == RecordStatus.RECORDING || status == RecordStatus.STARTING) showToast(R.string.cannotOpenList);
		else if (!firstListDownloaded) showToast(R.string.listInProgress);
		else showVideoList();
	} };
	
	public static void triggerRefreshList() { triggerRefresh = true; }
	
	private long controlSessionConnectionCheck = 0;
	private long liveListRefresh = 0;
	
	//; Licznik kbps wysylanych ;//
	private long lastSpeedTime = 0;
	private int lastBytesSent = 0;
	private int kbps = 0;
	private boolean lastPendingSessions = false; 
	/**
	 * Runs on the main thread at each timeRunner tick. It checks the control session every 5 s,
	 * shows the login state and refreshes the list while sessions upload, plus one more pass after
	 * they end through lastPendingSessions. While recording it blinks the live label and updates
	 * the timer and rate. It also posts to Facebook once, applies GPS and the prepared metadata
	 * once the live vid exists, and stops when a buffer reaches its limit.
	 */
	private void flashLive(){
		
		final long now = System.nanoTime();
		
		//; Sprawdzanie polaczenia ;//
		if (controlSessionConnectionCheck == 0) controlSessionConnectionCheck = CONTROL_SESSION_TIMEOUT + now;
		if (controlSessionConnectionCheck < now){
			controlSessionConnectionCheck = CONTROL_SESSION_TIMEOUT + now;
			mainSession.performConnectionCheck();
		}
		
		loginState = (TextView)findViewById(R.id.islogin);
		if(loginState != null) loginState.setText( mainSession.getSid() != null ? R.string.logged : R.string.notLogged );
		
		//; Request Refresh List ;//
		if ((liveListRefresh < now) && 
			(location == Locations.LIST) && 
			(pendingSessions || lastPendingSessions)){
			
			liveListRefresh = (LIST_REFRESH_TIMEOUT + now);
			lastPendingSessions = pendingSessions;
			triggerRefresh = true;
		}
		
		if (triggerRefresh) {
			triggerRefresh = false;
			GarvifenList.repaint();
		}
		
		if (status == RecordStatus.RECORDING){
			Log.d("Garvifen","> Garvifen.flashLive.status=RECORDING");
			
			//; Nagranie ;//
			if (live.isShown()) live.setVisibility(TextView.INVISIBLE);
			else				live.setVisibility(TextView.VISIBLE);
			
			Log.d("Garvifen","> Garvifen.flashLive.status=RECORDING.setVisibility");
			
			timer.setVisibility(TextView.VISIBLE);
			buffer.setVisibility(TextView.VISIBLE);
			
			//; Aktualizacja timera i konsumpcji bufora ;//
			if(liveVideoSession != null) {
				
				Log.d("Garvifen","> Garvifen.flashLive.status=RECORDING.liveVideoSession");
				
				if (lastSpeedTime > 0) {
					final double time = (now - lastSpeedTime) / (double)(1000L*1000L*1000L);
					// Bytes divided by seconds, then by 128 (1024 bits / 8), gives kilobits per
					// second. For example, 64 000 bytes in 0.5 s is 128 000 B/s, or 1000 kbit/s.
					// The first tick only records the time.
					kbps = (int)(((double)(liveVideoSession.getBytesSent() - lastBytesSent)) / time / 128);
					lastBytesSent = liveVideoSession.getBytesSent();
					lastSpeedTime = now;
				} else lastSpeedTime = now;
				
				buffer.setText(String.format(RECORD_DISPLAY, liveVideoSession.getBytesLeft()/1024, kbps));
				final long elapsed = (now - startTime) / 1000000L;
				timer.setText(formatter.format(new Date(elapsed)));
				
				//; Wywolanie fb dokladnie jednokrotne, pewne ;//
				if (!facebookPosted && elapsed > 10000 && facebookEnabled) {
					fbAuthAndPost();
					facebookPosted = true;
				}
				
				// Either buffer reaching its limit ends the recording; for example, 12 MB waiting
				// in the live session alone is enough.
				if(liveVideoSession.sessionBuffer >= LOW_MEMORY_LIMIT || GarvifenVideoSession.overallBuffer >= HIGH_MEMORY_LIMIT){
					stopRecording();
					Garvifen.showGarvifenDialog(R.string.lowMemory);
				}
			}
			// With no live vid yet, one is requested from the server; GPS and the prepared
			// metadata wait until it arrives.
			if(mainSession.getLiveVid() == null) { //; Zainicjuj feed ;//
				Log.d("Garvifen","> Garvifen.flashLive.status=RECORDING.getLiveVid()");
				mainSession.performLiveVideo();
			} else {
				//; start the delayed location updates ;//
				if (gpsPending)
				{
					pLocation.startListening();
					gpsPending = false;
				}

				if (preparePending && (liveVideoSession != null) && (liveVideoSession.getVid() != null)){
					// The prepared name and description go to both the live feed and this
					// recording's own vid.
					mainSession.performEdit(mainSession.getLiveVid(), prepareName, prepareDesc, true);
					mainSession.performEdit(liveVideoSession.getVid().toString(), prepareName, prepareDesc, false);
					prepareDesc = null;
					prepareName = null;
					preparePending = false;
				}
			}
			// Set by another thread when a snapshot is saved; the newest order, at the head of the
			// list, gets its image.
			if (imageSaved){
				Log.d("Garvifen","> Garvifen.flashLive.status=RECORDING.imageSaved");
				Order current = null;
				synchronized(orderList){ current = orderList.getFirst(); }
				if(current != null) current.setImage();
				imageSaved = false;
			}
		} else {
			// Reset so the next recording measures its rate from scratch.
			lastBytesSent = 0;
			lastSpeedTime = 0;
			
			if (status == RecordStatus.STARTING) {
				buffer.setText(R.string.prepareNotify);
				buffer.setVisibility(TextView.VISIBLE);
			} else {
				//; nie nagrywamy teraz ;//
				if(buffer != null) buffer.setVisibility(TextView.INVISIBLE);
				if(live   != null) live.setVisibility  (TextView.INVISIBLE);
				if(timer  != null) timer.setVisibility (TextView.INVISIBLE);
			}
		}
	}
	
	private final View.OnClickListener newAccL = new View.OnClickListener() { @Override public void onClick(final View v) { createAccount(); } };
	
	private void createAccount(){
		Log.d("Garvifen","> Garvifen.createAccount");
		
		final CharSequence sequence = getResources().getText(R.string.urlRegister);
		final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(sequence.toString()));
	    startActivity(intent);
	    
	    Log.d("Garvifen","< Garvifen.createAccount");
	}
	
	/**
	 * The caller must hold the orderList lock, or run where no other thread touches the list.
	 */
	public static void addDummyListItem(){
		orderList.add(new DummyListItem());
	}
	
	/**
	 * Stores the tapped row as the selection for the context-menu actions. The menu opens only for
	 * rows with a vid above 0 that are not flagged as uploaded.
	 */
	private final AdapterView.OnItemClickListener videoL = new AdapterView.OnItemClickListener() { @Override
		public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
			
			selectedId = position;
			final Order order = (Order)vList.getAdapter().getItem(position);
			selectedOrder = order;
			final int vid = order.getOrderVid();
			selectedVid = order.getOrderVid().toString();
			
			if((! order.getUploaded()) && vid > 0 && v != null){
				registerForContextMenu(vList);
				v.showContextMenu();
			}
		}
	};

	/**
	 * Switches to the list screen, wakes timeRunner for 4 s ticks and fills the view. A
	 * placeholder is added when the list is empty, or when a download is running and every entry
	 * so far is flagged new.
	 */
	void showVideoList() {
		
		Log.d("Garvifen","> Garvifen.showVideoList");
		
		location = Locations.LIST;
		synchronized(timeRunner){timeRunner.notifyAll();}
		
		setContentView(R.layout.list);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		vList = ((ListView)findViewById(R.id.androidlist));
		vList.setOnItemClickListener(videoL);
		
		synchronized(orderList){
			if (orderList.isEmpty()) addDummyListItem();
			else if (downloadListInProgress){
				boolean onlyNew = true;
				for(final Order each : orderList){
					onlyNew = onlyNew && each.isNew();
					if(!onlyNew) break;
				}
				if(onlyNew) addDummyListItem();
			}
			
			GarvifenList.fillList(vList, orderList);
		}
		
		triggerRefreshList();
		GarvifenList.notifyDownloadListThread();
		
		Log.d("Garvifen","< Garvifen.showVideoList");
	}
	
	/**
	 * Clears the stored credentials and the Facebook switch, logs out on the server, empties the
	 * list and returns to login.
	 */
	private void logout(){
		
		Log.d("Garvifen","> Garvifen.logout");
		
		location = Locations.LOGIN;
		final SharedPreferences.Editor editor = prefs.edit();
		editor.remove(KEY_LOGIN);
		editor.remove(KEY_PASSWORD);
		editor.remove(FB_ENABLE);
		editor.commit();
		mainSession.performLogout();
		synchronized(orderList){ orderList.clear(); }
		User.set("", "");
		start();
		
		Log.d("Garvifen","< Garvifen.logout");
	}
	
	/**
	 * Rebuilds the prepare form, then refills its fields; used on resume.
	 */
	private void prepareVideo(final String name, final String desc){
		prepareVideo();
		final EditText prepareNameEdit = (EditText)findViewById(R.id.namep);
		prepareNameEdit.setText(name);
		final EditText prepareDescEdit = (EditText)findViewById(R.id.descp);
		prepareDescEdit.setText(desc);
	}
	
	/**
	 * Prepare form shown before recording. Its button stores the name and description through
	 * prepareVideoL, and its back button returns to the camera.
	 */
	private void prepareVideo(){
		
		Log.d("Garvifen","> Garvifen.prepareVideo");
		
		location = Locations.PREPARE;
		setContentView(R.layout.preparevideo);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		btnPrepare = (Button)findViewById(R.id.prepare);
		btnPrepare.setOnClickListener(prepareL);
		
		final EditText prepareDescEdit = (EditText)findViewById(R.id.descp);
		prepareDescEdit.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, final int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		            // Hide the soft keyboard
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(prepareDescEdit.getWindowToken(), 0);
		            return true;
		        }
		        return false;
		    }
		});
		
		View.OnClickListener backL = new View.OnClickListener() {
			@Override public void onClick(final View v) {
				showMain();
			}
		};
		
		Button btnBack = (Button) findViewById(R.id.backp);
		if(btnBack != null) btnBack.setOnClickListener(backL);
		
		Log.d("Garvifen","< Garvifen.prepareVideo");
	}
		
	private void aboutProgram(){
		
		Log.d("Garvifen","> Garvifen.aboutProgram");
		
		location = Locations.ABOUT;
		setContentView(R.layout.aboutprogram);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Fills the version into the format string held in line2's text. If the view is absent,
		// the NullPointerException is swallowed and the screen shows without a version.
		try {
			final TextView lineWithVersion = (TextView)findViewById(R.id.line2);
			final String text = lineWithVersion.getText().toString();
			String version;
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = getFromResource(R.string.getVersionError);
			}
			lineWithVersion.setText(String.format(text, version));
		} catch (NullPointerException npe){
			
		}
		
		Log.d("Garvifen","< Garvifen.aboutProgram");
	}
	
	/**
	 * Edit form for the selected video, prefilled from selectedOrder. Saving sends the edit to the
	 * server for inVid and updates the order at selectedId with the same text, turning an empty
	 * description into the noDesc string. It then returns to the list.
	 */
	public void editVideo(final String inVid){
		
		Log.d("Garvifen","> Garvifen.editVideo");
		
		setContentView(R.layout.editvideo);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		location = Locations.EDIT;
		
		final EditText nameET = (EditText)findViewById(R.id.namee);
		final EditText descriptionET = (EditText)findViewById(R.id.desce);
		
		descriptionET.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, final int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		            // Hide the soft keyboard
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(descriptionET.getWindowToken(), 0);
		            return true;
		        }
		        return false;
		    }
		});
		
		if(nameET != null){
			nameET.setText(selectedOrder.getOrderName(true));
		}
		
		final String desc = selectedOrder.getOrderDescription(true);
		
		if(descriptionET != null &&
			desc != null) {
            // An empty description, or one equal to the noDesc text, shows the noDesc string.
            if(! desc.equals("") && ! desc.equals( getFromResource( R.string.noDesc ) ) ){
            	descriptionET.setText(desc);
            } else {
                descriptionET.setText(R.string.noDesc);
            }
		}
			
		View.OnClickListener back2ListListener = new View.OnClickListener() {
			@Override public void onClick(final View v) {
				back2List();
			}
		};
		
		final Button btnBack = (Button) findViewById(R.id.backe);
		if(btnBack != null) btnBack.setOnClickListener(back2ListListener);
		
		View.OnClickListener editL = new View.OnClickListener(){
			@Override public void onClick(final View v){
				Log.d("Garvifen","> Garvifen.editVideo@editL");
				final String name = ((EditText)findViewById(R.id.namee)).getText().toString().trim();
				final String desc = ((EditText)findViewById(R.id.desce)).getText().toString().trim();
				
				editVideoAll(inVid, name, desc, false);
				
				synchronized(orderList){
					final Order order = orderList.get(selectedId);
					if(order != null){
						if(desc.equals(getFromResource(R.string.noDesc)) || desc.equals("")) order.setOrderDescription(getFromResource(R.string.noDesc));
				 		else order.setOrderDescription(desc);
					            
						order.setOrderName(name);
					}
				}
		 		
		 		back2List();
				showToast(R.string.videoEdited);
				
				Log.d("Garvifen","< Garvifen.editVideo@editL");
			}
		};
		
		Button btnEdit = (Button)findViewById(R.id.edite);
		btnEdit.setOnClickListener(editL);
		
		Log.d("Garvifen","< Garvifen.editVideo");
	}
	
	/**
	 * showVideoList rebuilds vList, so the selected row can only be set afterwards.
	 */
	void back2List(){
		Log.d("Garvifen","> Garvifen.back2List");
		
		showVideoList();
		vList.setSelection(selectedId);
		
		Log.d("Garvifen","< Garvifen.back2List");
	}
	
	private void editVideoAll(final String tempVid, final String name, final String desc, final Boolean isLive){
        mainSession.performEdit(tempVid, name, desc, isLive);
	}
	
	private View.OnClickListener prepareL = new View.OnClickListener() { @Override 
		public void onClick(final View v) { 
			prepareVideoL();
		} 
	};
	
	/**
	 * Reads the form and marks the metadata to be applied once the live vid exists. It then allows
	 * recording to start and returns to the camera screen.
	 */
	public void prepareVideoL() {
	
		prepareName = ((EditText)findViewById(R.id.namep)).getText().toString().trim();
		prepareDesc = ((EditText)findViewById(R.id.descp)).getText().toString().trim();
	
		preparePending = true;
		prepareStart = true;
		showMain();
	}
	
	/**
	 * The new live session goes first and all older ones are put on hold, so the live stream is
	 * sent ahead of the pending ones.
	 */
	private static void addLiveSession(final GarvifenVideoSession session){
		Log.d("Garvifen","> Garvifen.addLiveSession");
		
		synchronized(videoSessions){
			for(final GarvifenVideoSession each : videoSessions) each.hold();
			videoSessions.addFirst(session);
		}
		
		Log.d("Garvifen","< Garvifen.addLiveSession");
	}
	
	/**
	 * Called when a session finishes; the next one in line resumes. An empty list clears
	 * pendingSessions, so flashLive stops refreshing the list after one more pass.
	 */
	public static void removeVideoSession(final GarvifenVideoSession each){
		Log.d("Garvifen","> Garvifen.removeVideoSession");
		
		synchronized(videoSessions){
			videoSessions.remove(each);
			if (!videoSessions.isEmpty()) videoSessions.getFirst().resume();
			else one.pendingSessions = false;
		}
		
		Log.d("Garvifen","< Garvifen.removeVideoSession");
	}
	
	/**
	 * Acts only in PREVIEW. If Facebook is on but its session is invalid, a login runs and
	 * recording does not start. If the total buffered data has reached the high limit, a toast
	 * explains why. Otherwise it takes the wake lock, queues a new live session first, sets
	 * STARTING and connects. A good connect starts the recorder, and only its success sets
	 * RECORDING; every failure goes through resetAfterError.
	 */
	protected void startRecording(){
		
		Log.d("Garvifen","> Garvifen.startRecording");
		
		if (status != RecordStatus.PREVIEW) Log.d("Garvifen","- Garvifen.startRecording");
		else {
			
			facebookPosted = false;
			
			if (mFacebook == null) mFacebook = new Facebook(API_KEY);
			
			final String token = prefs.getString(Garvifen.FB_TOKEN, null);
			
			if (token != null) mFacebook.setAccessToken(token.split(":")[0]);
			final boolean fbEnabled = prefs.getBoolean(Garvifen.FB_ENABLE, false);
			if (fbEnabled && !mFacebook.isSessionValid()) {
				loginFB(false, null, false);
			} else
			if (GarvifenVideoSession.overallBuffer >= HIGH_MEMORY_LIMIT) {
				runOnUiThread(new Runnable(){
					@Override public void run() { showToast(R.string.memoryLimit); }
				});
			} else 
			{
				wakelockOn();
				liveVideoSession = new GarvifenVideoSession();
				status = RecordStatus.STARTING;
				addLiveSession(liveVideoSession);
				prepareStart = false;
				
				final Garvifen garvifen = this;
				
				// Shared by every failure path: it releases the wake lock, resets the button,
				// stops the recorder, returns to PREVIEW and logs the session out.
				final Task resetAfterError = new Task(){ //; zeby nie duplikowac ;//
					@Override public void perform(){
						
						Log.d("Garvifen","> Garvifen.startRecording@resetAfterError.perform");
						
						wakelockOff();
						garvifen.runOnUiThread(new Runnable(){
							@Override public void run(){ btnStart.setImageResource(R.drawable.ic_button_rec_start); }
						});
						FFMpegRecorder.stopRecording();
						status = RecordStatus.PREVIEW;
						liveVideoSession.performLogout();
						liveVideoSession = null;
						
						Log.d("Garvifen","< Garvifen.startRecording@resetAfterError.perform");
					}
					@Override public void error(String errorMsg){}
				};
				
				final Task afterRecorderStart = new Task(){
					@Override public void perform() {
						
						Log.d("Garvifen","> Garvifen.startRecording@afterRecorderStart.perform");
						
						startTime = System.nanoTime();
						status = RecordStatus.RECORDING;
						FFMpegNative.abort();

                        // GPS may have been turned off in the settings since it was toggled, so it
                        // is checked again.
                        if (gpsEnabled) {
                            gpsEnabled = checkGPSStatus();
                        }
						
						if( gpsEnabled ) gpsPending = true;
						garvifen.mainSession.makeLiveVidDirty();
						// The new list entry takes the prepared name and description and the
						// session's vid, and is attached to the session.
						liveVideoSession.setListItem( addListItem(true) );
						pendingSessions = true;
						garvifen.runOnUiThread(new Runnable(){
							@Override public void run(){btnStart.setImageResource(R.drawable.ic_button_rec_stop);}
						});
						
						Log.d("Garvifen","< Garvifen.startRecording@afterRecorderStart.perform");
					}
					
					@Override public void error(final String msg){
						Log.d("Garvifen","> Garvifen.startRecording@afterRecorderStart.error");
						garvifen.runOnUiThread(new Runnable(){
							@Override public void run(){ showToast(R.string.errorVideoStart); }
						});
						resetAfterError.perform();
						Log.d("Garvifen","< Garvifen.startRecording@afterRecorderStart.error");
					}
				};
				
				final TaskCallback<GarvifenSession.ConnectError> afterConnect = new TaskCallback<GarvifenSession.ConnectError>(){
					@Override public void perform(final GarvifenSession.ConnectError error) {
						Log.d("Garvifen","> Garvifen.startRecording@afterConnect.perform " + error.toString());
						if (error == GarvifenSession.ConnectError.NO_ERROR) mRecorder.startRecording(afterRecorderStart);
						else {
							garvifen.runOnUiThread(new Runnable(){
								@Override public void run(){ showToast(R.string.errorLogin); }
							});
							resetAfterError.perform();
						}
						Log.d("Garvifen","< Garvifen.startRecording@afterConnect.perform " + error.toString());
					}

					@Override public void error(final String errorMsg) {
						Log.d("Garvifen","> Garvifen.startRecording@afterConnect.error");
						garvifen.runOnUiThread(new Runnable(){
							@Override public void run(){ showToast(R.string.errorLogin); }
						});
						resetAfterError.perform();
						Log.d("Garvifen","< Garvifen.startRecording@afterConnect.error");
					}
				};
				
				liveVideoSession.performConnect(afterConnect);
				
				Log.d("Garvifen","< Garvifen.startRecording");
			}
		}
	}
	
	private void stopRecording(){
		stopRecording(false);
	}
	
	/**
	 * Always releases the wake lock, but acts only in RECORDING or STARTING. memorySafe leaves
	 * location listening running and is passed on to FFMpegRecorder.stopRecording.
	 */
	private void stopRecording(boolean memorySafe){
		Log.d("Garvifen","> Garvifen.stopRecording");
		
		wakelockOff();
		if (status != RecordStatus.RECORDING && status != RecordStatus.STARTING) Log.d("Garvifen","- Garvifen.stopRecording");
		else {
			preparePending = false;
			status = RecordStatus.PREVIEW;
			if (!memorySafe) pLocation.stopListening();
			FFMpegRecorder.stopRecording(memorySafe);
			liveVideoSession = null;
			btnStart.setImageResource(R.drawable.ic_button_rec_start);
			
			Log.d("Garvifen","< Garvifen.stopRecording");
		}
	}
	
	/**
	 * Puts a new order at the head of the list with the prepared name and description, or the
	 * default texts, and the live session's vid. A lone row with vid 0 is removed first, and a
	 * live session must exist.
	 */
	private Order addListItem(final boolean isNew){
		Log.d("Garvifen","> Garvifen.addListItem");
		
		final Order order = new Order(isNew);
		final String name = (prepareName != null) ? prepareName : getFromResource(R.string.defaultName);
		final String desc = (prepareDesc != null) ? prepareDesc : getFromResource(R.string.noDesc);
		order.setOrderName(name);
		order.setOrderDescription(desc);
		order.setOrderVid(getLiveVideoSession().getVid());
		
		synchronized(orderList){
			//; drop the lone placeholder item ;//
			if (orderList.size() == 1){
				final Order first = orderList.getFirst();
				if (first.getOrderVid() == 0) orderList.clear();
			}
			orderList.add(0, order);
		}
		
		Log.d("Garvifen","< Garvifen.addListItem");
		return order;
	}

	/**
	 * Opens a picker for videos; the result comes back in onActivityResult with the SELECT_VIDEO
	 * code.
	 */
	private void pickVideo(){
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("video/*");
		startActivityForResult(i, SELECT_VIDEO);
	}
	
	private final int SELECT_VIDEO = 100;
	private Uri selectedVideo = null;
	
	/**
	 * A picked video is uploaded by URI. Facebook's auth code is forwarded to authorizeCallback,
	 * which completes the listeners given to authorize().
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 
		case SELECT_VIDEO:
			if (resultCode == RESULT_OK) {
				selectedVideo = data.getData();
				sendVideo(selectedVideo, null);
		    }
			else selectedVideo = null;
			break;
		case Facebook.DEFAULT_AUTH_ACTIVITY_CODE:
			if (mFacebook == null) mFacebook = new Facebook(API_KEY);
			if (mFacebook != null) mFacebook.authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}
	
	private Facebook mFacebook = null;
	
	/**
	 * Each call starts a separate upload thread.
	 */
	static void sendVideo(final Uri path, final File f){
		final Thread progThread = new SendingThread(path, f);
		progThread.start();
	}
	
	/**
	 * Maps a content URI to a file through its DATA column and a file URI directly; other schemes,
	 * or a query with no rows, give null.
	 */
	private static File getFileFromUri(final Uri selectedVideo){
		File file = null;

		String fileName = "deafult";
		Uri filePathUri = selectedVideo;

		if (filePathUri.getScheme().compareTo("content") == 0) { // content://
			final Cursor cursor = one.getContentResolver().query(filePathUri, null, null, null, null);
			if (cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				filePathUri = Uri.parse(cursor.getString(column_index));
				fileName = filePathUri.getLastPathSegment().toString();
				file = new File(filePathUri.getEncodedPath()); // content://xxx/xxxx.jpg
			} 
			cursor.close();
		} else if (filePathUri.getScheme().compareTo("file") == 0) {
			fileName = filePathUri.getLastPathSegment().toString();
			file = new File(filePathUri.getPath()); // file://xxx/xxxx.jpg
		} else fileName = fileName + "_"+ filePathUri.getLastPathSegment().toString();

		return file;
	}

	/**
	 * Progress is sent only where the list can show it. For example, 512 of 2048 bytes sends 25,
	 * and triggerRefresh requests a repaint on the next tick.
	 */
	final void refreshUploadPercent(final int sum, final int total, final Order order) {
		if(location == Locations.LIST || location == Locations.BACKGROUND){	
			final Message msg = sendingHandler.obtainMessage();
			msg.obj = order;
			final Bundle b = new Bundle();
			b.putInt("sum", (int)(((double)sum/(double)total)*100d) );
			msg.setData(b);
			sendingHandler.sendMessage(msg);
			triggerRefresh = true;
		}
	}
	
	/**
	 * 101 is the end marker that sendingHandler looks for.
	 */
	private void finishUpload(final Order order){
		final Message msg = sendingHandler.obtainMessage();
		msg.obj = order;
		final Bundle b = new Bundle();
		b.putInt("sum", 101);
		msg.setData(b);
		sendingHandler.sendMessage(msg);
	}
	
	/**
	 * Uploads one video. It finds the size and name, adds a list order on the UI thread, and posts
	 * the file with the control session's SID as multipart form data, reporting progress through
	 * the counting entity. A reply of "1" is success. Any other reply, a missing SID or an I/O
	 * error ends the order and offers a retry.
	 */
	static class SendingThread extends Thread {
		
		private Uri path;
        private File f;
		private volatile PowerManager.WakeLock CpuLock = null;
        
        /**
         * Keeps the CPU awake and sets the Wi-Fi sleep policy to never for the length of the
         * upload; releaseCpuLock restores the default.
         */
        public void acquireCpuLock(Context ctx){
            Log.d("GarvifenUpload", "Acquire CpuLock");
            Settings.System.putInt(one.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            CpuLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CpuLock");
            CpuLock.acquire();
        }

        /**
         * The isHeld check stops a second release call from throwing.
         */
        public void releaseCpuLock(){
            if(CpuLock.isHeld()){
                Settings.System.putInt(one.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                Log.d("GarvifenUpload", "Release CpuLock");
                CpuLock.release();
            }
        }

		SendingThread(final Uri path, final File f){
			this.path = path;
			this.f = f;
		}
		
		@Override public void run() {
			acquireCpuLock(one);
			final String lineEnd = "\r\n";
			final String twoHyphens = "--";
			final String boundary =  "---------------------------41184676334";
			final Order o = new Order(true);
            Log.d("GarvifenUpload", "File path - " + path );
			HttpClient httpclient = null;
			try {
			       final String urlString = "http://www.videohost.example/api/uploadSID.php";
                                final File sourceFile;
                                final String fileName;

                                final int total;
                                // For URI input the size comes from the file descriptor, and a URI
                                // without a scheme is treated as a file path. For file input the
                                // size comes from the file.
                                if (f == null) {
                                    final String scheme = path.getScheme();
                                    if (scheme == null) path = Uri.parse("file://" + path.getEncodedPath());
                                    final AssetFileDescriptor fileDescriptor = one.getContentResolver().openAssetFileDescriptor(path, "r");
                                    // Narrowed to int; the progress percentage divides by this
                                    // value.
                                    total = (int)fileDescriptor.getLength();
                                    fileDescriptor.close();
                                    sourceFile = Garvifen.getFileFromUri(path);
                                    fileName = getFileNameFromUri(path);
                                } else {
                                    sourceFile = f;
                                    fileName = f.getName();
                                    total = (int)sourceFile.length();
                                }
								
                            Log.d("GarvifenUpload", "Start upload - " + fileName);
                            one.runOnUiThread(new SendingAddOrder(this, o, fileName));

	                    final String sid = one.mainSession.getSid();
	                    
                            // No SID means no active login, so the order ends at once and the
                            // retry dialog appears.
                            if (sid == null) {
                                Log.d("GarvifenUpload", "SID = null");
                                releaseCpuLock();
								one.finishUpload(o);
	                            one.handleSendingError(o, path);
                            } else {
    	                    String content = lineEnd + twoHyphens + boundary + lineEnd;
    						content += "Content-Disposition: form-data; name=\"SID\"" + lineEnd + lineEnd;
    	                    content += sid + lineEnd + twoHyphens + boundary + lineEnd;

    	                    content += "Content-Disposition: form-data; name=\"Filedata\"; filename=" + lineEnd;
    	                    content += "\""+ fileName + "\"" + lineEnd;
    	                    content += "Content-Type: video/3gpp" + lineEnd + lineEnd;

    	                    httpclient = new DefaultHttpClient();
							httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
							final HttpPost httppost = new HttpPost(urlString);

				            // The listener receives byte counts as they are written and turns them
				            // into percentages using total.
				            final CountingMultipartEntity mpEntity = new CountingMultipartEntity(new SendingProgressListener(this, total, o));
				            
				   			final ContentBody cbFile = new FileBody(sourceFile);
				   			final ContentBody strContent = new StringBody(sid);
			   			
				            mpEntity.addPart("SID", strContent);
				   			mpEntity.addPart("Filedata", cbFile);
				   			httppost.setEntity(mpEntity);
                            Log.d("GarvifenUpload", "> Execute POST");
				   			final HttpResponse response = httpclient.execute(httppost);
                            Log.d("GarvifenUpload", "< Execute POST");
				   			final HttpEntity resEntity = response.getEntity();
		
		
				   			if (resEntity != null) {
				   			    final String s1 = EntityUtils.toString(resEntity);
				   			    // Any reply other than "1" is a failure; "0" is also logged on its
				   			    // own.
				   			    if (!s1.equals("1")) {
                                    Log.d("GarvifenUpload", "Upload result - " + s1);
                                    if (s1.equals("0")) {
                                        Log.d("GarvifenUpload", "SID jest nieaktualny");
                                    }
									one.finishUpload(o);
				    				one.handleSendingError(o, path);			   			        
				   			    } else { 
                                    Log.d("GarvifenUpload", "Server response = 1");
		               			one.runOnUiThread(new SendingSuccessToast(this));
		               		    } 
					   		    // Frees the response body before the connection manager is shut
					   		    // down.
					   		    resEntity.consumeContent();
		               		}
                   releaseCpuLock();
				   httpclient.getConnectionManager().shutdown();
				   one.finishUpload(o);
               }
			} catch (MalformedURLException ex) {
			     Log.d("GarvifenUpload", "MalformedURLException");
                 releaseCpuLock();
       			 ex.printStackTrace();
        		one.finishUpload(o);
				one.handleSendingError(o, path);
      		} catch (IOException ioe) {
		        Log.d("GarvifenUpload", "IOException");
                releaseCpuLock();
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
               ioe.printStackTrace();
        		one.finishUpload(o);
				one.handleSendingError(o, path);
  		    }
     }
		/**
		 * Same lookup as getFileFromUri but returns the name; other schemes get "deafult_" plus
		 * the last path segment.
		 */
		private String getFileNameFromUri(final Uri selectedVideo) {
			String fileName = "deafult";
			Uri filePathUri = selectedVideo;
			if (filePathUri.getScheme().compareTo("content") == 0) { // content://		
				final Cursor cursor = one.getContentResolver().query(filePathUri, null, null, null, null);
				if (cursor.moveToFirst()) {
					final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					filePathUri = Uri.parse(cursor.getString(column_index));
					fileName = filePathUri.getLastPathSegment().toString();
				} 
				cursor.close();
			} else 
			if (filePathUri.getScheme().compareTo("file") == 0) {
				fileName = filePathUri.getLastPathSegment().toString();
			} else fileName = fileName + "_"+ filePathUri.getLastPathSegment().toString();
			return fileName;
		}
   }
	
	/**
	 * Sends the 101 marker so the order leaves the list, then queues a dialog. OK forgets the
	 * picked video, and retry sends the same URI again as a new upload.
	 */
	private void handleSendingError(final Order order, final Uri path){
		if(Looper.myLooper() == null) Looper.prepare();
		
		final Message msg = sendingHandler.obtainMessage();
		msg.obj = order;
		final Bundle b = new Bundle();
		b.putInt("sum", 101);
		msg.setData(b);
		sendingHandler.sendMessage(msg);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(one);
		
		builder.setMessage(getString(R.string.sendingError)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override public void onClick(final DialogInterface dialog, final int id){
				selectedVideo = null;
				dialog.cancel();
			}
		}).setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
			@Override public void onClick(final DialogInterface dialog, final int id){ 
				sendVideo(path, null);	
			}
		});
		
		final Message msg1 = new Message();
		msg1.obj = builder;
		fbHandler.sendMessage(msg1);
	}
	
	/**
	 * Sets the flag on the UI thread, so later record taps during loading repeat the message.
	 */
	public static void noCameraCase() {
		one.runOnUiThread(new Runnable(){
			@Override public void run(){
				noCameraFound = true;
				showToast(R.string.noCameraMessage);
			}
		});
	}
	
	/**
	 * Long toast reporting that the camera preview could not be initialised, shown on the UI
	 * thread.
	 */
	public static void noPreviewCase() {
		one.runOnUiThread(new Runnable(){
			@Override public void run(){
            	showToast(R.string.cameraInitError, Toast.LENGTH_LONG);
            }
		});	
	}
	
}
