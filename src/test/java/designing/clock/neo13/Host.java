package designing.clock.neo13;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part that Robolectric leaves out: the surface that the system hands a
 * wallpaper engine. There is no canvas until {@link #start} gives it, as on a device; after it each frame
 * is drawn into {@link #frame}, and every bitmap drawn is recorded with its bounds and rotation.
 */
@Implements( WallpaperService.Engine.class )
public class Host {
	static Bitmap frame;
	static int frames;
	static final List<Drawn> drawn = new ArrayList<>();

	static final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance( Host.class.getClassLoader(),
			new Class<?>[] { SurfaceHolder.class },
			( proxy, method, args ) -> method.getName().equals( "lockCanvas" ) && frame != null ? new FrameCanvas() : null );

	@Implementation
	protected SurfaceHolder getSurfaceHolder() {
		return holder;
	}

	/**
	 * Binds the wallpaper as the system does, gives the engine that it creates a surface of the
	 * screen's size and shows it.
	 */
	static WallpaperService.Engine start() {
		destroy();
		Designing13 service = Robolectric.setupService( Designing13.class );
		WallpaperService.Engine engine = service.onCreateEngine();
		DisplayMetrics screen = service.getResources().getDisplayMetrics();
		frame = Bitmap.createBitmap( screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888 );
		engine.onSurfaceCreated( holder );
		engine.onSurfaceChanged( holder, PixelFormat.RGBA_8888, screen.widthPixels, screen.heightPixels );
		engine.onVisibilityChanged( true );
		return engine;
	}

	/** What the last frame drew of one of the app's drawables, in drawing order. */
	static List<Drawn> drawn( int drawable ) {
		Bitmap bitmap = ( (BitmapDrawable) RuntimeEnvironment.getApplication().getDrawable( drawable ) ).getBitmap();
		List<Drawn> found = new ArrayList<>();
		for ( Drawn d : drawn ) {
			if ( d.bitmap == bitmap ) found.add( d );
		}
		return found;
	}

	/** The colour of the last frame's background, at its bottom-left corner. */
	static int background() {
		return frame.getPixel( 1, frame.getHeight() - 2 );
	}

	static void destroy() {
		frame = null;
	}

	/** One bitmap drawn: which, where, and turned by how many degrees clockwise (0 to 360). */
	static class Drawn {
		final Bitmap bitmap;
		final Rect bounds;
		final float angle;

		Drawn( Bitmap bitmap, Rect bounds, float angle ) {
			this.bitmap = bitmap;
			this.bounds = bounds;
			this.angle = angle;
		}
	}

	static class FrameCanvas extends Canvas {
		FrameCanvas() {
			super( frame );
			frames++;
			drawn.clear();
		}

		@Override
		public void drawBitmap( Bitmap bitmap, Rect src, Rect dst, Paint paint ) {
			float[] m = new float[9];
			getMatrix().getValues( m );
			double angle = Math.toDegrees( Math.atan2( m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X] ) );
			drawn.add( new Drawn( bitmap, new Rect( dst ), (float) ( angle + 360 ) % 360 ) );
			super.drawBitmap( bitmap, src, dst, paint );
		}
	}
}
