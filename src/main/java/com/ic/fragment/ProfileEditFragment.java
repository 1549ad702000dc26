/*
 * Lets the user edit name, address, email and password, and pick a new avatar or cover image from
 * the camera or gallery, then sends the changes to the server. onCreateView fills the fields from
 * HelperRequest.getUserInfo(), draws the current cover and avatar from Preferences, and registers
 * a local receiver for PHOTO_EDIT_ACTION. A context-menu choice launches the camera or gallery
 * through TakePhotoUtils and records in isCoverImage which image is being replaced. The result
 * arrives through the receiver or the public onTakeResult methods; it either blurs the cover or
 * stores the avatar in imageUri and bitmapForProfile. Save validates the fields, then
 * sendSetRequest uploads them with the scaled avatar and, on a valid response, updates Preferences
 * and MainActivity.
 */
package com.ic.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.helper.ClearCacheService;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.util.TakePhotoUtils;
import com.ic.helper.ValidatorFields;
import com.ic.objects.InEditUserInfo;
import com.ic.objects.Out;
import com.ic.objects.OutUserGet;
import com.ic.util.AppUtil;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for editing user info
 */
public class ProfileEditFragment extends Fragment {

    /**
     * Photo result code from camera
     */
    public static final int USER_PHOTO_FROM_CAMERA = 2;

    /**
     * Photo result code from gallery
     */
    public static final int USER_PHOTO_FROM_GALLERY = 3;

    /**
     * Cover's photo result code from camera
     */
    public static final int COVER_PHOTO_FROM_CAMERA = 4;

    /**
     * Cover's photo result code from gallery
     */
    public static final int COVER_PHOTO_FROM_GALLERY = 1;

    public static final long DELAY = 200L;

    /**
     * Max upload size for image
     */
    public static final int MAX_UPLOAD_SIZE = 640;

    /**
     * Key for extra value from Gallery
     */
    public static final String DATA_FROM_GALLERY = "data_from_gallery";

    /**
     * Key for extra flag is it result from Gallery
     */
    public static final String PHOTO_EDIT_FROM_GALLERY =
            "photo_edit_from_gallery";

    /**
     * Action for editing photo
     */
    public static final String PHOTO_EDIT_ACTION = "photo_edit_action";

    /**
     * Reference to helper take photo utils
     */
    private final TakePhotoUtils tpu = TakePhotoUtils.getInstance();

    /**
     * Root view
     */
    private View rootView;

    /**
     * Back ground and photo imageView
     */
    private ImageView photo, ivCover;

    /**
     * User info fields
     */
    private EditText username, location, email, password, passwordNew;

    /**
     * Reference to BroadcastReceiver
     */
    private BroadcastReceiver photoReceiver;

    /**
     * Reference to ProgressDialog and OutUserGet
     */
    private ProgressDialog progressDialog;
    /**
     * Shared model of the edited profile. createUserInfo overwrites its Username, Address and
     * Email with the field texts at each save, before the server answers, and the success callback
     * copies those values into Preferences.
     */
    private OutUserGet userInfo;

    /**
     * Flag of photo choosing
     */
    private boolean isCoverImage;

    /**
     * Uri of the saved image and bitmap for upload
     */
    private Uri imageUri;
    /**
     * Set by setImageUri whenever an avatar is picked and never cleared, so every later save
     * uploads it again. createBitmapForUpload replaces it with its scaled copy; a second save then
     * finds the long side already 640, giving a ratio of 1 and no change.
     */
    private Bitmap bitmapForProfile;

    /**
     * onClick listener for cover change button
     */
    View.OnClickListener onChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AppUtil.hideKeyboard(v);
            // Opens the menu built by onCreateContextMenu for this view, which offers the cover
            // items because initUI registered the change button.
            v.showContextMenu();
        }
    };

    /**
     * Set in onCreateView by casting getActivity(), so this fragment works only inside
     * MainActivity, and every later method relies on that cast having happened.
     */
    private MainActivity mainActivity;

    /**
     * onClick listener for save button
     */
    View.OnClickListener onSaveChangesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AppUtil.hideKeyboard(v);
            // Only a valid form is sent; invalid fields are left marked by the validators and
            // nothing is requested.
            if (isFieldValidate()) {
                sendSetRequest();
            }
        }
    };

    /**
     * onClick listener for imageView avatar
     */
    View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AppUtil.hideKeyboard(v);
            // The avatar view is registered in initUI, so this shows the avatar camera and gallery
            // items.
            v.showContextMenu();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fr_profile_edit,
                container, false);
        mainActivity = (MainActivity) getActivity();
        // Must be loaded before initUI, which writes userInfo's fields into the edit texts.
        userInfo = HelperRequest.getUserInfo();
        mainActivity.initActionBar(true,
                mainActivity.getString(R.string.edit_profile),
                this, false, false);
        HelperCommon.setActionBarIcon(mainActivity,
                AppUtil.getDrawableRes(R.drawable.ic_launcher_reverse));
        initUI();
        // Registered after initUI so that a broadcast handled right away finds photo, ivCover and
        // rootView already bound; onDestroyView unregisters this same instance.
        initPhotoEditReceiver();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The receiver is registered with each new view in onCreateView.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(photoReceiver);
        super.onDestroyView();
    }

    private void initUI() {
        View change = rootView.findViewById(R.id.change_btn);
        View saveChanges = rootView.findViewById(R.id.save_changes_btn);
        photo = (ImageView) rootView.findViewById(
                R.id.act_my_profile_edit_photo_iv);
        username = (EditText) rootView.findViewById(
                R.id.act_my_profile_edit_name_et);
        location = (EditText) rootView.findViewById(
                R.id.act_my_profile_edit_location_et);
        email = (EditText) rootView.findViewById(
                R.id.act_my_profile_edit_email_et);
        password = (EditText) rootView.findViewById(
                R.id.act_my_profile_edit_password_et);
        passwordNew = (EditText) rootView.findViewById(
                R.id.act_my_profile_edit_password_new_et);
        progressDialog = AppUtil.getProgressDialog(mainActivity,
                R.string.dialog_please_wait);
        // Pre-fills the three text fields; the two password fields start empty, which
        // validatePassword and sendSetRequest treat as no change.
        username.setText(userInfo.Username);
        location.setText(userInfo.Address);
        email.setText(userInfo.Email);
        // Both views must be registered, or the showContextMenu calls in the click listeners would
        // build no menu for them.
        registerForContextMenu(change);
        registerForContextMenu(photo);
        photo.setOnClickListener(onPhotoClickListener);
        change.setOnClickListener(onChangeClickListener);
        saveChanges.setOnClickListener(onSaveChangesClickListener);
        ivCover = (ImageView) rootView.findViewById(
                R.id.act_my_profile_edit_background_iv);
        // ivCover is looked up before these calls because setBackground and setUserImage draw into
        // it and into photo.
        setBackground();
        setUserImage();
    }

    private void initPhotoEditReceiver() {
        // The receiver reads the fragment's isCoverImage when the broadcast arrives, not from the
        // intent, so the target is whichever image was chosen last in onContextItemSelected.
        photoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                L.v("onReceive");
                // A missing flag reads as false from the Bundle, which sends the broadcast down
                // the camera path.
                boolean isFromGallery = intent.getExtras().
                        getBoolean(PHOTO_EDIT_FROM_GALLERY);
                if (isFromGallery) {
                    // The gallery path carries the picked image as a string extra, parsed back
                    // into a Uri here.
                    Uri data = Uri.parse(intent.getExtras().
                            getString(DATA_FROM_GALLERY));
                    // RESULT_OK is passed in fixed, so broadcasts never reach the error toast
                    // branch of either handler.
                    onTakeResultFromGallery(data, isCoverImage, Activity.RESULT_OK);
                } else {
                    onTakeResultFromCamera(intent, isCoverImage, Activity.RESULT_OK);
                }
            }
        };
        IntentFilter filter = new IntentFilter(PHOTO_EDIT_ACTION);
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(mainActivity).
                registerReceiver(photoReceiver, filter);
    }

    /**
     * Picks the cover in order: a stored cover URI is decoded and shown; otherwise, if the user
     * has an avatar, a blurred copy of it is used; with neither, the layout's default background
     * stays.
     */
    private void setBackground() {
        final RelativeLayout profileCard = (RelativeLayout) rootView.findViewById(R.id.act_profile_edit_root_rl);

        if (!Preferences.getCoverImageUri().isEmpty()) {            //if LocalUri exist
            HelperImage.getRealPathFromURI(Uri.parse(Preferences.getCoverImageUri()));
            Bitmap coverBm = TakePhotoUtils.getInstance().getBitmap(Uri.parse(Preferences.getCoverImageUri()));
            ivCover.setImageBitmap(coverBm);

        } else if (!Preferences.getAvatar().isEmpty()) {    //if user have some Avatar we will try to download it and bluring
            // Half the screen width, used as both width and height of the requested avatar; for
            // example, a 1080-pixel-wide display asks for 540 by 540.
            int imageSize = mainActivity.getWindowManager().getDefaultDisplay().getWidth() / 2;

            String userImage = Preferences.getUserImageUri();                       //restore local bitmap if it exist
            // A locally saved avatar is preferred, which avoids a download.
            Bitmap imageBitmap = TakePhotoUtils.getInstance().getBitmap(Uri.parse(userImage));

            if (imageBitmap != null) {
                Uri bluredAvatar = HelperImage.getBluredImageUri(ivCover, imageBitmap);
                Bitmap bluredAvatarBm = TakePhotoUtils.getInstance().getBitmap(bluredAvatar);
                ivCover.setImageBitmap(bluredAvatarBm);
                // The blue filter colour is applied only when a blurred avatar is shown, not when
                // a stored cover image is.
                profileCard.setBackgroundColor(getResources().getColor(R.color.background_filter_blue));
            } else {
                String url = HelperImage.getRealPathFromURI(Uri.parse(Preferences.getAvatar()));
                // Fills the url_resize_img template with the avatar path and the size twice, then
                // prefixes the avatar base URL.
                String destUrl = AppUtil.getStringRes(R.string.url_avatar_base)
                        + String.format(AppUtil.getStringRes(R.string.url_resize_img), url, imageSize, imageSize);
                L.v(destUrl);
                ImageLoader imageLoader = HelperImage.getImageLoader();
                DisplayImageOptions options = HelperImage.getImageLoaderOptions();
                // Loading is asynchronous, so the blur and the background colour are applied only
                // in the completion callback, after the view may already be on screen.
                imageLoader.displayImage(destUrl, ivCover, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Replaces the plain image that displayImage just put into ivCover with
                        // its blurred copy.
                        Uri bluredAvatar = HelperImage.getBluredImageUri(ivCover, loadedImage);  //we need set blurred image
                        Bitmap bluredAvatarBm = TakePhotoUtils.getInstance().getBitmap(bluredAvatar);
                        ivCover.setImageBitmap(bluredAvatarBm);
                        profileCard.setBackgroundColor(getResources().getColor(R.color.background_filter_blue));
                    }
                });
            }
        }
    }

    /**
     * Same source order as the cover: the locally saved avatar bitmap if it decodes, otherwise the
     * remote avatar from Preferences drawn by setRoundImageWithKarma.
     */
    private void setUserImage() {
        int size = mainActivity.getWindowManager().
                getDefaultDisplay().getWidth() / 2;

        String userImage = Preferences.getUserImageUri();
        Bitmap imageBitmap = TakePhotoUtils.getInstance().getBitmap(Uri.parse(userImage));

        if (imageBitmap != null) {
            // The bitmap is made mutable, darkened, then cut into a circle of half the screen
            // width with the fulfilled and rating values drawn around it.
            photo.setImageBitmap(HelperImage
                    .getRoundedShape(HelperImage.createDarkBitmapEffect(
                                    HelperImage.convertToMutable(imageBitmap)),
                            size, Preferences.getFulfilled(), Preferences.getRating(), false, false,
                            AppUtil.getColorRes(R.color.circle_karma_background_blue))
            );
        } else {
            HelperImage.setRoundImageWithKarma(photo,
                    Preferences.getAvatar(),
                    Preferences.getFulfilled(),
                    Preferences.getRating(),
                    false, size, true, null,
                    AppUtil.getColorRes(R.color.circle_karma_background_blue));
        }
    }

    /**
     * Validation of the edit fields after button 'Save' is pushed
     *
     * @return true if username, email, address are not empty and
     * the old password is given whenever a new password is given
     */
    private boolean isFieldValidate() {
        // Only these three fields must be non-empty; the passwords are checked separately by
        // validatePassword.
        List<TextView> validateViews = new ArrayList<>();
        validateViews.add(username);
        validateViews.add(location);
        validateViews.add(email);
        ValidatorFields vf = new ValidatorFields(validateViews);
        vf.validateFields();
        // Because of the short-circuit &&, validatePassword runs only when no field is empty, so
        // the password error is neither set nor cleared while another field is blank.
        return !vf.isEmptyFields() && validatePassword();
    }

    private boolean validatePassword() {
        boolean result = true;
        String passwordOld = password.getText().toString();
        String passNew = passwordNew.getText().toString();
        // Fails only when a new password is typed without the old one; both empty, or only the old
        // one given, passes and clears any earlier error.
        if (!AppUtil.isEmpty(passNew) && AppUtil.isEmpty(passwordOld)) {
            password.setError(AppUtil.getStringRes(R.string.error_empty_field));
            result = false;
        } else {
            password.setError(null);
        }
        return result;
    }

    protected void sendSetRequest() {
        // Runs first so that the InEditUserInfo built below carries the current texts of the
        // fields, not the values loaded at startup.
        createUserInfo();
        String sessionToken = Preferences.getT();
        String passOld = password.getText().toString();
        String passNew = passwordNew.getText().toString();
        // Blank password fields are sent as null rather than as empty strings, so a save without a
        // password change sends neither password.
        if (passNew.length() == 0) {
            passNew = null;
        }
        if (passOld.length() == 0) {
            passOld = null;
        }
        final InEditUserInfo editUser = new InEditUserInfo(sessionToken,
                userInfo, "", passOld, passNew);
        // Must run before avatar_type is set, because it is what fills editUser.avatar when an
        // avatar was picked.
        createBitmapForUpload(editUser);
        // avatar_type is null when no avatar goes out and an empty string when one does.
        editUser.avatar_type = AppUtil.isEmpty(editUser.avatar) ? null : "";
        editUser.FI = null;
        editUser.GI = null;
        editUser.TI = null;
        // Requester shows the dialog only when the request goes out, and its task dismisses it.
        Requester.editUser(editUser, progressDialog,
                new Web.RequestTaskCompleteListener<Out>() {
                    @Override
                    public void onTaskComplete(final Out result) {
                        AppUtil.dismissProgressDialog(progressDialog);
                        if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                                // imageUri is set only after an avatar was picked in this
                                // fragment, so an unchanged avatar leaves the stored URI alone.
                                if (imageUri != null) {
                                    Preferences.setUserImageUri(imageUri.toString());
                                }
                                Preferences.setUsername(userInfo.Username);
                                Preferences.setAddress(userInfo.Address);
                                Preferences.setEmail(userInfo.Email);
                                // Both image caches are cleared so that loadAvatar fetches the new
                                // avatar instead of a cached old one.
                                ImageLoader.getInstance().clearDiscCache();
                                ImageLoader.getInstance().clearMemoryCache();
                                mainActivity.loadAvatar();
                                mainActivity.setUsername();
                                AppUtil.showLongToast("Saved successfully");
                        }
                    }
                });
    }

    /**
     * Scales so the longer side becomes MAX_UPLOAD_SIZE and keeps the aspect ratio, then stores a
     * base64 copy on editUser. For example, 1280 by 960 gives ratio 2 and 640 by 480. A smaller
     * image is enlarged the same way: 320 by 240 gives ratio 0.5 and also 640 by 480.
     */
    private void createBitmapForUpload(final InEditUserInfo editUser) {
        if (bitmapForProfile != null) {
            float width = bitmapForProfile.getWidth();
            float height = bitmapForProfile.getHeight();
            float ratio = Math.max(width, height) / MAX_UPLOAD_SIZE;
            float dstWidth = width / ratio;
            float dstHeight = height / ratio;
            bitmapForProfile = Bitmap.createScaledBitmap(bitmapForProfile,
                    (int) dstWidth, (int) dstHeight, true);
            editUser.avatar = HelperImage.encodeTobase64(bitmapForProfile);
        }
    }

    /**
     * Copies the three field texts into userInfo in place; it is called only from sendSetRequest.
     */
    private void createUserInfo() {
        userInfo.Username = username.getText().toString();
        userInfo.Address = location.getText().toString();
        userInfo.Email = email.getText().toString();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                AppUtil.hideKeyboard(username);
                AppUtil.hideKeyboard(location);
                AppUtil.hideKeyboard(email);
                AppUtil.hideKeyboard(password);
                AppUtil.hideKeyboard(passwordNew);
                // Navigation is deferred by about 100 ms on a background thread; an interrupted
                // sleep only prints the trace and still goes back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // onBackPressed touches the activity's views and fragment stack, so it is
                        // posted back to the UI thread.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.onBackPressed();
                            }
                        });
                    }
                }).start();
                break;
            default:
                break;
        }
        // Returns the superclass result even for the home item, so this method does not report the
        // event as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(
            final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The item ids are the request-code constants, so onContextItemSelected can pass an item
        // id straight on as the camera or gallery request code.
        switch (v.getId()) {
            case R.id.act_my_profile_edit_photo_iv:
                menu.add(0, USER_PHOTO_FROM_CAMERA, 0, "From Camera");
                menu.add(0, USER_PHOTO_FROM_GALLERY, 1, "From Gallery");
                break;
            case R.id.change_btn:
                menu.add(0, COVER_PHOTO_FROM_CAMERA, 0, "From Camera");
                menu.add(0, COVER_PHOTO_FROM_GALLERY, 1, "From Gallery");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;
        // The ids identify both the source, camera or gallery, and the target, cover or avatar.
        switch (item.getItemId()) {
            case COVER_PHOTO_FROM_CAMERA:
                tpu.launchCamera(getActivity(), COVER_PHOTO_FROM_CAMERA);
                getActivity().closeContextMenu();
                // The flag is set right after launching, long before the picked image returns, so
                // the receiver and the result handlers see the matching target.
                isCoverImage = true;
                break;
            case USER_PHOTO_FROM_CAMERA:
                tpu.launchCamera(getActivity(), USER_PHOTO_FROM_CAMERA);
                getActivity().closeContextMenu();
                isCoverImage = false;
                break;
            case COVER_PHOTO_FROM_GALLERY:
                tpu.launchGallery(getActivity(), COVER_PHOTO_FROM_GALLERY);
                getActivity().closeContextMenu();
                isCoverImage = true;
                break;
            case USER_PHOTO_FROM_GALLERY:
                tpu.launchGallery(getActivity(), USER_PHOTO_FROM_GALLERY);
                getActivity().closeContextMenu();
                isCoverImage = false;
                break;
            default:
                // Ids other than the four photo ids are left to the superclass, which also covers
                // context menus owned by other views or fragments.
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Method will be Called when on result from take photo from camera
     *
     * @param data        - result intent
     * @param isCoverImg  - flag is taken photo for Cover;
     * @param resultCode- for check it
     */
    public void onTakeResultFromCamera(final Intent data, final boolean isCoverImg, final int resultCode) {
        // Any non-OK code, such as a cancelled capture, only shows a toast and changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            AppUtil.showLongToast("Some error happened.Please,try again");
        } else if (!AppUtil.isMediaStorageMounted()) {
            // Without mounted media storage the camera result is not used; the user instead picks
            // from the internal MediaStore images, with the gallery request code that matches the
            // cover or avatar target.
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            mainActivity.startActivityForResult(intent,
                    isCoverImg ? COVER_PHOTO_FROM_GALLERY :
                            USER_PHOTO_FROM_GALLERY);
        } else {
            // Needs more than 0.02 GB free on external storage, checked by checkMemory, before a
            // photo is saved.
            if (checkMemory()) {
                Bitmap imageBitmap;
                try {
                    imageBitmap = tpu.savePhotoAndGetThumbnail();
                } catch (OutOfMemoryError oome) {
                    // On OutOfMemoryError a collection is requested, a toast is shown and the
                    // method returns, leaving both image views as they were.
                    System.gc();
                    AppUtil.showLongToast("Out of memory happened." +
                            "Please,try again.");
                    return;
                }
                if (isCoverImg) {
                    HelperImage.setBlurBackground(rootView, imageBitmap);
                    // ivCover is reloaded from the cover URI stored in Preferences after
                    // setBlurBackground has run on the new photo.
                    ivCover.setImageURI(Uri.parse(Preferences.getCoverImageUri()));
                } else {
                    // Runs before the null check, so imageUri and bitmapForProfile are updated
                    // even when no thumbnail was produced.
                    setImageUri(imageBitmap);

                    if (imageBitmap != null) {
                        photo.setImageBitmap(HelperImage
                                .getRoundedShape(HelperImage.createDarkBitmapEffect(
                                                HelperImage.convertToMutable(imageBitmap)),
                                        mainActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, Preferences.getFulfilled(),
                                        Preferences.getRating(), false, false,
                                        AppUtil.getColorRes(R.color.circle_karma_background_blue))
                        );
                        // Only a successfully shown new avatar triggers cache clearing; the
                        // fallback branch redraws the old avatar without it.
                        clearCacheAndUpdateAvatar();
                    } else {
                        HelperImage.setRoundImageWithKarma(photo,
                                Preferences.getAvatar(), Preferences.getFulfilled(),
                                Preferences.getRating(), false,
                                mainActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, true, null,
                                AppUtil.getColorRes(R.color.circle_karma_background_blue));
                    }
                }
            } else {
                AppUtil.showLongToast("Not enough memory");
            }
        }
    }

    /**
     * Clears the AQuery bitmap cache and ImageLoader's memory and disc caches, then broadcasts
     * CLEAR_CACHE_TIME locally for any registered listener.
     */
    private void clearCacheAndUpdateAvatar() {
        BitmapAjaxCallback.clearCache();
        ImageLoader imageLoader = initImageLoader();
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();
        Intent intent = new Intent(ClearCacheService.CLEAR_CACHE_TIME);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(mainActivity);
        broadcaster.sendBroadcast(intent);
    }

    private ImageLoader initImageLoader() {
        // 2 * 1024 * 1024 = 2,097,152 bytes.
        int memoryCacheSize = 2 * 1024 * 1024;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(AppUtil.getContext())
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(memoryCacheSize)
                .memoryCache(new FIFOLimitedMemoryCache(1097152))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging()
                .build();
        // Initializes the shared ImageLoader singleton with this configuration and returns it, so
        // the caches cleared by the caller belong to that same instance.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        return imageLoader;
    }

    private boolean checkMemory() {

        // Measures the external storage directory, where the camera photo is saved, not internal
        // storage.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        double blockSize = stat.getBlockSize();
        double availableBlocks = stat.getAvailableBlocks();

        // Converts free bytes to GiB; for example, 10,000 free blocks of 4,096 bytes give
        // 40,960,000 / 1,073,741,824 ≈ 0.038, above the 0.02 limit, so this returns true.
        double availableInGB = availableBlocks * blockSize / (1024 * 1024 * 1024);
        if (availableInGB > 0.02) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method will be Called when on result from take photo from Gallery
     *
     * @param data        - Uri of the chosen photo
     * @param isCoverImg  - flag is taken photo for Cover;
     * @param resultCode- for check it
     */
    public void onTakeResultFromGallery(final Uri data, final boolean isCoverImg, final int resultCode) {
        // Only the result code is checked here; the Uri goes to the background scale task
        // unvalidated.
        if (resultCode != Activity.RESULT_OK) {
            AppUtil.showLongToast("Some error happened.Please,try again");
        } else {
            startScaleTask(data, isCoverImg);
        }
    }

    /**
     * Each call starts its own ScaleTask, which decodes and thumbnails the image off the UI thread
     * and calls setImage when done.
     */
    private void startScaleTask(final Uri data, final boolean isCoverImg) {
        new ScaleTask(isCoverImg).execute(data);
    }

    /**
     * Shows the picked image in the same way as the camera branch of onTakeResultFromCamera: a
     * blurred cover, or a saved, darkened round avatar followed by cache clearing.
     */
    private void setImage(final Bitmap imageBitmap, final boolean isCoverImg) {
        if (isCoverImg) {
            HelperImage.setBlurBackground(rootView, imageBitmap);
            ivCover.setImageURI(Uri.parse(Preferences.getCoverImageUri()));
        } else {
            // Saves the bitmap and records it for upload before it is drawn, so a later save sends
            // exactly this image.
            setImageUri(imageBitmap);
            if (imageBitmap != null) {
                photo.setImageBitmap(HelperImage
                        .getRoundedShape(HelperImage.createDarkBitmapEffect(
                                        HelperImage.convertToMutable(imageBitmap)),
                                mainActivity.getWindowManager().
                                        getDefaultDisplay().getWidth() / 2,
                                Preferences.getFulfilled(), Preferences.getRating(),
                                false, false,
                                AppUtil.getColorRes(R.color.circle_karma_background_blue))
                );
                clearCacheAndUpdateAvatar();
            } else {
                HelperImage.setRoundImageWithKarma(photo,
                        Preferences.getAvatar(), Preferences
                                .getFulfilled(),
                        Preferences.getRating(),
                        false,
                        mainActivity.getWindowManager().
                                getDefaultDisplay().getWidth() / 2,
                        true, null,
                        AppUtil.getColorRes(R.color.circle_karma_background_blue));
            }
        }
    }

    private void setImageUri(final Bitmap imageBitmap) {
        // The current millisecond time gives each saved photo a distinct file name.
        long time = System.currentTimeMillis();
        imageUri = tpu.savePhotoAndGetUri(imageBitmap,
                "uCiC_" + time);
        // This bitmap is what createBitmapForUpload later scales and encodes.
        bitmapForProfile = imageBitmap;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    class ScaleTask extends AsyncTask<Uri, Void, Bitmap> {
        /**
         * Holds the decoded image and then its thumbnail. If the thumbnail step throws after
         * decoding succeeded, the full decoded bitmap is the one returned.
         */
        Bitmap bitmap;
        /**
         * Copied from the constructor argument and shadows the fragment's field, so a menu choice
         * made while the task runs does not change where this result goes.
         */
        boolean isCoverImage;

        public ScaleTask(final boolean isCoverImg) {
            isCoverImage = isCoverImg;
        }

        @Override
        protected Bitmap doInBackground(final Uri... params) {
            try {
                // The content resolver opens both content and file Uris, covering what the gallery
                // returns.
                InputStream stream = mainActivity.getContentResolver().openInputStream(params[0]);
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally {
                    // Closed in finally so the stream is released even when decoding fails.
                    stream.close();
                }
                // If decoding gave null, the getHeight call below throws, the catch logs it, and
                // null is returned, so the toast in onPostExecute is shown.
                bitmap = tpu.savePhotoAndGetThumbnail(bitmap);
                L.d("bitmap.getHeight() = " + bitmap.getHeight()
                        + ", bitmap.getWidth() = " + bitmap.getWidth());
            } catch (Exception e) {
                L.e(e);
            } catch (OutOfMemoryError oome) {
                System.gc();
                L.e(oome);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            if (result != null) {
                // Passes the field, which is the same bitmap doInBackground returned as result.
                setImage(bitmap, isCoverImage);
            } else {
                // Any failure in the background step ends here, and the current images stay
                // unchanged.
                AppUtil.showLongToast("Can't get image from Gallery");
            }
            super.onPostExecute(result);
        }
    }
}
