/*
 * Holds one list entry of a video: its server id, name, description, thumbnail location and local
 * video path, plus upload and encoding state. The name and description getters swap in status text
 * from string resources while a video is uploading, encoding or has failed encoding, unless force
 * is passed. setImage downloads the thumbnail from orderPath into a local cache file, and
 * OrderAdapter then draws it from getImagePath. Equality, hashing and ordering all use orderVid
 * only.
 */
package tv.garvifen.streamer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Order implements Comparable<Order> {
	private boolean uploaded = false;
	private boolean encoded = false;
	/**
	 * Selects an error text in getOrderDescription: 1, 2 and 3 each map to their own message, and
	 * any other value shows the stored description.
	 */
	private int encodingError = 0;
	/**
	 * Upload progress, set from outside and shown only while uploaded is true.
	 */
	private int percent;
	private boolean imageDownloaded  = false;
	private boolean newRecord = false;
	
	public boolean getUploaded(){
		return uploaded;
	}
	
	public void setEncoded(boolean enc){
		encoded = enc;
	}
	public void setEncodingError(int err){
		encodingError = err;
	}
	public void setUploaded(boolean uploaded){
		this.uploaded = uploaded;
	}
	private Integer orderVid = 0;
	private String orderName = "";
	private String orderDescription = "";
	private String orderPath;
	private String videoPath = "";


	public boolean imageFileExists(){
		boolean exists = false;
		if(orderPath!=null){
			File image = new File(orderPath);
			if(image != null){
				if(image.exists()){
					exists = true;
				}
			}
		}
		return exists;
	}
	Order(){
		this(false);
	}
	
	/**
	 * A new record starts with uploaded set, so its name and description show sending status until
	 * setUploaded(false).
	 */
	Order(boolean isNew){
		newRecord = isNew;
		if(isNew){
			uploaded = true;
		}
	}

	public String getVideoPath(){
		return videoPath;
	}
	
	public void setVideoPath(String vp){
		videoPath = vp;
	}

	public boolean getImageDownloaded(){
		return imageDownloaded;
	}

	/**
	 * Gives null until setImage has stored the thumbnail locally, even when a path has been set.
	 */
	public String getOrderPath(){
		if(imageDownloaded){
			return orderPath;
		} else {
			return null;
		}

	}
	public void setOrderPath(String path){
		orderPath = path;
	}
	
	/**
	 * The local cache file is named after orderVid, for example 42 gives images/42.jpg under
	 * Garvifen.sdPath.
	 */
	public String getImagePath(){
	    return Garvifen.sdPath+"/GarvifenTV/images/"+orderVid+".jpg";
	}

	/**
	 * Runs only for a nonzero vid that is not yet marked downloaded, and does the HTTP fetch on
	 * the calling thread. An existing cache file is adopted without a download. Otherwise the
	 * image is decoded, written to a temporary file with a trailing underscore and renamed into
	 * place, so a half-written file never sits under the final name.
	 */
	public void setImage(){
		Log.d("Garvifen", "> Order.setImage");
		if(orderVid!=0 && !imageDownloaded){
			String filePath = getImagePath();
			File f2 = new File(filePath);
			if(f2.exists()){
				imageDownloaded = true;
				Log.d("Garvifen", "- Order.setImage");
				return;
			}
			File f = new File(Garvifen.sdPath+"/GarvifenTV/images/");
			f.mkdirs();
			if(f.exists()&&f.canWrite()){
				File img = new File(filePath+"_");
				if(img.exists()){
					img.delete();
				}
				HttpURLConnection conn = null;
				try {
					URL myImageURL = new URL(orderPath);
					conn = (HttpURLConnection)myImageURL.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					BitmapFactory.Options opts = new BitmapFactory.Options();
					Bitmap orderIcon = BitmapFactory.decodeStream(is, null, opts);
					is.close();
					conn.disconnect();
					if(orderIcon != null){
						FileOutputStream fos = new FileOutputStream(img); 
						// Stored as JPEG at quality 10 out of 100.
						orderIcon.compress(Bitmap.CompressFormat.JPEG, 10, fos); 
						fos.close();
					}

					// without a decoded image there is no file to rename, and the next pass tries again
					imageDownloaded = img.renameTo(new File(filePath));
					// Asks the list to refresh after each download attempt that throws nothing,
					// whether or not the rename worked.
					Garvifen.triggerRefreshList();

				} catch (Exception e) {
					if(conn != null){
						conn.disconnect();
					}
					// On any failure the temporary file is removed and the flag stays false, so a
					// later call tries again.
					imageDownloaded  = false;
					if(img.exists()){
						img.delete();
					}
				}
				Log.d("Garvifen", "< Order.setImage");	
			}
		}
	}
	public Integer getOrderVid() {
		return orderVid;
	}
	public void setOrderVid(Integer orderVid) {
		this.orderVid = orderVid;
	}
	public String getOrderName() {
		return getOrderName(false);
	}
	/**
	 * With force false the status texts win; uploaded is checked before encoded.
	 */
	public String getOrderName(boolean force) {
		if(!force){
			if(uploaded){
				return Garvifen.getFromResource(R.string.sendingVideo);
			} else if (encoded){
				return Garvifen.getFromResource(R.string.pleaseWait);
			}
		}
		return orderName;
	}
	public void setOrderName(String orderName) {

		this.orderName = orderName;


	}
	public void setPercent(int percent){
		this.percent = percent;
	}

	public String getOrderDescription() {
		return getOrderDescription(false);
	}
	public String getOrderDescription(boolean force) {
		if(!force){
			if(uploaded){
				// The progress value is placed into a format string from the resources.
				return String.format(Garvifen.getFromResource(R.string.sendingPercent),percent);
			} else if (encoded){
				return Garvifen.getFromResource(R.string.encodingVideo);
			} else {
				if(encodingError==1){
					return Garvifen.getFromResource(R.string.encodingError);
				} else if(encodingError==2){
					return Garvifen.getFromResource(R.string.encodingStopedByRecording);
				} else if(encodingError==3){
					return Garvifen.getFromResource(R.string.encodingStopedByUser);
				}
			}
		}
		return orderDescription;
	}
	public void setOrderDescription(String orderDescription) {
		this.orderDescription = orderDescription;
	}

	@Override
	public int compareTo(Order another) {
		// Compares in reverse, so lists sort by descending vid, newest first.
		return another.getOrderVid().compareTo(orderVid);
	}
	
	@Override
	public int hashCode() {
		return orderVid;
	}
	
	@Override
	public boolean equals(Object another) {
		// Two orders are equal when their vids match, in line with hashCode.
		return ((another instanceof Order) && (((Order)another).orderVid.intValue() == orderVid.intValue()));
	}

	public boolean isEncoded() {
		return encoded;
	}

	public boolean isNew() {
		return newRecord;
	}
	
	public void setNew(boolean isNew){
		newRecord = isNew;
	}
}
