package tv.garvifen.streamer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

/**
 * Handles a video shared from another app. The results go into the static uri and file fields, and
 * upload and start are static flags that Garvifen reads.
 */
public class GarvifenUpload extends Activity {

	public static Context appCtx;
	public static boolean upload = false;
	public static boolean start = false;

	public static File file = null;
	public static Uri uri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		upload = true;
		appCtx = this;

		final Bundle extra = getIntent().getExtras();

		Uri streamUri = (Uri) extra.getParcelable(Intent.EXTRA_STREAM); 

		// A content URI is turned into a file path through its "_data" column, and any other
		// scheme is used as a plain path.
		if (streamUri.getScheme().equals("content")) {
			
			ContentResolver contRes = getContentResolver();
			Cursor cur = contRes.query(streamUri, null, null, null, null);
			cur.moveToFirst();
		
			String path = cur.getString(cur.getColumnIndexOrThrow("_data"));
			cur.close();
			uri = Uri.parse(path);
			file = new File(path);
		}
		else {
			
			uri = streamUri;
			file = new File(uri.getPath());
		}

		// Files inside this app's data directory are refused. The check uses canonical paths, so
		// ".." segments that resolve into the directory are still caught.
		if (isAppPrivate(file)) {

			Log.d("GarvifenUpload", "Shared file not accepted");
			upload = false;
			uri = null;
			file = null;
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		// Only a main session holding a sid counts as logged in. Otherwise start is set and Garvifen
		// opens in a new task, with uri and file still stored.
		if (Garvifen.getGarvifen() != null && Garvifen.getGarvifen().mainSession != null
				&& Garvifen.getGarvifen().mainSession.getSid() != null) {

			Log.d("GarvifenUpload", "Garvifen logged");
			finish();
			Intent i = new Intent(appCtx, Garvifen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			startActivity(i);
			Garvifen.sendVideo(uri, file);
			
		} else {

			Log.d("GarvifenUpload", "Garvifen not logged");
			finish();
			start = true;
			Intent i = new Intent(appCtx, Garvifen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(i);

		}
		super.onCreate(savedInstanceState);
	}

	private boolean isAppPrivate(File f) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = f.getCanonicalPath();
			// The separator keeps a sibling like "/data/x/app2" from matching the directory
			// "/data/x/app".
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as private and refused.
			return true;
		}
	}

}
