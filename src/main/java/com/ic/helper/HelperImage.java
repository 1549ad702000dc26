/*
 * Builds the app's circular avatar images and the cover and background images around them.
 * getRoundedShape center-crops a source bitmap to a square and clips it to a circle. It then draws
 * a white ring and a two-part arc: one part is colored by a rating and sweeps in proportion to a
 * request count, the rest is filled with a background color. Map markers and ImageView loading
 * (through Universal Image Loader and a server resize URL) both feed into that method. The ring
 * widths are static fields that every call to it overwrites before drawing, so they are shared
 * state. Blurred cover images are saved through TakePhotoUtils, and background helpers wait for
 * layout before cropping to the view's aspect ratio.
 */
package com.ic.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ic.R;
import com.ic.objects.MarkerInfo;
import com.ic.objects.UserShortInfo;
import com.ic.render.Blur;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.util.TakePhotoUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class HelperImage {

	/**
	 * Stroke width in pixels of both the grey ring and the arc in drawTimeCircle.
	 */
	private static final int TIME_CIRCLE_WIDTH = 4;
	/**
	 * Read from resources once, when the class loads, so AppUtil must already be able to resolve
	 * resources at that point.
	 */
	private static final int TIME_CIRCLE_SIZE = (int) AppUtil
			.getDimenRes(R.dimen.time_circle_d);
	private static final int MAX_REQUESTS = AppUtil
			.getIntegerRes(R.integer.max_requests_in_circle);
	/**
	 * Ring thicknesses in pixels, shared by all callers; getRoundedShape resets all three at the
	 * top of each call, and setStyleWhiteCircle and setStyleKarma read them later in that same
	 * call.
	 */
	private static int KARMA_WIDTH = (int) (5 * AppUtil.getDisplayMetrics().density);
	private static int WHITE_WIDTH = (int) (7 * AppUtil.getDisplayMetrics().density);
	private static int TRANSPARENT_WIDTH = (int) (7 * AppUtil.getDisplayMetrics().density);

	/**
	 * Rounded joins and caps plus a corner path effect with radius 20 give soft circle edges;
	 * anti-aliasing and dithering are set here and stay on for later draws with the same Paint.
	 */
	private static void setSmooth(Paint paint) {
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setPathEffect(new CornerPathEffect(20));
		paint.setAntiAlias(true);
	}

	/**
	 * Clears the path effect and uses butt caps so an arc ends exactly at its angle instead of
	 * overshooting with a round cap; anti-aliasing set earlier is left on.
	 */
	private static void setNotSmooth(Paint paint) {
		paint.setPathEffect(null);
		paint.setStrokeCap(Paint.Cap.BUTT);
	}

	/**
	 * Draws in four layers on a transparent size-by-size canvas: a filled clip circle, the avatar
	 * masked into it, a white ring, then the rating arc followed by the remainder arc. Example
	 * with size 400, density 2 and isMarker: karma 14, white 2, transparent 14, offset 30, center
	 * 199.5, avatar clipped to radius 169.5, white ring centered at 170.5.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int size,
			int requests, double rating, boolean isTransparentCirle,
			boolean isMarker, int karmaBackgroundColor) {
		// isMarker takes precedence over isTransparentCirle; the marker callers pass both as true.
		if (isMarker) {
			KARMA_WIDTH = (int) (7 * AppUtil.getDisplayMetrics().density);
			WHITE_WIDTH = (int) (1 * AppUtil.getDisplayMetrics().density);
			TRANSPARENT_WIDTH = (int) (7 * AppUtil.getDisplayMetrics().density);
		} else if (isTransparentCirle) {
			KARMA_WIDTH = (int) (3 * AppUtil.getDisplayMetrics().density);
			WHITE_WIDTH = (int) (3 * AppUtil.getDisplayMetrics().density);
			TRANSPARENT_WIDTH = (int) (3 * AppUtil.getDisplayMetrics().density);
		} else {
			KARMA_WIDTH = (int) (5 * AppUtil.getDisplayMetrics().density);
			WHITE_WIDTH = (int) (7 * AppUtil.getDisplayMetrics().density);
			TRANSPARENT_WIDTH = (int) (7 * AppUtil.getDisplayMetrics().density);
		}

		int targetWidth = size;
		int targetHeight = size;

		int originHeight = scaleBitmapImage.getHeight();
		int originWidth = scaleBitmapImage.getWidth();

		// Center crop to the shorter side: a 300x200 source gives byMin 200 and a crop starting at
		// x 50, y 0.
		int byMin = Math.min(originHeight, originWidth);
		Bitmap originalSquare = Bitmap.createBitmap(scaleBitmapImage,
				(originWidth - byMin) / 2, (originHeight - byMin) / 2, byMin,
				byMin);

		// ARGB_8888 keeps alpha, so everything outside the drawn circles stays transparent.
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);
		Paint paint = new Paint();

		setStyleFill(paint);

		// Using size minus one keeps the circle inside the pixel grid: a size of 400 gives 199.5.
		float centerPoint = (float) (targetWidth - 1) / 2;
		float radius = centerPoint;
		int offset = KARMA_WIDTH + TRANSPARENT_WIDTH + WHITE_WIDTH;

		// for drawing CLIP you must decrease canvas width and height
		// depending on your stroke width, stroke must not overlap avatar

		canvas.drawCircle(centerPoint, centerPoint, radius - offset, paint);
		// SRC_IN shows the avatar only where the filled circle already has alpha, so the circle
		// must be drawn first. The square is drawn scaled into a rectangle inset by offset on
		// every side.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(originalSquare, new Rect(0, 0,
				originalSquare.getWidth(), originalSquare.getHeight()),
				new Rect(offset, offset, targetWidth - offset, targetHeight
						- offset), paint);

		setStyleWhiteCircle(paint);

		// The white stroke is centered on this radius, with half of it inside and half outside.
		// WHITE_WIDTH / 2 is integer division, so an odd width loses its remainder.
		radius -= KARMA_WIDTH + TRANSPARENT_WIDTH + WHITE_WIDTH / 2;
		canvas.drawCircle(centerPoint, centerPoint, radius, paint);

		setStyleKarma(rating, paint);

		radius = centerPoint - KARMA_WIDTH / 2;

		// In transparent mode the stroke becomes (karma + transparent) / 2 and the radius moves
		// inward by the same amount. In the marker example that gives a stroke of 14 and a radius
		// of 185.5.
		if (isTransparentCirle) {
			radius = centerPoint - (KARMA_WIDTH + TRANSPARENT_WIDTH) / 2;
			paint.setStrokeWidth((KARMA_WIDTH + TRANSPARENT_WIDTH) / 2);
		}

		// The arc starts at -90, the top, and sweeps clockwise. The rectangle is inset by half the
		// stroke, so the drawn centerline lies half a stroke inside radius: 185.5 - 7 = 178.5 in
		// the marker example.
		float karmaAngle = karmaAngle(requests);
		canvas.drawArc(
				new RectF(centerPoint - radius + paint.getStrokeWidth() / 2,
						centerPoint - radius + paint.getStrokeWidth() / 2,
						centerPoint + radius - paint.getStrokeWidth() / 2,
						centerPoint + radius - paint.getStrokeWidth() / 2),
						-90, karmaAngle, false, paint);
		// The second arc picks up where the rating arc ends and covers the remaining 360 -
		// karmaAngle degrees in the background color, so together they close the ring.
		paint.setColor(karmaBackgroundColor);
		canvas.drawArc(
				new RectF(centerPoint - radius + paint.getStrokeWidth() / 2,
						centerPoint - radius + paint.getStrokeWidth() / 2,
						centerPoint + radius - paint.getStrokeWidth() / 2,
						centerPoint + radius - paint.getStrokeWidth() / 2),
						karmaAngle - 90, 360 - karmaAngle, false, paint);

		return targetBitmap;
	}

	private static void setStyleFill(Paint paint) {
		paint.setStyle(Paint.Style.FILL);
		setSmooth(paint);

	}

	private static void setStyleWhiteCircle(Paint paint) {
		paint.setXfermode(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(WHITE_WIDTH);
		setSmooth(paint);
	}

	private static void setStyleKarma(double rating, Paint paint) {
		paint.setColor(karmaColor(rating));
		paint.setStrokeWidth(KARMA_WIDTH);
		setNotSmooth(paint);
	}

	/**
	 * Caps requests at MAX_REQUESTS and maps them linearly onto 360 degrees. With a limit of 10, a
	 * value of 3 gives 108 and a value of 25 gives 360. Negative counts are not clamped and yield
	 * a negative sweep, which draws counter-clockwise.
	 */
	private static float karmaAngle(int requests) {
		int requestsCount = requests > MAX_REQUESTS ? MAX_REQUESTS : requests;
		return (float) 360 * requestsCount / MAX_REQUESTS;

	}

	/**
	 * Picks one of five bands by lower bound: below 2, below 3, below 4, below 5, and 5 or more. A
	 * rating of 3.5 falls in the third band and exactly 5 falls in the last.
	 */
	private static int karmaColor(double rating) {
		// TODO replace color with color resource
		int karmaColor;

		if (rating < 2) {
			karmaColor = 0xFFFF2600;
		} else if (rating < 3) {
			karmaColor = 0xFFFF7C00;
		} else if (rating < 4) {
			karmaColor = 0xFFFFCA00;
		} else if (rating < 5) {
			karmaColor = 0xFFD2FB25;
		} else {
			karmaColor = 0xFF00B13F;
		}
		return karmaColor;
	}

	/**
	 * Converts image to byte string.
	 * 
	 * @param link
	 *            address of the image.
	 * 
	 * @return <code>String</code> byte string of image.
	 */
	public static String convertImageToByteBase64String(String link) {
		// Returns the empty string on any failure, including a bad URL, a network error or an
		// undecodable image, because decodeStream then gives null and the compress call throws
		// inside the try.
		String result = "";
		try {
			URL url = new URL(link);
			Bitmap bm;
			// The stream is closed before compression, which only needs the decoded bitmap.
			try (InputStream in = url.openStream()) {
				bm = BitmapFactory.decodeStream(in);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG at quality 100 drops any transparency; Base64.DEFAULT inserts line breaks into
			// the encoded text.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			result = Base64.encodeToString(stream.toByteArray(),
					Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Unlike the URL variant, this throws on a null image instead of returning a fallback.
	 */
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, b);

		return Base64.encodeToString(b.toByteArray(),
				Base64.DEFAULT);
	}

	/**
	 * Returns null, not an empty string, on failure. When getBitmapFromUri yields null, the encode
	 * call throws and the catch logs it.
	 */
	public static String encodeTobase64(Uri imageUri) {
		String imageEncoded = null;
		try {
			Bitmap image = getBitmapFromUri(imageUri);
			imageEncoded = encodeTobase64(image);
		} catch (Exception e) {
			L.e(e);
		}
		return imageEncoded;
	}

	/**
	 * The stream is closed by try-with-resources. Both exceptions and OutOfMemoryError are caught
	 * and logged, and either one gives null.
	 */
	public static Bitmap getBitmapFromUri(Uri imageUri) {
		try (InputStream imageStream = AppUtil.getContext()
					.getContentResolver().openInputStream(imageUri)) {
			return BitmapFactory.decodeStream(imageStream);
		} catch (Exception e) {
			L.e(e);
		} catch (OutOfMemoryError e) {
			System.gc();
			L.e(e);
		}
		return null;
	}

	/**
	 * Decode image from Base64 string to Image.
	 * 
	 * @param input
	 *            Base64 image.
	 * 
	 * @return <code>Bitmap</code> image.
	 */
	public static Bitmap decodeFrombase64(String input)

	{
		// Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
		// returns null when the bytes are not an image.
		byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedBytes, 0,
				decodedBytes.length);
	}

	/**
	 * Draws a full grey ring, then a red arc from the top whose negative sweep runs
	 * counter-clockwise. A timeLeft of 15 removes a quarter turn.
	 */
	public static Bitmap drawTimeCircle(int timeLeft) {
		Bitmap targetBitmap = Bitmap.createBitmap(TIME_CIRCLE_SIZE,
				TIME_CIRCLE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Paint paint = new Paint();
		int centerPoint = TIME_CIRCLE_SIZE / 2;
		// Pulling the radius in by half the stroke keeps the whole stroke inside the bitmap.
		int radius = centerPoint - TIME_CIRCLE_WIDTH / 2;

		setPaintTimeCircleRound(paint);

		canvas.drawCircle(centerPoint, centerPoint, radius, paint);

		setPaintTimeCircleArc(paint);

		radius = centerPoint - TIME_CIRCLE_WIDTH / 2;
		canvas.drawArc(new RectF(centerPoint - radius, centerPoint - radius,
				centerPoint + radius, centerPoint + radius), -90,
				-timeCircleAngle(timeLeft), false, paint);

		return targetBitmap;
	}

	private static void setPaintTimeCircleRound(Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(AppUtil.getColorRes(R.color.time_circle_round));
		paint.setStrokeWidth(TIME_CIRCLE_WIDTH);
		setSmooth(paint);
	}

	/**
	 * The stroke width is not set here; the arc reuses TIME_CIRCLE_WIDTH from
	 * setPaintTimeCircleRound, so the two must run in that order on the same Paint.
	 */
	private static void setPaintTimeCircleArc(Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		setNotSmooth(paint);
	}

	/**
	 * Treats 60 units as one full turn: timeLeft * 360 / 60 equals timeLeft * 6, so 15 gives 90
	 * and 60 gives 360. Larger values sweep past a full turn.
	 */
	private static float timeCircleAngle(int timeLeft) {
		return timeLeft * 360 / 60;
	}

	/**
	 * decodeResource returns an immutable bitmap, so it is copied to a mutable ARGB_8888 bitmap
	 * before a Canvas draws on it. The avatar is rendered at 400 px in marker mode, shrunk to 78%
	 * of the marker height, and placed at (1, 1).
	 */
	public static Bitmap drawMarkerUser(MarkerInfo userInfo,
			int mainColorBackground, Bitmap userAvatarMarker) {
		float scalePercentage = 0.78f;

		Bitmap workingBitmap = BitmapFactory.decodeResource(
				AppUtil.getResourcesInstance(), R.drawable.marker_empty_user);
		Bitmap bmpMarkerEmpty = workingBitmap.copy(Bitmap.Config.ARGB_8888,
				true);

		Canvas marker = new Canvas(bmpMarkerEmpty);

		int height = workingBitmap.getHeight();
		int width = (int) (height * scalePercentage);

		Bitmap userAvatarMarkerRounded = getRoundedShape(userAvatarMarker, 400,
				userInfo.getFulfilled(), userInfo.getRating(), true, true,
				mainColorBackground);

		Bitmap resizeAvatarMarkerRounded = Bitmap.createScaledBitmap(
				userAvatarMarkerRounded, width, width, false);

		marker.drawBitmap(resizeAvatarMarkerRounded, 1f, 1f, new Paint());
		return bmpMarkerEmpty;
	}

	/**
	 * Same steps as the MarkerInfo overload, reading the avatar, fulfilled count and rating from
	 * public fields instead.
	 */
	public static Bitmap drawMarkerUser(UserShortInfo userInfo,
			int karmaBackgroundColor) {
		float scalePercentage = 0.78f;

		Bitmap workingBitmap = BitmapFactory.decodeResource(
				AppUtil.getResourcesInstance(), R.drawable.marker_empty_user);
		Bitmap bmpMarkerEmpty = workingBitmap.copy(Bitmap.Config.ARGB_8888,
				true);

		Canvas marker = new Canvas(bmpMarkerEmpty);

		int height = workingBitmap.getHeight();
		int width = (int) (height * scalePercentage);

		Bitmap userAvatarMarkerRounded = getRoundedShape(userInfo.avatarBitmap,
				400, userInfo.Fulfilled, userInfo.Rating, true, true,
				karmaBackgroundColor);

		Bitmap resizeAvatarMarkerRounded = Bitmap.createScaledBitmap(
				userAvatarMarkerRounded, width, width, false);

		marker.drawBitmap(resizeAvatarMarkerRounded, 1f, 1f, new Paint());
		return bmpMarkerEmpty;
	}

	/**
	 * Stores the blurred image's URI string in Preferences, where setCoverImage and setBackground
	 * read it back.
	 */
	public static void setBlurBackground(View coverView, Bitmap logoBitmap) {

		
		Uri coverImageUri = getBluredImageUri(coverView, logoBitmap);

		Preferences.setCoverImageUri(coverImageUri.toString());

	}

	/**
	 * Applies Constants.COLOR_FILTER_MATRIX, then Blur.fastblur with radius 3, and saves the
	 * result under a name with the current time in milliseconds, so each call writes a new photo.
	 */
	public static Uri getBluredImageUri(View coverView, Bitmap logoBitmap) {

		Bitmap bitmapFiltered = setColorFilter(logoBitmap,
				Constants.COLOR_FILTER_MATRIX);
		Bitmap newImg = Blur.fastblur(AppUtil.getContext(), bitmapFiltered, 3);

		BitmapDrawable bd = new BitmapDrawable(coverView.getContext()
				.getResources(), newImg);

		return TakePhotoUtils.getInstance().savePhotoAndGetUri(
				bd.getBitmap(), "uCiC_" + System.currentTimeMillis());

	}

	/**
	 * Draws the source once through a ColorMatrixColorFilter into a new bitmap with the same size
	 * and config; the source itself is left unchanged.
	 */
	private static Bitmap setColorFilter(Bitmap bitmap, float[] matrix) {
		Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), bitmap.getConfig());

		Canvas c = new Canvas(filtered);
		Paint p = new Paint();
		ColorMatrix matrixB = new ColorMatrix(matrix);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixB);
		p.setColorFilter(filter);
		c.drawBitmap(bitmap, 0, 0, p);
		return filtered;
	}

	public static String getRealPathFromURI(Uri contentURI) {
		String result;

		Cursor cursor = AppUtil.getContext().getContentResolver()
				.query(contentURI, null, null, null, null);
		// When a cursor exists, its first row's DATA column is used. A cursor with no row or no
		// DATA column falls back to the URI's own path too.
		if (cursor == null) { // no provider answered: use the URI's own path
			result = contentURI.getPath();
		} else {
			int idx = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : contentURI.getPath();
			// The cursor is closed in both branches that reach here, after its value is read.
			cursor.close();
		}
		return result;
	}

	/**
	 * Reconfigures the loader through initImageLoader on every call before returning the shared
	 * singleton.
	 */
	public static ImageLoader getImageLoader() {
		initImageLoader();
		return ImageLoader.getInstance();
	}

	/**
	 * Shows the launcher icon for empty URIs and caches in memory and on disc in ARGB_8888.
	 */
	public static DisplayImageOptions getImageLoaderOptions() {
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	/**
	 * Five loader threads below normal priority, with LIFO ordering so the most recent requests
	 * run first. MD5 names are used for disc files, and only one size of each image is kept in
	 * memory.
	 */
	public static void initImageLoader() {
		int memoryCacheSize = 2 * 1024 * 1024;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				AppUtil.getContext())
		.threadPoolSize(5)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.memoryCacheSize(memoryCacheSize)
		.memoryCache(
				new FIFOLimitedMemoryCache(1097152))
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.enableLogging().build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Fired after the rounded bitmap has been set on the ImageView.
	 */
	public static interface OnRoundImageSetCompliteListener {
		public void onRoundImageSetComplite();
	}

	/**
	 * An empty URL renders the launcher icon right away; any other URL is loaded asynchronously,
	 * and the listener fires only after the download succeeds.
	 */
	public static void setRoundImageWithKarma(final ImageView imageView,
			final String url, final int fulfilled, final double rating,
			final boolean extraKarmaStrokeWidth, final int imageSize,
			final boolean isDark,
			final OnRoundImageSetCompliteListener listener,
			final int karmaBackgroundColor) {
		if (AppUtil.isEmpty(url)) {
			loadImageWithoutAvatar(imageView, url, fulfilled, rating,
					extraKarmaStrokeWidth, imageSize, listener, isDark,
					karmaBackgroundColor);
		} else {
			loadImageWithImageLoader(imageView, url, fulfilled, rating,
					extraKarmaStrokeWidth, imageSize, listener, isDark,
					karmaBackgroundColor);
		}
	}

	/**
	 * Decodes the icon without density scaling. It is upscaled to twice its height times density,
	 * but the final size is the smaller of the icon height and imageSize. Example: a 48 px icon at
	 * density 2 with imageSize 100 gives a 192 px source and a 48 px result.
	 */
	private static void loadImageWithoutAvatar(final ImageView imageView,
			final String url, final int fulfilled, final double rating,
			final boolean extraKarmaStrokeWidth, final int imageSize,
			final OnRoundImageSetCompliteListener listener,
			final boolean isDark, final int karmaBackgroundColor) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		final Bitmap bitmap = BitmapFactory.decodeResource(
				AppUtil.getResourcesInstance(), R.drawable.ic_launcher, options);

		int height = Math.min(bitmap.getHeight(), imageSize);
		int bitmapHeight = (int) (bitmap.getHeight() * 2 * AppUtil.getDisplayMetrics().density);
		Bitmap bitmapResult = Bitmap.createScaledBitmap(bitmap, bitmapHeight,
				bitmapHeight, true);

		getRoundedShapeAndSetImageView(imageView, fulfilled, rating,
				extraKarmaStrokeWidth, height, listener, bitmapResult, isDark,
				karmaBackgroundColor);
	}

	/**
	 * Paints over the passed bitmap in place, so it must be mutable. The caller's bitmap is
	 * changed and also returned.
	 */
	public static Bitmap createDarkBitmapEffect(Bitmap bitmapResult) {
		Canvas canvas = new Canvas(bitmapResult);

		Paint myPaint = new Paint();

		myPaint.setColor(Color.parseColor("#99000000"));
		myPaint.setStyle(Paint.Style.FILL);

		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), myPaint);
		return bitmapResult;
	}

	private static void loadImageWithImageLoader(final ImageView imageView,
			final String url, final int fulfilled, final double rating,
			final boolean extraKarmaStrokeWidth, final int imageSize,
			final OnRoundImageSetCompliteListener listener,
			final boolean isDark, final int karmaBackgroundColor) {
		ImageLoader imageLoader = getImageLoader();
		DisplayImageOptions options = getImageLoaderOptions();
		// Converts imageSize by density and caps it at Constants.SIZE_640: 100 at density 3
		// requests 300x300. The server URL is the avatar base plus the resize template filled with
		// the path and that size twice.
		int downloadedSize = (int) (imageSize * AppUtil.getDisplayMetrics().density);
		if (downloadedSize > Constants.SIZE_640) {
			downloadedSize = Constants.SIZE_640;
		}
		String destUrl = AppUtil.getStringRes(R.string.url_avatar_base)
				+ String.format(AppUtil.getStringRes(R.string.url_resize_img),
						url, downloadedSize, downloadedSize);
		L.v(destUrl);
		imageLoader.displayImage(destUrl, imageView, options,
				new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				// Rounding uses the unscaled imageSize, not downloadedSize, so the downloaded
				// image is shrunk again into the ring.
				getRoundedShapeAndSetImageView(imageView, fulfilled,
						rating, extraKarmaStrokeWidth, imageSize,
						listener, loadedImage, isDark,
						karmaBackgroundColor);

			}
		});
	}

	private static void getRoundedShapeAndSetImageView(
			final ImageView imageView, final int fulfilled,
			final double rating, final boolean extraKarmaStrokeWidth,
			final int imageSize,
			final OnRoundImageSetCompliteListener listener,
			Bitmap loadedImage, final boolean isDark,
			int karmaBackgroundColor) {

		// Loader and decoded bitmaps may be immutable, and Canvas needs a mutable one, so the
		// darkening works on a copy.
		if (isDark) {
			loadedImage = convertToMutable(loadedImage);
			loadedImage = createDarkBitmapEffect(loadedImage);
		}
		Bitmap b = getRoundedShape(loadedImage, imageSize, fulfilled, rating,
				extraKarmaStrokeWidth, false, karmaBackgroundColor);
		b = Bitmap.createScaledBitmap(b, imageSize, imageSize, true);

		imageView.setImageBitmap(b);
		if (listener != null) {
			listener.onRoundImageSetComplite();
		}
	}

	/**
	 * Divides the screen width by the column count and rounds down to a multiple of 50: 1080 px
	 * gives 360, then 7, then 350.
	 */
	public static int getGalleryItemHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int result = width / getGalleryColumnCount() / 50;
		return result * 50;
	}

	public static int getGalleryColumnCount() {
		return 3;
	}

	public static class MyMetrics {
		public int width;
		public int height;

		public MyMetrics(int width, int height) {
			this.width = width;
			this.height = height;
		}

	}

	/**
	 * Measures with no size limits and lays the view out at the origin, so calling this changes
	 * the view's layout bounds as a side effect.
	 */
	public static MyMetrics getMetrics(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return new MyMetrics(view.getMeasuredWidth(),
				view.getMeasuredHeight());
	}

	/**
	 * Moves the pixels through a memory-mapped file in the cache directory. The new mutable bitmap
	 * can then be created after the heap copy is released, and gc is requested in between. On an
	 * IO error the original bitmap is returned unchanged.
	 */
	public static Bitmap convertToMutable(Bitmap imgIn) {
		try {
			File file = new File(AppUtil.getContext()
					.getCacheDir()
					+ File.separator + "temp.tmp");
			RandomAccessFile ranFile = new RandomAccessFile(file, "rw");
			int width = imgIn.getWidth(), height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();
			FileChannel channel = ranFile.getChannel();
			// The map holds rowBytes times height bytes, exactly what copyPixelsToBuffer writes
			// for this bitmap.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE,
					0, imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);
			System.gc();
			imgIn = Bitmap.createBitmap(width, height, type);
			// The copy advanced the buffer position, so it is rewound before reading the pixels
			// back.
			map.position(0);
			imgIn.copyPixelsFromBuffer(map);
			channel.close();
			ranFile.close();
			file.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgIn;
	}

	/**
	 * return screen size in dp!! for pixels just use
	 * getWindowManager().getDefaultDisplay().getWidth()
	 */
	public static int screenSizeDp(Activity activity) {
		// Divides width in pixels by density: 1080 px at density 3 gives 360 dp.
		return (int) (activity.getWindowManager().getDefaultDisplay()
				.getWidth() / (AppUtil.getDisplayMetrics().density));
	}

	/**
	 * Uses setBackground on API 16 and up, and the deprecated setBackgroundDrawable below that.
	 */
	@TargetApi(16)
	public static void setBackgroundDrawable(View view, Drawable drawable) {
		if (AppUtil.isApi16OrHigher()) {
			view.setBackground(drawable);
		} else {
			@SuppressWarnings("deprecation")
			Drawable tempDrawable = drawable;
			view.setBackgroundDrawable(tempDrawable);
		}
	}

	public static void setBackgroundDrawable(View view, Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(
				AppUtil.getResourcesInstance(), bitmap);
		setBackgroundDrawable(view, drawable);
	}

	/**
	 * Decodes the cover image saved by setBlurBackground and applies it after the next layout.
	 */
	public static void setCoverImage(Activity activity, View coverView) {

		Preferences.getUserImageUri();
		String userCoverImage = Preferences.getCoverImageUri();

		Bitmap imageBitmap = TakePhotoUtils.getInstance().getBitmap(
				Uri.parse(userCoverImage));

		if (imageBitmap != null && userCoverImage != null) {
			setBitmapAsBackground(coverView, imageBitmap);
		}
	}

	/**
	 * Waits for a global layout, because the view has no size before then. It crops the bitmap to
	 * the view's aspect ratio: a 1000x500 source in a 300x300 view becomes a centered 500x500
	 * thumbnail. The listener removes itself after the first run, so the background is set only
	 * once.
	 */
	private static void setBitmapAsBackground(final View view,
			final Bitmap imageBitmap) {

		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {

						float srcHeight = imageBitmap.getHeight();
						float srcWidth = imageBitmap.getWidth();
						float srcRatio = srcWidth / srcHeight;

						float dstHeight = view.getHeight();
						float dstWidth = view.getWidth();
						float dstRatio = dstWidth / dstHeight;

						if (srcRatio > dstRatio) {
							dstWidth = dstRatio * srcHeight;
							dstHeight = srcHeight;
						} else {
							dstHeight = srcWidth / dstRatio;
							dstWidth = srcWidth;
						}

						Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(
								imageBitmap, (int) dstWidth, (int) dstHeight);

						HelperImage.setBackgroundDrawable(view, scaledBitmap);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							view.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
						}
					}
				});
	}

	/**
	 * If a cover URI is stored, that image is shown directly. Otherwise the avatar is requested at
	 * half the screen width, blurred and saved, then read back from its saved URI and shown. The
	 * asynchronous branch updates the view only after the download completes.
	 */
	public static void setBackground(final View coverView,
			String userAvatarPath, Activity activity) {

		int imageSize = activity.getWindowManager()
				.getDefaultDisplay().getWidth() / 2;

		if (!Preferences.getCoverImageUri().isEmpty()) {
			Bitmap coverBm = TakePhotoUtils.getInstance().getBitmap(
					Uri.parse(Preferences.getCoverImageUri()));
			setBitmapIntoView(coverView, coverBm);
		} else {

			String url = HelperImage.getRealPathFromURI(Uri
					.parse(userAvatarPath));

			String destUrl = AppUtil.getStringRes(R.string.url_avatar_base)
					+ String.format(
							AppUtil.getStringRes(R.string.url_resize_img), url,
							imageSize, imageSize);
			L.v(destUrl);
			ImageLoader imageLoader = HelperImage.getImageLoader();
			DisplayImageOptions options = HelperImage.getImageLoaderOptions();
			imageLoader.loadImage(destUrl, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							super.onLoadingComplete(imageUri, view,
									loadedImage);

							Uri bluredAvatar = getBluredImageUri(coverView, loadedImage);

							Bitmap bluredAvatarBm = TakePhotoUtils
									.getInstance().getBitmap(bluredAvatar);

							setBitmapIntoView(coverView, bluredAvatarBm);

						}
					});
		}

	}

	/**
	 * An ImageView gets the bitmap as its content right away; any other view gets it as a cropped
	 * background once layout finishes.
	 */
	private static void setBitmapIntoView(View view, Bitmap bluredAvatarBm) {
		if(view instanceof ImageView){
			((ImageView)view).setImageBitmap(bluredAvatarBm);
		}else{
			setBitmapAsBackground(view, bluredAvatarBm);
		}
	}

}
