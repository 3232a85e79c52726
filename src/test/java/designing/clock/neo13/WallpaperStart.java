package designing.clock.neo13;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the wallpaper with Robolectric as the Android device: binds the service as the system
 * does, gives its engine a surface, shows it for a second and saves the last frame as
 * target/wallpaper.png.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class WallpaperStart {
	@Test
	public void start() throws Exception {
		Host.start();
		shadowOf( RuntimeEnvironment.getApplication().getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
		try ( FileOutputStream out = new FileOutputStream( "target/wallpaper.png" ) ) {
			Host.frame.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( Host.frames + " frames drawn, the last saved as target/wallpaper.png" );
	}
}
