/*
 * Static helpers shared by the app's screens: text composers for request and profile labels, map
 * math (building LatLngBounds of a given size around a center, proximity tests for markers and
 * positions, distance wrappers over Location.distanceBetween), action bar and dialog setup, date
 * reformatting, and media file paths and video duration. The class holds no mutable state; a few
 * methods read the stored user location or user id from Preferences. The dialog overloads all
 * funnel into the seven-argument showSimpleDialog, the distance overloads into the four-double
 * version, and getOutputMediaFileUri into getOutputMediaFile.
 */
package com.ic.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.ic.R;
import com.ic.objects.LocationShortInfo;
import com.ic.objects.MarkerInfo;
import com.ic.objects.MediaObject;
import com.ic.objects.RequestInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class HelperCommon {

	/**
	 * Relative tolerance for the bounds search: each edge search stops once its measured distance
	 * is within 1% of the target half distance.
	 */
	private static final float ACCURACY = 0.01f;

	/**
	 * Per-axis tolerance in degrees for isSimilarCoordinate; two coordinates match only when they
	 * differ by strictly less than this.
	 */
	private static final double DELTA = 0.000005;

	/**
	 * Threshold in degrees for areMarkersTooClose; the larger of the latitude span and half the
	 * longitude span must fall below it.
	 */
	private static final double MIN_DELTA = 0.003;

    /**
     * Subfolder under the public Pictures directory where getOutputMediaFile builds its paths,
     * read from the app_name string resource when the class is initialised.
     */
    private static final String MEDIA_FOLDER = AppUtil.getStringRes(R.string.app_name);

	// initial coordinate offset used when searching for the edges of the bounds
	private static final double ASSUMED_INIT_LATLNG_DIFF = 1d;

	/**
	 * Only a null check; any non-null GoogleMap counts as initialised.
	 */
	public static boolean isMapInitialized(GoogleMap mapController) {
		return mapController != null;
	}

//region MARKER SELECTION
/****************************************************************************
MARKER SELECTION
****************************************************************************/

    /**
     * Get marker resource depending on requested type
     */
    public static int getMarkerByTypeMap(int type) {
        // Any type other than Constants.PHOTO, including unknown values, maps to the video marker.
        return type == Constants.PHOTO ? R.drawable.marker_photo : R.drawable.marker_video;
    }

    /**
     * Get marker resource depending on requested type
     */
    public static int getMarkerByTypeList(int type) {
        // Same rule as getMarkerByTypeMap, but with the drawables used in lists.
        return type == Constants.PHOTO ? R.drawable.marker_poto_02 : R.drawable.video;
    }

//endregion

/****************************************************************************
COMPOSERS
****************************************************************************/
    /**
     * Compose formatted string "Member since ..."
     */
    public static CharSequence composeSinceText(String from) {
        return "Member since " + from;
    }

    /**
     * Prepare text to be shown in profile activity as a request's title
     */
	public static String composeCreatorTypeText(String username, int requestType) {
		// Any requestType other than Constants.PHOTO reads as a video request; the text ends with
		// " of" so the caller can append what is to be captured, e.g. username u with PHOTO gives
		// "u wants you to take a photo of".
		return new StringBuilder().append(username).append(" wants you to ")
				.append(requestType == Constants.PHOTO ? "take a photo" : "capture a video").append(" of")
				.toString();
	}

	/**
	 * Concatenates karma and time to form "at ... for ..."
	 */
	public static CharSequence composeWhenKarmaTvText(String created, int karma) {
		// The raw created string is formatted by HelperTime.formatWhenRequestCreated before the
		// karma number is appended.
		return "at " + HelperTime.formatWhenRequestCreated(created)
				+ " for " + karma;
	}

    /**
     * Method to get bounds of requested region size
     *
     * @param center
     * @param latDistance distance along latitude to be on map
     * @param lngDistance distance along longitude to be on map
     * @return bounds of region with requested distances horizontally and vertically
     */
	public static LatLngBounds boundsWithCenterAndLatLngDistance(LatLng center, float latDistance, float lngDistance) {
		// The requested distances span the whole region, so each side of the center gets half: a
		// 2000 m latDistance becomes 1000 m north and 1000 m south, and the north search stops
		// once the measured distance is within 10 m (1% of 1000 m).
		latDistance /= 2;
		lngDistance /= 2;
		LatLngBounds.Builder builder = LatLngBounds.builder();
		// Single-slot output array reused by every Location.distanceBetween call below; the result
		// in metres lands in distance[0].
		float[] distance = new float[1];
		boolean hasSolution;
		double assumedLatDiff;
		LatLng point;

        // @formatter:off
        // find edge points by latitude and longitude
        // for each edge the offset is doubled until it passes the required distance
        // then the particular point is found by half-interval search
        // @formatter:on

		// EAST
		hasSolution = false;
		double leftBound = 0d;
		assumedLatDiff = ASSUMED_INIT_LATLNG_DIFF;
		do {
			// + east
			Location.distanceBetween(center.latitude, center.longitude, center.latitude, center.longitude
					+ assumedLatDiff, distance);
			// Too short: before any overshoot the offset doubles (1°, 2°, 4°...) while leftBound
			// remembers the last short offset; after an overshoot it steps forward by half the gap
			// to the previous offset.
			if (distance[0] - lngDistance < 0) {
				if (!hasSolution) {
					leftBound = assumedLatDiff;
					assumedLatDiff *= 2;
				}
				else {
					double tmp = assumedLatDiff;
					assumedLatDiff += (assumedLatDiff - leftBound) / 2;
					leftBound = tmp;
				}
			}
			else {
				// Too far: the offset is pulled halfway back toward leftBound, and from now on
				// short results step forward instead of doubling.
				assumedLatDiff -= (assumedLatDiff - leftBound) / 2;
				hasSolution = true;
			}
		} while (Math.abs(distance[0] - lngDistance) > lngDistance * ACCURACY);
		// Offsets are degrees of longitude; the east offset is mirrored for the west edge because
		// along one parallel the distance is the same in both directions.
		point = new LatLng(center.latitude, center.longitude + assumedLatDiff);
		builder.include(point);
		// WEST
		point = new LatLng(center.latitude, center.longitude - assumedLatDiff);
		builder.include(point);

        // NORTH
		hasSolution = false;
		double upBound = 0d;
		assumedLatDiff = ASSUMED_INIT_LATLNG_DIFF;
		do {
			// + north
			Location.distanceBetween(center.latitude, center.longitude, center.latitude + assumedLatDiff,
					center.longitude, distance);
			// Same doubling-then-narrowing search as the east edge, but along the meridian with
			// latitude offsets.
			if (distance[0] - latDistance < 0) {
				if (!hasSolution) {
					upBound = assumedLatDiff;
					assumedLatDiff *= 2;
				}
				else {
					double tmp = assumedLatDiff;
					assumedLatDiff += (assumedLatDiff - upBound) / 2;
					upBound = tmp;
				}
			}
			else {
				assumedLatDiff -= (assumedLatDiff - upBound) / 2;
				hasSolution = true;
			}
		} while (Math.abs(distance[0] - latDistance) > latDistance * ACCURACY);
		point = new LatLng(center.latitude + assumedLatDiff, center.longitude);
		builder.include(point);
		// South
		hasSolution = false;
		double downBound = 0d;
		assumedLatDiff = ASSUMED_INIT_LATLNG_DIFF;
		// South gets its own search instead of reusing the north offset; on the ellipsoid used by
		// Location.distanceBetween a degree of latitude covers slightly different distances north
		// and south of the center.
		do {
			// - south
			Location.distanceBetween(center.latitude, center.longitude, center.latitude - assumedLatDiff,
					center.longitude, distance);
			if (distance[0] - latDistance < 0) {
				if (!hasSolution) {
					downBound = assumedLatDiff;
					assumedLatDiff *= 2;
				}
				else {
					double tmp = assumedLatDiff;
					assumedLatDiff += (assumedLatDiff - downBound) / 2;
					downBound = tmp;
				}
			}
			else {
				assumedLatDiff -= (assumedLatDiff - downBound) / 2;
				hasSolution = true;
			}
		} while (Math.abs(distance[0] - latDistance) > latDistance * ACCURACY);
		point = new LatLng(center.latitude - assumedLatDiff, center.longitude);
		builder.include(point);

		// The builder returns the smallest bounds containing the four edge points.
		return builder.build();
	}

	// location is treated as empty when both latitude and longitude are zero
	public static boolean isLocationEmpty() {
		return isLocationEmpty(Preferences.getLatLng());
	}

	public static boolean isLocationEmpty(LatLng location) {
		// Exact comparison with 0.0, so a point merely near 0,0 does not count as empty.
		return location.latitude == 0d && location.longitude == 0d;
	}

	/**
	 * Sets up proper appearance of action bar (according to design)
	 */
	public static void initSuccessfulActionBar(FragmentActivity parent, Fragment menuListener, String title) {
// icon
		setActionBarIcon(parent, new ColorDrawable(AppUtil.getColorRes(android.R.color.transparent)));
// title
		parent.setTitle(title);
// bg
		parent.getActionBar().setBackgroundDrawable(AppUtil.getDrawableRes(R.drawable.bitmap_green_stripe));
// back arrow
		parent.getActionBar().setHomeButtonEnabled(false);
		// Up is shown while the home button itself is disabled; setupBackButton then replaces the
		// image beside the home view with the check icon.
		parent.getActionBar().setDisplayHomeAsUpEnabled(true);
		HelperCommon.setupBackButton(parent, R.drawable.icon_check_ab);
// menu
		if (menuListener != null)
			menuListener.setHasOptionsMenu(true);
	}

	public static void setActionBarIcon(FragmentActivity activity, Drawable icon) {
		activity.getActionBar().setIcon(icon);
	}

	public static void setupBackButton(FragmentActivity parent, int resId) {
		// Relies on the platform action bar layout: the android.R.id.home view must exist and its
		// parent must have an ImageView as first child, otherwise this throws a
		// NullPointerException or ClassCastException.
		ViewGroup homeParent = (ViewGroup) parent.findViewById(android.R.id.home).getParent();
		ImageView image = (ImageView) homeParent.getChildAt(0);

		image.setImageDrawable(parent.getResources().getDrawable(resId));
	}

	public static String convertDistance(double distance) {
		// Truncates toward zero and then uses integer division, so 999.9 gives "999m" and 1999
		// gives "1km", not "2km".
		int iDistance = (int) distance;

		return iDistance < 1000 ? iDistance + "m" : (iDistance / 1000) + "km";
	}

	public static void openSocialPage(String link, Activity activity) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link));
		activity.startActivity(browserIntent);
	}

	public static void showSimpleDialog(Context context, String message) {
		// The overloads fill defaults down to the seven-argument form: no title, not cancelable, a
		// listener that only dismisses, and 0 for both button texts, meaning the platform strings.
		HelperCommon.showSimpleDialog(context, null, message, false, null);
	}

	public static void showSimpleDialog(Context context, String title, String message) {
		HelperCommon.showSimpleDialog(context, title, message, false, null);
	}

	public static void showSimpleDialog(Context context, String title, String message, boolean isCancelable,
			DialogInterface.OnClickListener listener) {
		HelperCommon.showSimpleDialog(context, title, message, isCancelable, listener, 0);
	}

	public static void showSimpleDialog(Context context, String title, String message, boolean isCancelable,
			DialogInterface.OnClickListener listener, int strPositiveText) {
		HelperCommon.showSimpleDialog(context, title, message, isCancelable, listener, strPositiveText, 0);
	}

	public static void showSimpleDialog(Context context, String title, String message, boolean isCancelable,
			DialogInterface.OnClickListener listener, int strPositiveText, int strNegativeText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);

		if (message != null)
			builder.setMessage(message);

		// A null listener becomes one that only dismisses, so the button always closes the dialog.
		if (listener == null)
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			};

		// Cancelable dialogs get two buttons, positive with the caller's listener and negative
		// that cancels; 0 for either text id falls back to the platform OK and No strings.
		if (isCancelable) {
			builder.setPositiveButton(strPositiveText == 0 ? android.R.string.ok : strPositiveText, listener);
			builder.setNegativeButton(strNegativeText == 0 ? android.R.string.no : strNegativeText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		}
		else
			builder.setNeutralButton(android.R.string.ok, listener);

		// A non-cancelable dialog has only a neutral OK button carrying the listener, ignoring
		// both text ids, and neither Back nor a touch outside closes it.
		builder.setCancelable(isCancelable);
		builder.create().show();
	}

	public static boolean areMarkersTooClose(Set<Marker> markersData, boolean includeMyLocation) {
		// Sentinels outside any valid coordinate, so the first position replaces them; with an
		// empty set and includeMyLocation false the spans stay negative and the method returns
		// true.
		double minLat = 9999;
		double maxLat = -9999;
		double minLon = 9999;
		double maxLon = -9999;

		for (Marker item : markersData) {
			LatLng curPosition = item.getPosition();
			minLat = Math.min(minLat, curPosition.latitude);
			minLon = Math.min(minLon, curPosition.longitude);
			maxLat = Math.max(maxLat, curPosition.latitude);
			maxLon = Math.max(maxLon, curPosition.longitude);
		}

		// Widens the extent with the user location stored in Preferences.
		if (includeMyLocation) {
			minLat = Math.min(minLat, Preferences.getLat());
			minLon = Math.min(minLon, Preferences.getLon());
			maxLat = Math.max(maxLat, Preferences.getLat());
			maxLon = Math.max(maxLon, Preferences.getLon());
		}
		double curLatDistance = maxLat - minLat;
		// The longitude span is halved before comparison, e.g. spans of 0.002 lat and 0.005 lon
		// give max(0.002, 0.0025) = 0.0025 < 0.003, so the markers count as too close.
		double curLongDistance = (maxLon - minLon) / 2;
		return Math.max(curLatDistance, curLongDistance) < MIN_DELTA;
	}

	/**
	 * Both formats use Locale.US, so month and day names are read and written in English on every
	 * device. A string that does not match fromFormat gives "".
	 */
	public static String getFormatedDate(String from, String fromFormat, String toFormat) {
		DateFormat format = new SimpleDateFormat(fromFormat, Locale.US);
		Date date = null;

		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields such as a 13th month
			// roll over instead of causing the "" result.
			date = format.parse(from);
		}
		catch (ParseException e) {
			return "";
		}
		DateFormat outPutFormat = new SimpleDateFormat(toFormat, Locale.US);

		return outPutFormat.format(date);
	}

	/**
	 * Type codes accepted by getOutputMediaFile and getOutputMediaFileUri.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(int type) {
		File mediaFile = null;
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				MEDIA_FOLDER);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				L.e("failed to create directory");
				// Null when the folder is missing and cannot be created.
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Names are IMG_ or VID_ plus the yyyyMMdd_HHmmss timestamp, so two requests of the same
		// type within one second yield the same path; only the path is built, no file is created.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		}
		else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		}
		else {
			// Any other type code gives null.
			return null;
		}

		return mediaFile;
	}

	/** Null when getOutputMediaFile gives no file. */
	public static Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	public static String sharedLink() {
		return "http://api2.app.example/i2i/?r=" + AppUtil.getMD5(Preferences.getUI());
	}

	public static String setAddress(MediaObject item) {
		String sp = ",\n";

		// If AppUtil.isEmpty reports either part empty, the ",\n" separator is dropped and city
		// and street are concatenated directly.
		if(AppUtil.isEmpty(item.address.city) || AppUtil.isEmpty(item.address.street))
			sp = "";
		return item.address.city + sp + item.address.street;
	}

	public static CharSequence setStringOrEmpty(String str) {
		return AppUtil.isEmpty(str) ? "" : str;
	}

	/**
	 * Hack to show either [address field if it's not empty] or [address
	 * object].
	 */
	public static CharSequence setAddressFromFieldOrFromObject(RequestInfo item) {
		// Prefers address.full when the address object exists and its full text is non-empty;
		// otherwise falls back to the separate Address field.
		return item.address != null && !AppUtil.isEmpty(item.address.full) ? item.address.full : item.Address;
	}

	public static long getVideoLength(String path) {
		// A path that AppUtil.isEmpty flags gives a length of 0 without opening a retriever.
		if (AppUtil.isEmpty(path))
			return 0;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// The duration string has already been read, so a failure to release is only logged and
		// the computation continues.
		try {
			retriever.release();
		} catch (IOException e) {
			L.e(e);
		}

		// The duration metadata is in milliseconds. The method returns the whole length in
		// seconds: 125000 ms gives 0 h, 2 min, 5 s, and a result of 125.
		long timeInSeconds = Long.parseLong(time) / 1000;
		long hours = timeInSeconds / 3600;
		long minutes = (timeInSeconds - hours * 3600) / 60;
		long seconds = timeInSeconds - (hours * 3600 + minutes * 60);
		return hours * 3600 + minutes * 60 + seconds;
	}

	public static void removeActionBarMenu(Menu menu, Activity context) {
		final int size = menu.size();

		// Every item is hidden rather than removed, so the menu keeps its items and they can be
		// made visible again.
		for (int i = size - 1; i >= 0; i--) {
			menu.getItem(i).setVisible(false);
		}
	}

	public static float distanceBetween(CameraPosition first, CameraPosition second) {
		// Compares only the camera targets; zoom, tilt and bearing play no part.
		return distanceBetween(first.target, second.target);
	}

	public static float distanceBetween(LatLng first, LatLng second) {
		return distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude);
	}

	public static float distanceBetween(LatLng first, LocationShortInfo second) {
		return distanceBetween(first.latitude, first.longitude, second.Lat, second.Lon);
	}

	public static float distanceBetween(double lat1, double lng1, double lat2, double lng2) {
		// If Location.distanceBetween throws, the error is logged and the zero-initialised slot
		// makes the result 0.
		float[] distance = new float[1];
		try {
			Location.distanceBetween(lat1, lng1, lat2, lng2, distance);
		}
		catch (Exception e) {
			L.e(e);
		}
		return distance[0];
	}

	public static boolean isUserAnonymous(MarkerInfo contact) {
		// A null contact counts as anonymous.
		return contact == null || isUserAnonymous(contact.getUI());
	}

	public static boolean isUserAnonymous(String UI) {
		// An id that AppUtil.isEmpty flags, or the literal "0", means anonymous.
		return AppUtil.isEmpty(UI) || UI.equals("0");
	}

	public static boolean isSimilarPositon(LatLng position, LatLng position2) {
		// Latitude and longitude are compared independently, each strictly within DELTA degrees.
		return isSimilarCoordinate(position.latitude, position2.latitude)
				&& isSimilarCoordinate(position.longitude, position2.longitude);
	}

	private static boolean isSimilarCoordinate(double first, double second) {
		return Math.abs(first - second) < DELTA;
	}
}
