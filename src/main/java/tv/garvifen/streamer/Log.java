/*
 * Each call goes to logcat, and to the log file only while the card is mounted; a DEBUGSettings
 * flag turns each path off.
 */
package tv.garvifen.streamer;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug log of the application: logcat and a log file on the SD card, as DEBUGSettings chooses.
 */
public class Log {

	private static final String LOG_FILE = "/GarvifenTV/log.txt";

	public static void d(String tag, String msg) {
		if (DEBUGSettings.ENABLE_LOGGING_LOGCAT) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
		if (DEBUGSettings.ENABLE_LOGGING_FILE && Garvifen.SDState == Garvifen.SDStatus.MOUNTED) {
			try {
				// The file is reopened in append mode on every call, so each line is written at
				// once and earlier lines stay.
				FileWriter writer = new FileWriter(Garvifen.sdPath + LOG_FILE, true);
				writer.write(tag + ": " + msg + "\n");
				writer.close();
			} catch (IOException e) {
			}
		}
	}
}
