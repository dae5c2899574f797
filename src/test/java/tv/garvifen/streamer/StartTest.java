/*
 * Checks two things: launching shows the login form and leaves the app at LOGIN, and every
 * resource number built into com.facebook.android.R equals, name for name, the one in the
 * committed com.garvifen.android.stream.app.R.
 */
package tv.garvifen.streamer;

import android.widget.Button;
import android.widget.EditText;

import com.facebook.android.R;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends HostCase {

	@Test
	public void launcherShowsTheLoginScreen() {
		launch();
		assertTrue(app.findViewById(R.id.username) instanceof EditText);
		assertTrue(app.findViewById(R.id.password) instanceof EditText);
		assertTrue(app.findViewById(R.id.login) instanceof Button);
		assertTrue(app.findViewById(R.id.newAcc) instanceof Button);
		assertEquals(Garvifen.Locations.LOGIN, app.location);
	}

	@Test
	public void resourcesKeepTheCommittedNumbers() throws Exception {
		int count = 0;
		// Pairs each nested class of the committed R with the built one of the same simple name; a
		// missing one makes Class.forName throw.
		for (Class<?> committed : com.garvifen.android.stream.app.R.class.getDeclaredClasses()) {
			final Class<?> built = Class.forName("com.facebook.android.R$" + committed.getSimpleName());
			assertEquals(committed.getSimpleName(), committed.getDeclaredFields().length, built.getDeclaredFields().length);
			for (Field field : committed.getDeclaredFields()) {
				assertEquals(field.getName(), field.getInt(null), built.getField(field.getName()).getInt(null));
				count++;
			}
		}
		// Total fields compared over all nested classes, so adding or removing any resource fails
		// here.
		assertEquals(180, count);
	}
}
