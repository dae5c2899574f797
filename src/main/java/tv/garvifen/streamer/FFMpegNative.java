/*
 * Loads the native library ffmpeg_exec on class load and exposes its main and abort entry points.
 */
package tv.garvifen.streamer;

public class FFMpegNative {

	static {
		System.loadLibrary("ffmpeg_exec");
	}

	public static native int main(String[] argv);

	public static native int abort();
}
