/*
 * Reserves a timestamped JPEG file for one capture, records its path under a default preference,
 * and launches either the camera, which writes into that file, or the gallery picker. The save
 * methods then decode the file with a reduced sample size, resize it to a 640-pixel longer side,
 * rotate it by its EXIF orientation and overwrite the file. The gallery path first copies the
 * picked image into the reserved file and then reuses the same file-based step. All callers share
 * the singleton's imageFile, so a launch call should come before a save call. When imageFile is
 * still null, the save methods rebuild it from the stored preference path.
 */
package com.ic.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;

public class TakePhotoUtils {
    public final static int GET_PHOTO = 0;
    public final static int GET_THUMB = 1;

    /**
     * Default-preference key under which createImageName stores the reserved file's path. The save
     * methods read it back when imageFile is null.
     */
    public static final String PREF_IMAGE_NAME = "pref_image_name";
    public static final String PREF_IMAGE_THUMB_NAME = "pref_image_thumb_name";
    
    /**
     * MAX_SIDE is the longer-side target passed to the resize. MIN_SIDE is the minSideLength used
     * when choosing the sample size.
     */
    public final static int MAX_SIDE = 640;
    public final static int MIN_SIDE = 640;

    /**
     * Longer-side limit used for thumbnails in savePhotoAndGetThumbnail(Bitmap).
     */
    public final static int THUMB_MAX_SIDE = 320;
    public final static int THUMB_MIN_SIDE = 240;
    public final static int THUMB_MAX_NUM_PIXELS = 320 * 240;
    
    /**
     * Sentinel for computeSampleSize that switches off the pixel-count limit or the side limit.
     */
    public final static int UNCONSTRAINED = -1;
    /**
     * Pixel budget of 409,600 used to derive the initial sample size.
     */
    public final static int TARGET_MAX_NUM_PIXELS = 640 * 640;

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Read once when the class is initialised, so it keeps whatever AppUtil.getContext() returns
     * at that moment. It is used for the content resolver and the private media directory.
     */
    private static Context context = AppUtil.getContext();
    /**
     * Eagerly created singleton, so every caller reads and replaces the same imageFile.
     */
    private static final TakePhotoUtils instance = new TakePhotoUtils();

    /**
     * File reserved by the most recent createImageName call. It stays null in this instance until
     * a launch method runs.
     */
    private File imageFile;

    private TakePhotoUtils() {
    }

    public static TakePhotoUtils getInstance() {
        return instance;
    }

    /**
     * The file is reserved before the intent is built because its URI goes into EXTRA_OUTPUT. The
     * result arrives in the activity's onActivityResult with requestCode.
     */
    public void launchCamera(Activity activity, int requestCode) {
        createImageName();

        Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

        activity.startActivityForResult(takePictureFromCameraIntent, requestCode);
    }

    /**
     * Same as launchCamera(Activity, int), but the result goes to the fragment's onActivityResult.
     */
    public void launchCamera(Fragment fragment, Activity activity, int requestCode) {
        createImageName();

        Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

        fragment.startActivityForResult(takePictureFromCameraIntent, requestCode);
    }

    /**
     * Reserves a file even though the picker does not write to it. savePhotoAndGetBitmap(Uri)
     * later copies the picked image into that file.
     */
    public void launchGallery(Activity activity, int requestCode) {
        createImageName();
        Intent takePictureFromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(takePictureFromGalleryIntent, requestCode);
    }

    /**
     * Opens the URL stream and decodes the whole image at sample size 1 as RGB_565, which uses 2
     * bytes per pixel. Returns null on a malformed URL, an I/O error or data that cannot be
     * decoded.
     */
    public Bitmap getPhotoFromServerBySize(String uri, int width, int height) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            URL pictureURL = new URL(uri);
            L.d("pictureURL = " + pictureURL);
            InputStream in = pictureURL.openStream();
            bm = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (MalformedURLException e) {
            L.e(e);
        } catch (IOException e) {
            L.e(e);
        }
        return bm;
    }

    /**
     * Builds the name from the current time in milliseconds, so a time of 1234 gives "1234.jpeg".
     * Two calls in the same millisecond produce the same name, and createNewFile leaves an
     * existing file in place.
     */
    private void createImageName() {
        long timeNow = System.currentTimeMillis();
        String name = timeNow + ".jpeg";

        // check external storage status
        if (AppUtil.isMediaStorageMounted()) {
            L.d("MOUNTED");
            imageFile = new File(AppUtil.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        }
        else {
            L.d("UNMOUNTED");
            File imageDir = new ContextWrapper(context).getDir("media", Context.MODE_PRIVATE);
            imageFile = new File(imageDir, name);
        }
        // The path is stored before the file is created, so the preference holds it even if
        // createNewFile fails and only logs.
        AppUtil.putDefaultPref(PREF_IMAGE_NAME, imageFile.toString());

        try {
            imageFile.createNewFile();
        } catch (IOException e) {
            L.e(e);
        }

        L.d("imageFile = " + imageFile);
        L.d("imageFile.getParentFile().exists() = " + imageFile.getParentFile().exists());
        if (!imageFile.getParentFile().exists()) {
            L.d("imageFile.getParentFile().mkdirs() = " + imageFile.getParentFile().mkdirs());
        }
        L.d("imageFile.isDirectory() = " + imageFile.isDirectory());
    }

    /**
     * Round-trips the bitmap through a PNG byte array (lossless, so the quality of 100 has no
     * effect) to get a fresh decoded copy. That copy is saved under the internal files directory,
     * with title as the file name, and the file URI is returned.
     */
    public Uri savePhotoAndGetUri(Bitmap photoMap, String title) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        photoMap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();
        Bitmap sizedPhoto = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

        File file = new File(AppUtil.getContext().getFilesDir(), title);
        AppUtil.savePicture(file, sizedPhoto);
        L.e("title Uri = " + file);
        return Uri.fromFile(file);
    }

    /**
     * Falls back to the stored preference path when no capture was started in this instance.
     * Returns null when the file is missing or holds no picture. Otherwise the file is overwritten
     * with the scaled, rotated bitmap.
     */
    public Bitmap savePhotoAndGetBitmap() {
        Bitmap bitmap = null;

        if (imageFile == null) {
            L.i("imageFile == null");
            imageFile = new File(AppUtil.getDefaultPrefString(PREF_IMAGE_NAME));
            L.i("stored image file = " + imageFile);
        }

        if (imageFile.exists()) {

            // Uses MIN_SIDE for sample-size selection, the 640×640 pixel budget, and MAX_SIDE for
            // the final resize.
            bitmap = scalePhoto(imageFile, MIN_SIDE, MAX_SIDE, TARGET_MAX_NUM_PIXELS);

            L.d("file = " + imageFile);

            // Overwrites the captured file with the scaled and rotated bitmap, so later reads of
            // the path get the reduced image.
            AppUtil.savePicture(imageFile, bitmap);

        }
        else {
            L.w("imageFile.exists() == false");
        }
        return bitmap;
    }

    /**
     * Saves the capture like savePhotoAndGetBitmap() and returns a copy at most THUMB_MAX_SIDE on
     * its longer side, or null when there is no capture.
     */
    public Bitmap savePhotoAndGetThumbnail() {
        Bitmap bitmap = savePhotoAndGetBitmap();
        return bitmap == null ? null : savePhotoAndGetThumbnail(bitmap);
    }

    /**
     * Returns a copy of the bitmap at most THUMB_MAX_SIDE on its longer side.
     */
    public Bitmap savePhotoAndGetThumbnail(Bitmap bitmap) {
        return AppUtil.resizeBitmapAspectRatioAndRotate(bitmap, THUMB_MAX_SIDE, null);
    }

    /**
     * Copies the picked image into the reserved file as JPEG at quality 100, then reuses the
     * file-based path to scale it. Read and write errors are only logged, and an item that is not
     * a picture is not copied; scaling still runs on whatever the file holds.
     */
    public Bitmap savePhotoAndGetBitmap(Uri uri) {
        if (imageFile == null) {
            L.i("imageFile == null");
            imageFile = new File(AppUtil.getDefaultPrefString(PREF_IMAGE_NAME));
            L.i("stored image file = " + imageFile);
        }

        try {

            InputStream imageStream = context.getContentResolver().openInputStream(uri);

            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();

            if (bitmap != null) {
                // try-with-resources closes the output stream even if compress throws.
                try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                }
            }

        } catch (FileNotFoundException e1) {
            L.e(e1);
        } catch (IOException e) {
            L.e(e);
        }

        // Always delegates to the file-based method, even after a read error, so the result
        // reflects whatever the reserved file currently holds.
        return savePhotoAndGetBitmap();
    }

    /**
     * Decodes the item at full size with no sampling. Returns null on an I/O error or undecodable
     * content.
     */
    public Bitmap getBitmap(Uri uri) {
        InputStream imageStream;
        Bitmap bitmap = null;
        try {
            imageStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        } catch (IOException e) {
            L.w(e);
        }

        return bitmap;
    }

    /**
     * Decodes the picture with a reduced sample size, then resizes it to {@code maxSideLength} and rotates it by its
     * EXIF orientation.
     */
    private Bitmap scalePhoto(File pictureFile, int minSideLength, int maxSideLength, int maxNumOfPixels) {
        L.d("pictureFile = " + pictureFile.getPath() + ", minSideLength = " + minSideLength + ", maxNumOfPixels = "
                + maxNumOfPixels);
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap src;
        String exifOrientation = "";
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.fromFile(pictureFile), "r");

            // Read EXIF orientation
            try {
                // If reading EXIF fails, the orientation stays "" and the resize step receives
                // that empty value.
                exifOrientation = AppUtil.getExifOrientation(pictureFile.getAbsolutePath());
            } catch (IOException e) {
                L.e(e);
            }

            // Calculate and set inSampleSize (decide how much to scale down the image)
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            // For a 3264×2448 photo, the initial size is ceil(sqrt(7,990,272 / 409,600)) =
            // ceil(4.42) = 5. The rounded size is min(5, 3) = 3, which is below 5, so the result
            // is 5. The decoder rounds a sample size down to a power of two, so it decodes at 4,
            // which is about 816×612.
            int scaleFactor = computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);

            // Factors below 4 decode at full resolution. For 1920×1080 the computed factor is 3,
            // so the image is decoded at 1920×1080 and only the later resize shrinks it.
            if (scaleFactor < 4) {
                options.inSampleSize = 1;
            }
            else {
                options.inSampleSize = scaleFactor;
            }
            L.d("computeSampleSize return = " + options.inSampleSize);

            // Start reading image and rescale
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            src = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            // An empty or undecodable file gives no bitmap, and so null here.
            if (src == null) {
                return null;
            }

            L.d("source.getHeight() = " + src.getHeight() + " source.getWidth() = " + src.getWidth());

        } catch (FileNotFoundException e1) {
            L.e(e1);
            // A file that cannot be opened yields null here too.
            return null;
        } finally {
            // The descriptor is closed on every path once decoding is over.
            try {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                L.e(e);
            }
        }
        // Runs after the finally block, so the descriptor is already closed. The decoded bitmap is
        // brought down to a 640-pixel longer side and rotated.
        Bitmap bitmap = AppUtil.resizeBitmapAspectRatioAndRotate(src, maxSideLength, exifOrientation);
        L.d("returned bitmap.getHeight() = " + bitmap.getHeight() + " bitmap.getWidth() = " + bitmap.getWidth());
        return bitmap;
    }

    /**
     * The initial size is the square root of the pixel count over the budget, rounded up. The
     * rounded size is the smaller of width and height divided by minSideLength, each rounded down.
     * The rounded size replaces the initial one only when it is at least as large and the side
     * limit is set. For 1280×1280 both are 2, giving 2. With both limits UNCONSTRAINED the result
     * is 1. With only the side limit UNCONSTRAINED, the value 128 never replaces the initial size.
     */
    private int computeSampleSize(double width, double height, int minSideLength, int maxNumOfPixels) {
        int initialSize;
        if (maxNumOfPixels == UNCONSTRAINED) {
            initialSize = 1;
        }
        else {
            initialSize = (int) Math.ceil(Math.sqrt(width * height / maxNumOfPixels));
        }

        int roundedSize;
        if (minSideLength == UNCONSTRAINED) {
            roundedSize = 128;
        }
        else {
            roundedSize = (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
        }

        if (roundedSize >= initialSize) {
            if (maxNumOfPixels == UNCONSTRAINED && minSideLength == UNCONSTRAINED) {
                initialSize = 1;
            }
            else if (minSideLength != UNCONSTRAINED) {
                initialSize = roundedSize;
            }
        }
        return initialSize;
    }
}
