/*
 * Static logging helpers under one fixed tag; debug output is gated by DEBUG, which is true, while
 * warnings and errors are logged unconditionally.
 */
package designing.clock.neo13;

import android.util.Log;

public class Utils {
	
	private static final boolean DEBUG = true;
	
	private static final String TAG = "LiveWallpapermax91";
	
	public static void log_debug( String str ) {
		if ( DEBUG ) Log.d( TAG, str );
	}
	
	public static void log_warn( String str ) {
		Log.w( TAG, str );
	}
	
	public static void log_error( String str ) {
		Log.e( TAG, str );
	}
	
	public static void log_error( String str, Throwable throwable ) {
		Log.e( TAG, str, throwable );
	}
}
