/*
 * Runs the wallpaper engine on Host's surface and checks each frame by what Host recorded: which
 * drawables were drawn, with what bounds and angle, and the background colour. Settings go to the
 * default shared preferences, either before Host.start to set the starting state or while running
 * to check a redraw. Broadcasts and looper idling drive the battery needle and the clock, and time
 * checks take their time from nextFrame.
 */
package designing.clock.neo13;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class WallpaperTest {
	/**
	 * Background colours the tests expect from the bundled choices and from the fallback used when
	 * the user's image cannot be read.
	 */
	static final int KABE = 0xFF808080, KABE01 = 0xFF1E3A5F, KABE03 = 0xFF6A1B9A;

	Application app;
	SharedPreferences settings;
	int width, height;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences( app );
		width = app.getResources().getDisplayMetrics().widthPixels;
		height = app.getResources().getDisplayMetrics().heightPixels;
	}

	/** Lets the engine draw its next frame and answers the time it was drawn at, to the second. */
	static Calendar nextFrame() {
		// A frame drawn across a second boundary would pair the Calendar with the wrong second, so
		// the step is retried until the second read before idling equals the one after.
		while ( true ) {
			long before = System.currentTimeMillis();
			idle( 1 );
			Calendar after = Calendar.getInstance();
			if ( before / 1000 == after.getTimeInMillis() / 1000 ) return after;
		}
	}

	static void idle( long millis ) {
		shadowOf( RuntimeEnvironment.getApplication().getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
	}

	static void assertAngle( float expected, Host.Drawn drawn ) {
		// Compares angles modulo 360 with the difference folded into -180 to 180: 359.995 against
		// 0 gives (359.995 % 360 + 540) % 360 - 180 = -0.005, within the 0.01 tolerance.
		assertEquals( 0, ( ( drawn.angle - expected ) % 360 + 540 ) % 360 - 180, 0.01 );
	}

	@Test
	public void startsAsLiveWallpaperWithEverySetting() throws Exception {
		Intent bind = new Intent( WallpaperService.SERVICE_INTERFACE ).setPackage( app.getPackageName() );
		List<ResolveInfo> services = app.getPackageManager().queryIntentServices( bind, PackageManager.GET_META_DATA );
		// Exactly one wallpaper service may resolve in the package, and it must require the bind
		// permission and name the settings activity.
		assertEquals( 1, services.size() );
		assertEquals( Designing13.class.getName(), services.get( 0 ).serviceInfo.name );
		assertEquals( "android.permission.BIND_WALLPAPER", services.get( 0 ).serviceInfo.permission );
		assertEquals( Designing13Settings.class.getName(), new WallpaperInfo( app, services.get( 0 ) ).getSettingsActivity() );

		settings.edit().putString( "key_range", "3" ).putString( "key_range3", "#00FF00" )
				.putBoolean( "key_range7", false ).putBoolean( "key_range8", true ).commit();
		Host.start();
		assertEquals( Color.GREEN, Host.background() );
		// With these values haikei is drawn once, byou not at all, and mojiban spans the screen
		// width.
		assertEquals( 1, Host.drawn( R.drawable.haikei ).size() );
		assertTrue( Host.drawn( R.drawable.byou ).isEmpty() );
		assertEquals( width, Host.drawn( R.drawable.mojiban ).get( 0 ).bounds.width() );
		boolean battery = false;
		for ( ShadowApplication.Wrapper receiver : shadowOf( app ).getRegisteredReceivers() ) {
			battery |= receiver.intentFilter.hasAction( Intent.ACTION_BATTERY_CHANGED );
		}
		assertTrue( battery );
	}

	@Test
	public void drawsTheClockAtTheTimeWhileShown() {
		WallpaperService.Engine engine = Host.start();
		Calendar time = nextFrame();
		assertEquals( 1, Host.drawn( R.drawable.mojiban ).size() );
		// Degrees clockwise: at 3:30 tan is at (3 * 60 + 30) / 2 = 105 and tyou at 30 * 6 = 180;
		// byou takes the second times 6.
		assertAngle( ( time.get( Calendar.HOUR ) * 60 + time.get( Calendar.MINUTE ) ) / 2f, Host.drawn( R.drawable.tan ).get( 0 ) );
		assertAngle( time.get( Calendar.MINUTE ) * 6, Host.drawn( R.drawable.tyou ).get( 0 ) );
		assertAngle( time.get( Calendar.SECOND ) * 6, Host.drawn( R.drawable.byou ).get( 0 ) );
		assertEquals( 1, Host.drawn( R.drawable.maru ).size() );
		int frames = Host.frames;
		// Idling a few milliseconds must already bring a new frame, so redraws are scheduled while
		// visible.
		idle( 5 );
		assertTrue( Host.frames > frames );

		engine.onVisibilityChanged( false );
		frames = Host.frames;
		idle( 5 );
		assertEquals( frames, Host.frames );
		// While hidden nothing is drawn on its own, but an offset change draws exactly one frame.
		engine.onOffsetsChanged( 0.5f, 0, 0.25f, 0, -width, 0 );
		assertEquals( frames + 1, Host.frames );

		engine.onVisibilityChanged( true );
		// Clearing the frame first makes lockCanvas answer null; once the surface is destroyed, no
		// task may be left on the main looper, though the engine was made visible again.
		Host.destroy();
		engine.onSurfaceDestroyed( Host.holder );
		idle( 5 );
		assertEquals( Duration.ZERO, shadowOf( app.getMainLooper() ).getNextScheduledTaskTime() );
	}

	@Test
	public void drawsTheChosenBundledWallpaper() {
		Host.start();
		assertEquals( KABE01, Host.background() );
		settings.edit().putString( "key_range2", "3" ).commit();
		// Checked without idling, so a commit is drawn at once; "7" then leaves KABE03 in place.
		assertEquals( KABE03, Host.background() );
		settings.edit().putString( "key_range2", "7" ).commit();
		assertEquals( KABE03, Host.background() );
	}

	@Test
	public void drawsTheUsersImageToTheScreenOrKabeWhenItCantBeRead() throws Exception {
		String key = app.getString( R.string.key_image );
		// A file URI that does not exist must fall back to KABE.
		settings.edit().putString( "key_range", "1" ).putString( key, Uri.fromFile( new File( "missing.png" ) ).toString() ).commit();
		Host.start();
		assertEquals( KABE, Host.background() );

		File file = new File( app.getFilesDir(), "photo.png" );
		// Red left of blue: stretched over the screen, the bottom-left reads red and the top row
		// at width - 2 reads blue.
		Bitmap photo = Bitmap.createBitmap( new int[] { Color.RED, Color.BLUE }, 2, 1, Bitmap.Config.ARGB_8888 );
		try ( FileOutputStream out = new FileOutputStream( file ) ) {
			photo.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		settings.edit().putString( key, Uri.fromFile( file ).toString() ).commit();
		assertEquals( Color.RED, Host.background() );
		assertEquals( Color.BLUE, Host.frame.getPixel( width - 2, 1 ) );
	}

	@Test
	public void scalesAndShiftsTheClockOverItsBacking() {
		settings.edit().putString( "key_range4", "2" ).putString( "key_range5", "3" ).putString( "key_range6", "1" )
				.putBoolean( "key_range8", true ).commit();
		Host.start();
		Rect dial = Host.drawn( R.drawable.mojiban ).get( 0 ).bounds;
		// Integer steps as written: width 330 gives 330 / 20 * 3 = 48, not 330 * 3 / 20 = 49; the
		// box is width / 2 square, height / 20 down.
		assertEquals( new Rect( width / 20 * 3, height / 20, width / 2 + width / 20 * 3, width / 2 + height / 20 ), dial );
		// haikei must be the first bitmap drawn and share mojiban's bounds.
		assertEquals( Host.drawn.get( 0 ), Host.drawn( R.drawable.haikei ).get( 0 ) );
		assertEquals( dial, Host.drawn.get( 0 ).bounds );
	}

	@Test
	public void batteryNeedleFollowsEachBroadcast() {
		Host.start();
		app.sendBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED ).putExtra( "level", 0 ).putExtra( "scale", 100 ) );
		shadowOf( app.getMainLooper() ).idle();
		// Only the ratio counts: level 0 of 100 gives 300 degrees, and 25 of 50, a half, gives
		// 150.
		assertAngle( 300, Host.drawn( R.drawable.harisyou ).get( 0 ) );
		app.sendBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED ).putExtra( "level", 25 ).putExtra( "scale", 50 ) );
		shadowOf( app.getMainLooper() ).idle();
		assertAngle( 150, Host.drawn( R.drawable.harisyou ).get( 0 ) );
	}

	@Test
	public void monthAndDayNeedlesOnTheirDials() {
		Host.start();
		Calendar time = nextFrame();
		List<Host.Drawn> needles = Host.drawn( R.drawable.harisyou );
		// Calendar.MONTH starts at 0, so January gives 30 * 1 = 30; the day needle turns 11
		// degrees a day, 165 on the 15th.
		assertAngle( 30 * ( time.get( Calendar.MONTH ) + 1 ), needles.get( 1 ) );
		assertEquals( Host.drawn( R.drawable.tukimoji ).get( 0 ).bounds.centerX(), needles.get( 1 ).bounds.centerX() );
		assertAngle( 11 * time.get( Calendar.DATE ), needles.get( 2 ) );
		assertEquals( Host.drawn( R.drawable.nitimoji ).get( 0 ).bounds.centerY(), needles.get( 2 ).bounds.centerY() );
	}

	@Test
	public void aSettingChangedWhileRunningRedrawsUntilTheEngineIsDestroyed() {
		WallpaperService.Engine engine = Host.start();
		int frames = Host.frames;
		settings.edit().putBoolean( "key_range7", false ).commit();
		// One commit gives exactly one synchronous frame, now without byou.
		assertEquals( frames + 1, Host.frames );
		assertTrue( Host.drawn( R.drawable.byou ).isEmpty() );

		engine.onVisibilityChanged( false );
		engine.onDestroy();
		frames = Host.frames;
		settings.edit().putBoolean( "key_range7", true ).commit();
		app.sendBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED ).putExtra( "level", 50 ).putExtra( "scale", 100 ) );
		shadowOf( app.getMainLooper() ).idle();
		// After hiding and onDestroy, neither a setting change nor a battery broadcast may draw.
		assertEquals( frames, Host.frames );
	}

	@Test
	public void logsGoOutUnderOneTag() {
		ShadowLog.clear();
		Utils.log_debug( "debug" );
		Utils.log_warn( "warn" );
		Utils.log_error( "error" );
		Utils.log_error( "thrown", new IllegalStateException() );
		// All four calls must log under this one tag; the third's level is not checked.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( "LiveWallpapermax91" );
		assertEquals( 4, logs.size() );
		assertEquals( Log.DEBUG, logs.get( 0 ).type );
		assertEquals( Log.WARN, logs.get( 1 ).type );
		assertEquals( Log.ERROR, logs.get( 3 ).type );
		assertTrue( logs.get( 3 ).throwable instanceof IllegalStateException );
	}
}
