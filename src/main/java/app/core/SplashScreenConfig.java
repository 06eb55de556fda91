/*
 * Describes the device screen for image handling and stores the splash screen's settings. At
 * construction it reads the display metrics and fills per-density pixel limits for launcher,
 * notification, toolbar, badge, thumbnail and push icons, alongside fixed portrait, landscape and
 * square limits. Splash images are written as files through StringUtils2 and read back by
 * getSplashBitmap, which tries the landscape file first on a wide screen and falls back to the
 * bundled splash drawable. Colors and image fit come from a private preferences file, then from
 * the string properties of attributes, then from the caller's default; the setters write only the
 * preferences file. getTextSize scales fixed point sizes by the static scale field.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.zenlaro.client.android.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.callback.Callback;
import app.callback.CallbackHandler;
import app.callback.CallbackListener;
import app.callback.SplashScreenSettings;
import app.client.PropertiesStore;
import app.dispatch.AttributeSource;
import app.ui.util.ScreenUtils;
import app.util3.StringUtils2;
import util.BitUtils;
import app.imagecodec.ImageSize;

public class SplashScreenConfig extends ScreenInfo implements SplashScreenSettings, CallbackHandler, CallbackListener, Callback {

	/**
	 * Name of the private preferences file for the splash overrides; the next three names are keys
	 * inside it, written by the setters and read first by the getters.
	 */
	private final static String SHARED_PREFS_SPLASH_SCREEN = "SHARED_PREFS_SPLASH_SCREEN";
	private final static String SHARED_PREFS_SPLASH_SCREEN_IMAGE_FIT = "SHARED_PREFS_SPLASH_SCREEN_IMAGE_FIT";
	private final static String SHARED_PREFS_SPLASH_SCREEN_BACKGROUND_COLOR = "SHARED_PREFS_SPLASH_SCREEN_BACKGROUND_COLOR";
	private final static String SHARED_PREFS_SPLASH_SCREEN_PROGRESS_COLOR = "SHARED_PREFS_SPLASH_SCREEN_PROGRESS_COLOR";

	/**
	 * Property names looked up on attributes when the preferences file holds no value for the
	 * setting.
	 */
	private final static String KEY_SPLASH_SCREEN_BACKGROUND_COLOR = "SplashScreenBackgroundColor";
	private final static String KEY_SPLASH_SCREEN_IMAGE_FIT = "SplashScreenImageFit";
	private final static String KEY_SPLASH_SCREEN_PROGRESS_COLOR = "SplashScreenProgressColor";

	/**
	 * Multiplier that getTextSize applies to every point size; the constructor's switch declares
	 * its own local scale and leaves this field unchanged.
	 */
	public static double scale = 1;

	/**
	 * File names under which the portrait splash, landscape splash and push icon are written and
	 * read; they are static and mutable, so changing one affects every instance.
	 */
	public static String splashName = new String("splash.png");
	public static String splashLandscapeName = new String("splashLandscape.png");
	public static String pushIconName = new String("pushIcon.png");

	/**
	 * Fixed limits as width, height and file size in bytes, independent of density;
	 * ImageSize.exceeds compares a candidate against them.
	 */
	public final ImageSize portraitXLargeSize = new ImageSize(960, 1600, 768000);
	public final ImageSize portraitLargeSize = new ImageSize(480, 800, 512000);

	public final ImageSize landscapeXLargeSize = new ImageSize(1600, 960, 768000);
	public final ImageSize landscapeLargeSize = new ImageSize(800, 480, 512000);

	public final ImageSize square1000Size = new ImageSize(1000, 1000, 512000);
	public final ImageSize square500Size = new ImageSize(500, 500, 256000);

	/**
	 * Per-density limits filled once by the constructor's switch; each pair is small then large,
	 * and every one allows a file size of 51200.
	 */
	public final ImageSize launcherIconSmall;
	public final ImageSize launcherIconLarge;

	public final ImageSize notificationIconSmall;
	public final ImageSize notificationIconLarge;

	public final ImageSize toolbarIconSmall;
	public final ImageSize toolbarIconLarge;

	public final ImageSize badgeSmall;
	public final ImageSize badgeLarge;

	public final ImageSize thumbnailSmall;
	public final ImageSize thumbnailLarge;

	public final ImageSize pushIconSmall;
	public final ImageSize pushIconLarge;

	/**
	 * Opaque ARGB gray used as the default background color.
	 */
	public int backgroundColor = 0xff444444;

	public final DisplayMetrics metrics;

	public final Activity activity;
	public final AttributeSource attributes;

	/**
	 * Set by getSplashBitmap: true when a stored splash file had content, false when both files
	 * were empty; an exception while reading leaves it unchanged.
	 */
	public boolean imageLoaded = false;

	/**
	 * Reads the display straight away, so the activity needs a window manager; the color and fit
	 * getters cast attributes to PropertiesStore, so it must be one.
	 */
	public SplashScreenConfig(final Activity activity, final AttributeSource attributes) {

		this.activity = activity;
		this.attributes = attributes;

		float density;

		this.metrics = new DisplayMetrics();
		// Metrics are kept in the final field and refreshed by getScreenSize; getSplashBitmap uses
		// whatever was measured last.
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = this.metrics.density;

		// Icon sizes depend on the screen density bucket
		switch (BitUtils.ordinal(ScreenUtils.getDensityBucket())) {
		// Bucket 0 uses fixed pixel sizes. The int scale declared here is a local whose scope
		// covers the whole switch, so the later cases assign that local rather than the static
		// scale field.
		case 0:
			int scale = 24;
			this.launcherIconSmall = new ImageSize(scale, scale, 51200);
			// Doubling and then halving the same local gives each small/large pair: 24, then 48,
			// then back to 24 for the next pair.
			scale *= 2;
			this.launcherIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.notificationIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.notificationIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.toolbarIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.toolbarIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			// Badge, thumbnail and push sizes are set directly rather than by doubling.
			scale = 15;
			this.badgeSmall = new ImageSize(scale, scale, 51200);
			scale = 30;
			this.badgeLarge = new ImageSize(scale, scale, 51200);

			scale = 60;
			this.thumbnailSmall = new ImageSize(scale, scale, 51200);
			scale = 120;
			this.thumbnailLarge = new ImageSize(scale, scale, 51200);

			scale = 36;
			this.pushIconSmall = new ImageSize(scale, scale, 51200);
			scale = 72;
			this.pushIconLarge = new ImageSize(scale, scale, 51200);
			break;
		// Bucket 2 derives sizes from density and truncates them with the int cast; with density
		// 1.5, icons are 48 and 96, badges 30 and 60, thumbnails 120 and 240, and push icons 72
		// and 144.
		case 2:
			int settingsIconSizeSmall = (int) (32 * density);
			int settingsIconSizeLarge = (int) (64 * density);
			this.launcherIconSmall = new ImageSize(settingsIconSizeSmall, settingsIconSizeSmall, 51200);
			this.launcherIconLarge = new ImageSize(settingsIconSizeLarge, settingsIconSizeLarge, 51200);

			this.notificationIconSmall = new ImageSize(settingsIconSizeSmall, settingsIconSizeSmall, 51200);
			this.notificationIconLarge = new ImageSize(settingsIconSizeLarge, settingsIconSizeLarge, 51200);

			this.toolbarIconSmall = new ImageSize(settingsIconSizeSmall, settingsIconSizeSmall, 51200);
			this.toolbarIconLarge = new ImageSize(settingsIconSizeLarge, settingsIconSizeLarge, 51200);

			settingsIconSizeSmall = (int) (20 * density);
			settingsIconSizeLarge = (int) (40 * density);
			this.badgeSmall = new ImageSize(settingsIconSizeSmall, settingsIconSizeSmall, 51200);
			this.badgeLarge = new ImageSize(settingsIconSizeLarge, settingsIconSizeLarge, 51200);

			settingsIconSizeSmall = (int) (80 * density);
			settingsIconSizeLarge = (int) (160 * density);
			this.thumbnailSmall = new ImageSize(settingsIconSizeSmall, settingsIconSizeSmall, 51200);
			this.thumbnailLarge = new ImageSize(settingsIconSizeLarge, settingsIconSizeLarge, 51200);

			settingsIconSizeSmall = (int) (48 * density);
			settingsIconSizeLarge = (int) (96 * density);
			this.pushIconSmall = new ImageSize(settingsIconSizeSmall, settingsIconSizeSmall, 51200);
			this.pushIconLarge = new ImageSize(settingsIconSizeLarge, settingsIconSizeLarge, 51200);
			break;
		// Buckets 3, 4 and 5 repeat bucket 0's pattern with small icon bases of 48, 64 and 96, and
		// each large size is twice its small one.
		case 3:
			scale = 48;
			this.launcherIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.launcherIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.notificationIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.notificationIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.toolbarIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.toolbarIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			scale = 30;
			this.badgeSmall = new ImageSize(scale, scale, 51200);
			scale = 60;
			this.badgeLarge = new ImageSize(scale, scale, 51200);

			scale = 120;
			this.thumbnailSmall = new ImageSize(scale, scale, 51200);
			scale = 240;
			this.thumbnailLarge = new ImageSize(scale, scale, 51200);

			scale = 72;
			this.pushIconSmall = new ImageSize(scale, scale, 51200);
			scale = 144;
			this.pushIconLarge = new ImageSize(scale, scale, 51200);
			break;
		case 4:
			scale = 64;
			this.launcherIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.launcherIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.notificationIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.notificationIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.toolbarIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.toolbarIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			scale = 40;
			this.badgeSmall = new ImageSize(scale, scale, 51200);
			scale = 80;
			this.badgeLarge = new ImageSize(scale, scale, 51200);

			scale = 160;
			this.thumbnailSmall = new ImageSize(scale, scale, 51200);
			scale = 320;
			this.thumbnailLarge = new ImageSize(scale, scale, 51200);

			scale = 96;
			this.pushIconSmall = new ImageSize(scale, scale, 51200);
			scale = 192;
			this.pushIconLarge = new ImageSize(scale, scale, 51200);
			break;
		case 5:
			scale = 96;
			this.launcherIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.launcherIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.notificationIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.notificationIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.toolbarIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.toolbarIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			scale = 60;
			this.badgeSmall = new ImageSize(scale, scale, 51200);
			scale = 120;
			this.badgeLarge = new ImageSize(scale, scale, 51200);

			scale = 240;
			this.thumbnailSmall = new ImageSize(scale, scale, 51200);
			scale = 480;
			this.thumbnailLarge = new ImageSize(scale, scale, 51200);

			scale = 144;
			this.pushIconSmall = new ImageSize(scale, scale, 51200);
			scale = 288;
			this.pushIconLarge = new ImageSize(scale, scale, 51200);
			break;
		// Any other bucket, including 1, which has no case of its own, uses a 32-pixel base with
		// 64 for large icons.
		default:
			scale = 32;
			this.launcherIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.launcherIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.notificationIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.notificationIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			this.toolbarIconSmall = new ImageSize(scale, scale, 51200);
			scale *= 2;
			this.toolbarIconLarge = new ImageSize(scale, scale, 51200);
			scale /= 2;

			scale = 20;
			this.badgeSmall = new ImageSize(scale, scale, 51200);
			scale = 40;
			this.badgeLarge = new ImageSize(scale, scale, 51200);

			scale = 80;
			this.thumbnailSmall = new ImageSize(scale, scale, 51200);
			scale = 160;
			this.thumbnailLarge = new ImageSize(scale, scale, 51200);

			scale = 48;
			this.pushIconSmall = new ImageSize(scale, scale, 51200);
			scale = 96;
			this.pushIconLarge = new ImageSize(scale, scale, 51200);
			break;
		}
		// Every branch assigns each final size field exactly once; the inherited iconSize and
		// smallIconSize then refer to the launcher pair.
		this.iconSize = this.launcherIconLarge;
		this.smallIconSize = this.launcherIconSmall;
	}

	@Override
	public ImageSize getScreenSize() {
		// Re-reads the display so the result follows rotation, and updates the shared metrics
		// field as a side effect; fileSize -1 makes exceeds skip the file size when this is used
		// as a limit.
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
		final ImageSize screenSize = new ImageSize(this.metrics.widthPixels, this.metrics.heightPixels, -1);
		return screenSize;
	}

	/**
	 * Returns the raw bytes of the drawable named "i" followed by the id, so id 12 gives i12;
	 * returns null when the name is unknown, opening fails or a read fails.
	 */
	public byte[] loadDrawableBytes(final short id) {
		byte[] datos = null;
		InputStream str = null;
		try {
			// getIdentifier yields 0 for an unknown name, openRawResource then throws, and the
			// outer catch turns that into a null result.
			final int rid = this.activity.getResources().getIdentifier("i" + id, "drawable", this.activity.getPackageName());
			str = this.activity.getResources().openRawResource(rid);

			if (str != null) {
				byte[] b = new byte[1024];
				int bytesRead;
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					// Copies in 1024-byte chunks until read reports end of stream with -1.
					while ((bytesRead = str.read(b, 0, 1024)) != -1) {
						baos.write(b, 0, bytesRead);
					}
					datos = baos.toByteArray();
				} catch (IOException ioe) {
				} finally {
					try {
						str.close();
					} catch (Exception ignore) {
					}
					try {
						baos.close();
					} catch (Exception ignore) {
					}
				}
			}

		} catch (Exception ignore) {
		}

		return datos;
	}

	/**
	 * Indexes 0 to 6 map to 12, 14, 16, 18, 22, 28 and 36 points times scale, and any other index
	 * gives 14 times scale; with scale 1.5, index 4 gives 33.
	 */
	public static float getTextSize(final byte scaleIndex) {
		switch (scaleIndex) {
		case 0: {
			return (float) (12 * scale);
		}
		case 1: {
			return (float) (14 * scale);
		}
		case 2: {
			return (float) (16 * scale);
		}
		case 3: {
			return (float) (18 * scale);
		}
		case 4: {
			return (float) (22 * scale);
		}
		case 5: {
			return (float) (28 * scale);
		}
		case 6: {
			return (float) (36 * scale);
		}
		default: {
			return (float) (14 * scale);
		}
		}
	}
	
	/**
	 * Passes the scaled size to ScreenUtils.dpToPx, so both scale and the dp conversion apply.
	 */
	public static float getTextSizeInPixels(final byte scaleIndex) {
		return ScreenUtils.dpToPx(getTextSize(scaleIndex));
	}

	/**
	 * Prefers the landscape file on a wide screen, and uses the portrait file otherwise or when
	 * the landscape file is empty; when neither has content, or reading throws, it decodes the
	 * bundled splash drawable.
	 */
	public Bitmap getSplashBitmap() {
		try {
			byte[] buffer = new byte[0];

			// Uses metrics as last measured, from the constructor or getScreenSize.
			if (this.metrics.widthPixels > this.metrics.heightPixels) {
				buffer = StringUtils2.readFile(this.activity, splashLandscapeName);
			}
			if (StringUtils2.isNullOrEmpty(buffer)) {
				buffer = StringUtils2.readFile(this.activity, splashName);
			}

			if (StringUtils2.isNullOrEmpty(buffer)) {
				this.imageLoaded = false;
				// The thrown exception only routes control to the fallback in the catch.
				throw new Exception();
			}
			this.imageLoaded = true;
			return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} catch (Exception e) {
			return BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.splash);
		}
	}

	public void saveSplash(final byte[] imageJpegBytes) throws Exception {
		// Replaces the file that getSplashBitmap reads on narrow screens and as the landscape
		// fallback; write failures reach the caller.
		StringUtils2.writeFile(this.activity, imageJpegBytes, splashName);
	}

	public void saveSplashLandscape(final byte[] imageJpegBytes) throws Exception {
		// Stores the file that getSplashBitmap tries first when width exceeds height.
		StringUtils2.writeFile(this.activity, imageJpegBytes, splashLandscapeName);
	}

	/**
	 * The lookup order is the stored preference, then the property, then standardValue; the
	 * property is fetched on every call, even when a preference exists.
	 */
	public String getBackgroundColor(final String standardValue) {
		return this.activity.getSharedPreferences(SHARED_PREFS_SPLASH_SCREEN, 0).getString(SHARED_PREFS_SPLASH_SCREEN_BACKGROUND_COLOR,
				((PropertiesStore) this.attributes).getProperty(KEY_SPLASH_SCREEN_BACKGROUND_COLOR, standardValue));
	}

	/**
	 * Uses the same three-level lookup as getBackgroundColor, under the progress keys.
	 */
	public String getProgressColor(final String standardValue) {
		return this.activity.getSharedPreferences(SHARED_PREFS_SPLASH_SCREEN, 0).getString(SHARED_PREFS_SPLASH_SCREEN_PROGRESS_COLOR,
				((PropertiesStore) this.attributes).getProperty(KEY_SPLASH_SCREEN_PROGRESS_COLOR, standardValue));
	}

	public byte getImageFit(final byte standardValue) {

		byte imageFit = standardValue;
		final SharedPreferences sp = this.activity.getSharedPreferences(SHARED_PREFS_SPLASH_SCREEN, 0);

		try {
			// The property string is parsed with Integer.valueOf before the preference is read, so
			// a non-numeric property returns standardValue even when a fit is stored; the int is
			// narrowed to byte, so 300 becomes 44.
			imageFit = (byte) sp.getInt(SHARED_PREFS_SPLASH_SCREEN_IMAGE_FIT,
					Integer.valueOf(((PropertiesStore) this.attributes).getProperty(KEY_SPLASH_SCREEN_IMAGE_FIT, String.valueOf(standardValue))));
		} catch (NumberFormatException ignore) {}

		return imageFit;
	}

	public void setBackgroundColor(final String colorHex) throws Exception {
		final SharedPreferences sp = this.activity.getSharedPreferences(SHARED_PREFS_SPLASH_SCREEN, 0);
		final SharedPreferences.Editor spe = sp.edit();
		// String.valueOf turns a null colorHex into the text null, which getBackgroundColor would
		// then return; commit writes synchronously before returning.
		spe.putString(SHARED_PREFS_SPLASH_SCREEN_BACKGROUND_COLOR, String.valueOf(colorHex));
		spe.commit();
	}

	public void setProgressColor(final String colorHex) throws Exception {
		final SharedPreferences sp = this.activity.getSharedPreferences(SHARED_PREFS_SPLASH_SCREEN, 0);
		final SharedPreferences.Editor spe = sp.edit();
		// Uses the same storage pattern as setBackgroundColor, under the progress key.
		spe.putString(SHARED_PREFS_SPLASH_SCREEN_PROGRESS_COLOR, String.valueOf(colorHex));
		spe.commit();
	}

	public void setImageFit(final byte imageFit) throws Exception {
		final SharedPreferences sp = this.activity.getSharedPreferences(SHARED_PREFS_SPLASH_SCREEN, 0);
		final SharedPreferences.Editor spe = sp.edit();
		// Stores the byte widened to int; getImageFit narrows it back, so every byte value
		// round-trips.
		spe.putInt(SHARED_PREFS_SPLASH_SCREEN_IMAGE_FIT, imageFit);
		spe.commit();
	}

	public void savePushIcon(final byte[] imageBytes) throws Exception {
		// Stores the bytes under pushIconName through StringUtils2.writeFile, and lets its
		// failures reach the caller.
		StringUtils2.writeFile(this.activity, imageBytes, pushIconName);
	}

}
