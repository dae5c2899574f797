/*
 * Compile-time debug constants: a host and port, a VIASPEEDLINK toggle, and file and logcat
 * logging switches.
 */
package tv.garvifen.streamer;

public class DEBUGSettings {
	
	public static final boolean VIASPEEDLINK = false;
	
	public static final String HOST = "192.168.1.11";
	
	public static final int PORT = 48633;
	
	public static final boolean ENABLE_LOGGING_FILE = false;
	
	public static final boolean ENABLE_LOGGING_LOGCAT = true;

}
