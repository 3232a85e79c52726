package designing.clock.neo13;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened from the live-wallpaper picker. Its values go to the
 * default shared preferences, where the running engine listens for them.
 */
public class Designing13Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.settings );
		findPreference( getString( R.string.key_image ) ).setOnPreferenceClickListener( this );
	}

	/**
	 * Opens the system's image picker.
	 */
	@Override
	public boolean onPreferenceClick( Preference preference ) {
		Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
		intent.addCategory( Intent.CATEGORY_OPENABLE );
		intent.setType( "image/*" );
		startActivityForResult( intent, PICK_IMAGE );
		return true;
	}

	/**
	 * Keeps the read grant, so the wallpaper can open the image later, and stores the picked URI
	 * under key_image. A cancelled picker stores nothing.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		if ( requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null ) {
			Uri imageUri = data.getData();
			getContentResolver().takePersistableUriPermission( imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
			getPreferenceManager().getSharedPreferences().edit()
					.putString( getString( R.string.key_image ), imageUri.toString() ).apply();
		}
	}
}
