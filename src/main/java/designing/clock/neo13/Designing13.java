/*
 * Runs an analog clock live wallpaper: a chosen background, a dial with hour, minute and optional
 * second hands, and three subdials whose needles show battery level, month and day of month. The
 * service makes one engine per wallpaper instance. The engine reads its settings from the default
 * SharedPreferences, loads bitmaps, and redraws through a Handler loop while visible. drawFrame is
 * the one render path; it is called by the Runnable, the battery receiver, preference changes and
 * offset changes. All of these share the engine's fields, and all geometry comes from the display
 * size measured once in the constructor.
 */
package designing.clock.neo13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * mHandler is created with the service and shared by every engine it makes; each engine posts its
 * redraw Runnable to it.
 */
public class Designing13 extends WallpaperService {
	private final Handler mHandler = new Handler();

	/**
	 * Each instance is also a preference listener, so settings changed while it runs are applied
	 * and redrawn at once.
	 */
	class LiveWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener{
		private final static String TAG = "WallpaperEngine";
		/**
		 * One twentieth of the display width and height, used as the unit step for clockShiftX and
		 * clockShiftY.
		 */
		private int drow_32w;
		private int drow_48h;
		private int backgroundType;
		private int bundledWallpaper;
		private String backgroundColor;
		private int clockScale;
		private int clockShiftX;
		private int clockShiftY;
		private boolean showSecondHand;
		private boolean showDialBacking;
		/**
		 * Display size in pixels, measured once in the constructor and used for background scaling
		 * and every clock bound.
		 */
		private int dp_w;
		private int dp_h;
		/**
		 * A tenth, a fifth and six tenths of the width. With dp_w 720 they are 72, 144 and 432.
		 */
		private int drow_64;
		private int drow_128;
		private int drow_384;
		private float mXOffset;
		private float mXOffsetStep;
		/**
		 * Battery percentage from the receiver; it sets the battery needle angle in drawFrame.
		 */
		private int battery;
		/**
		 * Decoded from the image URI preference; drawFrame replaces it with a copy scaled to the
		 * display.
		 */
		private Bitmap userImage;
		private Bitmap fallbackImage = BitmapFactory.decodeResource(getResources(), R.drawable.kabe );
		private Bitmap bundledImage;
		/**
		 * Drawables are loaded once per engine and get new bounds on every frame before drawing;
		 * mhari is reused for all three needles.
		 */
		private Drawable mmoji = getResources().getDrawable( R.drawable.mojiban );
		private Drawable mHourHand =  getResources().getDrawable( R.drawable.tan );
		private Drawable mMinuteHand = getResources().getDrawable( R.drawable.tyou );
		private Drawable mSecondHand = getResources().getDrawable( R.drawable.byou );
		private Drawable mmaru = getResources().getDrawable( R.drawable.maru );
		private Drawable mden = getResources().getDrawable( R.drawable.denmoji );
		private Drawable mtuki = getResources().getDrawable( R.drawable.tukimoji );
		private Drawable mniti = getResources().getDrawable( R.drawable.nitimoji );
		private Drawable mhari = getResources().getDrawable( R.drawable.harisyou );
		private Drawable haikei = getResources().getDrawable( R.drawable.haikei );

		/**
		 * Milliseconds passed to postDelayed; at 1, while visible, the next frame is scheduled
		 * about a millisecond after each draw.
		 */
		private int delayTime;
		/**
		 * Gates the rescheduling in drawFrame, so drawing stops looping once this is false.
		 */
		private boolean visible;
		/**
		 * Time snapshot read by drawFrame for all hands and needles; only the Runnable and the
		 * constructor refresh it, so draws started elsewhere reuse the last snapshot.
		 */
		private Calendar currentTime;

		/**
		 * Takes a fresh time and draws; drawFrame posts this Runnable again, which forms the
		 * redraw loop.
		 */
		private final Runnable runLiveWallPaper = new Runnable() {
			public void run() {
				currentTime = Calendar.getInstance();
				drawFrame();
			}
		};

		/**
		 * level and scale live in the receiver object, so an intent of another action reuses their
		 * previous values. Integer division truncates: level 7 of scale 8 gives 87.
		 */
		private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
			int level,scale;

			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
					level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				}
				battery = ( (level*100) / scale ) ;
				drawFrame();
			}
		};

		/**
		 * Returns the stored image URI string, or null when the key has no value.
		 */
		private String getImageUriString() {  
			SharedPreferences sharedPreferences = PreferenceManager  
					.getDefaultSharedPreferences( getApplicationContext() );  
			return sharedPreferences.getString( getApplicationContext().getString( R.string.key_image ), null );  
		}  

		/**
		 * Opens the URI through the content resolver and decodes it; try-with-resources closes the
		 * stream. An unopenable URI throws IOException, and BitmapFactory returns null for
		 * undecodable data.
		 */
		private Bitmap createBitmap( Uri imageUri )
				throws IOException {  
			try (InputStream is = getApplicationContext().getContentResolver().openInputStream( imageUri )) {
				return BitmapFactory.decodeStream( is );  
			}
		}  

		/**
		 * Measures the display, derives the size units, registers the battery receiver and
		 * preference listener, then replays every setting.
		 */
		public LiveWallpaperEngine(Resources r) {
			super();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);	
			Display dp = wm.getDefaultDisplay();
			// Display.getSize exists only from HONEYCOMB_MR2, so older versions use getWidth and
			// getHeight.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
				dp_w = dp.getWidth();
				dp_h =  dp.getHeight();
			}else{
				Point size = new Point();
				dp.getSize(size);
				dp_w = size.x;
				dp_h =  size.y;
			}
			// With a 720 by 1280 display: drow_64 72, drow_128 144, drow_384 432, drow_32w 36,
			// drow_48h 64.
			drow_64 = dp_w / 10;
			drow_128 =  dp_w / 5;
			drow_384 = dp_w / 10 * 6;
			drow_32w = dp_w / 20;
			drow_48h = dp_h / 20;
			delayTime = 1;
			currentTime = Calendar.getInstance();

			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
			// soon after registering.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(mBroadcastReceiver, intentFilter);

			final SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());  
			setting.registerOnSharedPreferenceChangeListener( this );

			// Loads every setting at start. Each call also reloads the background and redraws, and
			// bundledWallpaper is read only after backgroundType, so the bundled wallpaper is decoded
			// in a later call.
			onSharedPreferenceChanged(setting, "key_range" );
			onSharedPreferenceChanged(setting, "key_range2" );
			onSharedPreferenceChanged(setting, "key_range3" );
			onSharedPreferenceChanged(setting, "key_range4" );
			onSharedPreferenceChanged(setting, "key_range5" );
			onSharedPreferenceChanged(setting, "key_range6" );
			onSharedPreferenceChanged(setting, "key_range7" );
			onSharedPreferenceChanged(setting, "key_range8" );
		}

		/**
		 * Each key updates one field; list values are stored as strings and parsed with
		 * Integer.parseInt, so a non-numeric value throws NumberFormatException. Whatever the key,
		 * the background is reloaded and a frame drawn.
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key ) {

			// Defaults when unset: backgroundType 2, bundledWallpaper 1, clockScale 4, clockShiftX
			// 0, clockShiftY 2, second hand shown, backing hidden.
			if (key.equals( "key_range" ) ) {  
				backgroundType = Integer.parseInt( sharedPreferences.getString( key, "2" ) );  
			}  
			if (key.equals( "key_range2" ) ) {  
				bundledWallpaper = Integer.parseInt( sharedPreferences.getString( key, "1" ) );  
			}  
			if (key.equals( "key_range3" ) ) {  
				// Colour string for Color.parseColor, used when backgroundType is 3.
				backgroundColor = sharedPreferences.getString( key,"#000000");
			}  
			if (key.equals( "key_range4" ) ) {  
				// clockScale scales the whole clock. clockShiftX and clockShiftY shift it in steps of
				// drow_32w and drow_48h.
				clockScale = Integer.parseInt( sharedPreferences.getString( key, "4" ) );  
			}  
			if (key.equals( "key_range5" ) ) {  
				clockShiftX = Integer.parseInt( sharedPreferences.getString( key, "0" ) );  
			}  
			if (key.equals( "key_range6" ) ) {  
				clockShiftY = Integer.parseInt( sharedPreferences.getString( key, "2" ) );
			}
			if (key.equals( "key_range7" ) ) {  
				showSecondHand = sharedPreferences.getBoolean( key, true);
			}
			if (key.equals( "key_range8" ) ) {  
				showDialBacking = sharedPreferences.getBoolean( key, false);
			}

			// 1 is a user image, 2 the bundled wallpaper numbered bundledWallpaper, 3 a solid colour.
			// On failure the stack trace is printed and userImage keeps its previous value.
			if (backgroundType == 1) {  //壁紙種類
				try {  
					String uriString = getImageUriString();  
					Uri imageUri = Uri.parse( uriString );  
					userImage = createBitmap( imageUri );  
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {  
				if (backgroundType == 2) {  
					// A bundledWallpaper outside 1 to 5 leaves bundledImage unchanged.
					switch (bundledWallpaper) {  
					case 1:
						bundledImage = BitmapFactory.decodeResource(getResources(), R.drawable.kabe01 );
						break;
					case 2:
						bundledImage = BitmapFactory.decodeResource(getResources(), R.drawable.kabe02 );
						break;
					case 3:
						bundledImage = BitmapFactory.decodeResource(getResources(), R.drawable.kabe03 );
						break;
					case 4:
						bundledImage = BitmapFactory.decodeResource(getResources(), R.drawable.kabe04 );
						break;
					case 5:
						bundledImage =  BitmapFactory.decodeResource(getResources(), R.drawable.kabe05 );
						break;
					}
				}  
			}
			// Redraws even when not visible; drawFrame handles a null canvas and does not
			// reschedule then.
			drawFrame();
		}  

		@Override
		public void onSurfaceCreated( SurfaceHolder surfaceHolder ) {
			super.onSurfaceCreated( surfaceHolder );
		}

		@Override
		public void onSurfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
			super.onSurfaceChanged( holder, format, width, height );
		}

		/**
		 * Clearing visible stops drawFrame from posting further frames.
		 */
		@Override
		public void onSurfaceDestroyed( SurfaceHolder holder ) {
			super.onSurfaceDestroyed( holder );
			visible = false;
		}

		/**
		 * Drops the receiver and listener registered in the constructor; without this the service
		 * keeps calling into a dead engine.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			unregisterReceiver( mBroadcastReceiver );
			PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).unregisterOnSharedPreferenceChangeListener( this );
		}

		/**
		 * Stores the offsets and redraws; the offsets are logged on every call.
		 */
		@Override
		public void onOffsetsChanged( float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset ) {
			Log.i(TAG + "onOffsetsChanged", "xOffset: " + xOffset + " yOffset: " + yOffset + " xOffsetStep: " + xOffsetStep
					+ " yOffsetStep: " + yOffsetStep + "xPixelOffset: " + xPixelOffset + " yPixelOffset: " + yPixelOffset);

			mXOffset = xOffset;
			mXOffsetStep = xOffsetStep;
			drawFrame();
			super.onOffsetsChanged( xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset );
		}

		/**
		 * visible is set before the Runnable runs so its drawFrame call reposts it and starts the
		 * loop; hiding removes the pending callback instead.
		 */
		@Override
		public void onVisibilityChanged( boolean visible ) {
			mChanged = true;
			this.visible = visible;
			if (visible) {
				runLiveWallPaper.run();
			} else {
				mHandler.removeCallbacks( runLiveWallPaper );
			}
		}

		private boolean mChanged;

		/**
		 * Draws in layers: background, optional backing, dial face, each subdial face then its
		 * needle, hour, minute and optional second hands, and mmaru on top.
		 */
		public void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			// At clockScale 1 the dial is dp_w/4 wide and centred at x01, y01. The three subdials sit
			// right, left and below, drow_64/4 + drow_32w/4 from the centre. With dp_w 720 that is
			// 90, 117, 63 and 117.
			final int x01 = dp_w/4 / 2;
			final int y01 = dp_w/4 / 2;
			final int x02 = dp_w/4 /2 + drow_64/4 +drow_32w/4;
			final int y02 =  dp_w/4 / 2;
			final int x03 = dp_w/4 /2 - ( drow_64/4 +drow_32w/4 );
			final int y03 = dp_w/4 / 2;
			final int x04 = dp_w/4 /2;
			final int y04 = dp_w/4 / 2 + ( drow_64/4 +drow_32w/4 );

			try {
				// lockCanvas returns null when the surface is not ready, which is why each drawing
				// step checks c.
				c = holder.lockCanvas();
				if (mChanged) {
					mChanged = true;
				}
				// Removing before posting keeps at most one pending Runnable; scheduling comes
				// before drawing.
				mHandler.removeCallbacks( runLiveWallPaper );
				if (visible) {
					mHandler.postDelayed( runLiveWallPaper, delayTime );
				}
				// If the user image is missing or fails to scale, fallbackImage is drawn instead.
				if (backgroundType == 1) {  //壁紙種類
					try {  
						if (c != null) {
							// The scaled copy is stored back; createScaledBitmap returns the
							// source itself when it already has the target size, so later frames
							// do not keep copying.
							userImage = Bitmap.createScaledBitmap(userImage, dp_w, dp_h, true);
							c.drawBitmap(userImage, 0, 0, null);
						}
					} catch (Exception e) {  
						if (c != null) {
							fallbackImage = Bitmap.createScaledBitmap(fallbackImage, dp_w, dp_h, true);
							c.drawBitmap(fallbackImage, 0, 0, null);
						}
					}
				}else{ 
					if (backgroundType == 2) {  
						if (c != null) {
							bundledImage = Bitmap.createScaledBitmap(bundledImage, dp_w, dp_h, true);
							c.drawBitmap(bundledImage, 0, 0, null);
						}
					} else {
						// Color.parseColor throws IllegalArgumentException on an unparsable
						// string. Any other backgroundType draws no background layer.
						if (backgroundType == 3) {
							if (c != null) {
								c.drawColor(Color.parseColor( backgroundColor ));
							}
						}
					}
				}
				boolean scaled = false;

				if( showDialBacking == true){
					if (c != null) {
						c.save();
						if (c != null) {
							// Every element is scaled by clockScale and shifted by clockShiftX and
							// clockShiftY. With dp_w 720 and clockScale 4 the dial spans 0 to 720,
							// filling the width.
							haikei.setBounds( clockScale * x01 - dp_w/4 * clockScale / 2 +  drow_32w*  clockShiftX, clockScale * y01  - dp_w/4  * clockScale / 2  + drow_48h * clockShiftY, clockScale * x01 + dp_w/4 * clockScale / 2  + drow_32w*  clockShiftX , clockScale * y01 + dp_w/4  * clockScale / 2 + drow_48h * clockShiftY);
						}
						haikei.draw( c );
						c.restore();
					}
				}

				if (c != null) {
					c.save();
					if (c != null) {
						// Same box as the backing, drawn over it.
						mmoji.setBounds( clockScale * x01 - dp_w/4  * clockScale / 2 + drow_32w*  clockShiftX , clockScale * y01 - dp_w/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x01+dp_w/4 * clockScale / 2 + drow_32w*  clockShiftX  , clockScale * y01 + dp_w/4 * clockScale / 2 + drow_48h * clockShiftY);
					}
					mmoji.draw( c );
					c.restore();
				}

				if (c != null) {
					c.save();
					if (c != null) {
						// Subdial face of side drow_128/4 * clockScale. With dp_w 720, dp_h 1280,
						// scale 4 and shift 0, 2: centre 468, 488 and box 396 to 540 by 416 to
						// 560.
						mden.setBounds( clockScale * x02 - drow_128/4 * clockScale / 2   + drow_32w*  clockShiftX, clockScale * y02 - drow_128/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x02 + drow_128/4 * clockScale / 2 +  drow_32w*  clockShiftX, clockScale * y02 + drow_128/4 * clockScale / 2  + drow_48h * clockShiftY);
					}
					mden.draw( c );
					c.restore();
				}

				// battery gauge needle
				if (c != null) {
					c.save();
					// Canvas.rotate turns clockwise about the scaled, shifted subdial centre: 100
					// percent gives 0 degrees, 50 gives 150, 0 gives 300.
					c.rotate( 300f -battery * 3f, clockScale * x02 + drow_32w*  clockShiftX, clockScale * y02 +  drow_48h * clockShiftY);
					if (c != null) {
						// Narrow box drow_32w/4 wide and drow_128/4 tall, times clockScale,
						// centred on the pivot so the needle turns about its middle.
						mhari.setBounds( clockScale * x02 - drow_32w/4 * clockScale / 2    + drow_32w*  clockShiftX, clockScale * y02 - drow_128/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x02 + drow_32w/4 * clockScale / 2  + drow_32w*  clockShiftX, clockScale * y02 + drow_128/4 * clockScale / 2 + drow_48h * clockShiftY);
					}
					mhari.draw( c );
					c.restore();
				}

				if (c != null) {
					c.save();
					if (c != null) {
						mtuki.setBounds( clockScale * x03 - drow_128/4 * clockScale / 2  + drow_32w*  clockShiftX, clockScale * y03 - drow_128/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x03 + drow_128/4 * clockScale / 2 +  drow_32w*  clockShiftX, clockScale * y03 + drow_128/4 * clockScale / 2 + drow_48h * clockShiftY);
					}
					mtuki.draw( c );
					c.restore();
				}

				// month needle
				if (c != null) {
					c.save();
					// Calendar.MONTH counts from 0, so January turns 30 degrees and December 360.
					c.rotate( 30f * (currentTime.get(Calendar.MONTH) + 1 ), clockScale * x03 + drow_32w*  clockShiftX ,clockScale * y03 + drow_48h * clockShiftY);
					if (c != null) {
						mhari.setBounds( clockScale * x03 - drow_32w/4 * clockScale / 2 + drow_32w*  clockShiftX, clockScale * y03 - drow_128/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x03 + drow_32w/4 * clockScale / 2 +  drow_32w*  clockShiftX, clockScale * y03 + drow_128/4 * clockScale / 2  + drow_48h * clockShiftY);
					}
					mhari.draw( c );
					c.restore();
				}

				if (c != null) {
					c.save();
					if (c != null) {
						mniti.setBounds( clockScale * x04 - drow_128/4 * clockScale / 2    + drow_32w*  clockShiftX, clockScale * y04 - drow_128/4 * clockScale / 2  + drow_48h * clockShiftY, clockScale * x04 + drow_128/4 * clockScale / 2   + drow_32w*  clockShiftX, clockScale * y04 + drow_128/4 * clockScale / 2 + drow_48h * clockShiftY);
					}
					mniti.draw( c );
					c.restore();
				}

				// day-of-month needle
				if (c != null) {
					c.save();
					// Eleven degrees per day: the 1st turns 11 degrees, the 31st 341.
					c.rotate( 11f*currentTime.get(Calendar.DATE), clockScale * x04 + drow_32w*  clockShiftX,clockScale * y04 +  drow_48h * clockShiftY);
					if (c != null) {
						mhari.setBounds( clockScale * x04 - drow_32w/4 * clockScale / 2    + drow_32w*  clockShiftX, clockScale * y04 - drow_128/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x04 + drow_32w/4 * clockScale / 2  + drow_32w*  clockShiftX, clockScale * y04 + drow_128/4 * clockScale / 2 + drow_48h * clockShiftY);
					}
					mhari.draw( c );
					c.restore();
				}

				if (c != null) {
					c.save();
					// Half a degree per minute of the 12-hour day, HOUR running 0 to 11: 3:30
					// gives 210 minutes, 105 degrees.
					c.rotate( ( ( currentTime.get( Calendar.HOUR ) * 60f ) + currentTime.get(Calendar.MINUTE ) ) * 360f / 720f, clockScale * x01 + drow_32w*  clockShiftX , clockScale * y01 +drow_48h * clockShiftY );
					if (c != null) {
						// All hands share one box, drow_64/4 by drow_384/4 times clockScale,
						// centred on the dial; at width 720 and scale 4 that is 72 by 432.
						mHourHand.setBounds( clockScale * x01 - drow_64/4 * clockScale / 2 + drow_32w*  clockShiftX , clockScale * y01 - drow_384/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x01 + drow_64/4 * clockScale / 2+ drow_32w*  clockShiftX , clockScale * y01 + drow_384/4 * clockScale / 2 + drow_48h * clockShiftY);       
					}
					mHourHand.draw( c );
					c.restore();
				}

				if (c != null) {
					c.save();
					// Six degrees per minute, seconds ignored, so the hand moves once a minute: 15
					// minutes gives 90 degrees.
					c.rotate( currentTime.get( Calendar.MINUTE ) / 60f * 360f,  clockScale * x01 + drow_32w*  clockShiftX , clockScale * y01 + drow_48h * clockShiftY);
					if (c != null) {
						mMinuteHand.setBounds( clockScale * x01 - drow_64/4 * clockScale / 2  + drow_32w*  clockShiftX, clockScale * y01 - drow_384/4 * clockScale / 2  + drow_48h * clockShiftY, clockScale * x01 +  drow_64/4 * clockScale / 2 + drow_32w*  clockShiftX , clockScale * y01 +  drow_384/4 * clockScale / 2 + drow_48h * clockShiftY);
					}
					mMinuteHand.draw( c );
					c.restore();
				}
				if( showSecondHand == true){
					if (c != null) {
						c.save();
						// Six degrees per second: 30 seconds gives 180 degrees.
						c.rotate( currentTime.get( Calendar.SECOND ) / 60f * 360f, clockScale * x01 + drow_32w*  clockShiftX, clockScale * y01 + drow_48h * clockShiftY);
						if (c != null) {
							mSecondHand.setBounds( clockScale * x01 - drow_64/4 * clockScale / 2 + drow_32w*  clockShiftX, clockScale * y01 - drow_384/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x01 + drow_64/4 * clockScale / 2 + drow_32w*  clockShiftX, clockScale * y01 + drow_384/4 * clockScale / 2 + drow_48h * clockShiftY);
						}
						mSecondHand.draw( c );
						c.restore();

					}
				}

				if (c != null) {
					c.save();
					if (c != null) {
						// Drawn last and unrotated, in the hands' box, so it lies over every hand.
						mmaru.setBounds( clockScale * x01 -  drow_64/4 * clockScale / 2  + drow_32w*  clockShiftX , clockScale * y01 - drow_384/4 * clockScale / 2 + drow_48h * clockShiftY, clockScale * x01 +  drow_64/4 * clockScale / 2  + drow_32w*  clockShiftX, clockScale * y01 + drow_384/4 * clockScale / 2 + drow_48h * clockShiftY);
					}
					mmaru.draw( c );
					c.restore();
				}

				if (scaled) {
					c.restore();    
				}
			} finally {
				// In finally so a locked surface is posted and released even if a drawing step
				// throws.
				if (c != null) {
					holder.unlockCanvasAndPost( c );
				}
			}
		}
	}

	/**
	 * Each engine registers its own battery receiver and preference listener, and drops them when
	 * destroyed.
	 */
	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine(getResources());
	}
}
