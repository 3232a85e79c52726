/*
 * Drives the settings screen under Robolectric and checks what lands in the default shared
 * preferences. Where Host.start has run first, it also checks what the running engine then draws.
 * Rows are found by tapping the activity's list, and the dialog or picker is answered through
 * Robolectric's shadows, which feed results back into onActivityResult.
 */
package designing.clock.neo13;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class SettingsTest {
	Designing13Settings activity;
	SharedPreferences settings;
	String imageKey;

	@Before
	public void setUp() {
		// setupActivity takes the screen through create, start and resume, so its preference list
		// is built before any tap.
		activity = Robolectric.setupActivity( Designing13Settings.class );
		settings = PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() );
		imageKey = activity.getString( R.string.key_image );
	}

	/** Taps the preference with this key in the settings list. */
	void tap( String key ) {
		ListView list = activity.getListView();
		// Every row whose key matches is clicked, not only the first; a key matching no row clicks
		// nothing, and the test then fails where it reads the result.
		for ( int i = 0; i < list.getCount(); i++ ) {
			if ( key.equals( ( (Preference) list.getItemAtPosition( i ) ).getKey() ) ) {
				list.performItemClick( null, i, i );
			}
		}
	}

	@Test
	public void aValueChosenInAListReachesTheRunningWallpaper() {
		// The engine starts first, so the stored choice reaches a running wallpaper and shows in
		// its background.
		Host.start();
		tap( "key_range2" );
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// Index 3, the fourth entry, must store the string "4".
		shadowOf( list ).clickOnItem( 3 );
		// The list posts its own dismissal, which Robolectric leaves pending.
		list.dismiss();
		shadowOf( activity.getMainLooper() ).idle();
		assertEquals( "4", settings.getString( "key_range2", null ) );
		assertEquals( 0xFFBF360C, Host.background() );
	}

	@Test
	public void aPickedImageIsStoredAndDrawn() {
		// Written before start, so the engine comes up with key_range at "1", under which the
		// picked image is expected as background.
		settings.edit().putString( "key_range", "1" ).commit();
		Host.start();
		tap( imageKey );
		Intent pick = shadowOf( activity ).getNextStartedActivityForResult().intent;
		assertEquals( Intent.ACTION_OPEN_DOCUMENT, pick.getAction() );
		assertEquals( "image/*", pick.getType() );

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A one-pixel magenta PNG: at whatever size it is drawn, the corner Host.background reads
		// can only be magenta.
		Bitmap photo = Bitmap.createBitmap( new int[] { Color.MAGENTA }, 1, 1, Bitmap.Config.ARGB_8888 );
		photo.compress( Bitmap.CompressFormat.PNG, 100, png );
		Uri picked = Uri.parse( "content://pictures/photo/1" );
		shadowOf( activity.getApplication().getContentResolver() )
				.registerInputStreamSupplier( picked, () -> new ByteArrayInputStream( png.toByteArray() ) );
		// receiveResult passes this through onActivityResult with the picker's request code.
		shadowOf( activity ).receiveResult( pick, Activity.RESULT_OK, new Intent().setData( picked ) );
		assertEquals( picked.toString(), settings.getString( imageKey, null ) );
		assertEquals( picked, activity.getContentResolver().getPersistedUriPermissions().get( 0 ).getUri() );
		assertEquals( Color.MAGENTA, Host.background() );
	}

	@Test
	public void aCancelledPickerStoresNothing() {
		tap( imageKey );
		Intent pick = shadowOf( activity ).getNextStartedActivityForResult().intent;
		// RESULT_CANCELED with null data must leave key_image absent.
		shadowOf( activity ).receiveResult( pick, Activity.RESULT_CANCELED, null );
		assertFalse( settings.contains( imageKey ) );
	}
}
