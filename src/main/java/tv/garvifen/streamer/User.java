/*
 * Holds the credentials and display name in static fields shared by the whole app; all three start
 * as empty strings, not null.
 */
package tv.garvifen.streamer;

/**
 * The logged in account: the login typed on the login screen and the display name the server
 * gives on auth.
 */
public class User {

	private static String username = "";
	private static String password = "";
	private static String displayName = "";

	public static void set(String username, String password) {
		User.username = username;
		User.password = password;
	}

	public static String getUsername() {
		return username;
	}

	public static String getPassword() {
		return password;
	}

	public static String getDisplayName() {
		return displayName;
	}

	/**
	 * Set apart from the login pair, so set leaves the display name unchanged.
	 */
	public static void setDisplayName(String displayName) {
		User.displayName = displayName;
	}
}
