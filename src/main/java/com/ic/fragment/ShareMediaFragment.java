/*
 * Offers share actions for one photo or video and carries out the one the user picks. newInstance
 * stores the activity, media info and an AQuery on a new instance, and openDialog shows the action
 * dialog. For photos it loads a resized copy, and the cached file of that copy becomes imageFile.
 * onClick dismisses the dialog and dispatches the choice. Twitter continues in onLoaded and then
 * openMessageDialog; Google+ continues in onConnected. Both of these, and SMS, use imageFile,
 * which the shown code sets only for photos.
 */
package com.ic.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ic.R;
import com.ic.gui.ResponseActivity;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.objects.MediaObject;
import com.ic.objects.MediaShortInfo;
import com.ic.social.OnTwitterLoadingFinishedListener;
import com.ic.social.UtilFacebook;
import com.ic.social.UtilGooglePlus;
import com.ic.social.UtilTwitter;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;

import java.io.File;
import java.io.FileNotFoundException;

import twitter4j.Twitter;

public class ShareMediaFragment extends Fragment implements View.OnClickListener, OnTwitterLoadingFinishedListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{

	/**
	 * Holds the instance most recently created by newInstance.
	 */
	protected static ShareMediaFragment fragment;

	private ResponseActivity activity;

	protected MediaShortInfo mediaShortInfo;

	private Dialog dialog;

	private AQuery aQuery;

	private ProgressDialog progressDialog;

	private UtilGooglePlus utilGooglePlus;
	private UtilFacebook utilFacebook;

	private ImageButton ibFacebook;
	private ImageButton ibTwitter;
	private ImageButton ibGooglePlus;
	private Button btnSendSms;

	private Twitter twitter;
	private String shareMessage;
	private File imageFile;

	/**
	 * activity, mediaShortInfo and aQuery are set only here. openDialog and all handlers need
	 * them.
	 */
	public static ShareMediaFragment newInstance( MediaShortInfo mediaShortInfo, ResponseActivity activity )
	{
		fragment = new ShareMediaFragment();
		fragment.activity = activity;
		fragment.mediaShortInfo = mediaShortInfo;
		fragment.aQuery = new AQuery( activity );

		return fragment;
	}

	protected void enableSocial()
	{
		// btnSendSms is non-null only once openDialog has bound all four share buttons, so it
		// stands in for all of them.
		if( btnSendSms != null )
		{
			ibFacebook.setEnabled( true );
			ibTwitter.setEnabled( true );
			ibGooglePlus.setEnabled( true );
			btnSendSms.setEnabled( true );
		}

	}

	protected void openDialog()
	{

		final ImageView iv = new ImageView( activity );
		// Photos load the full URL and, through showImage, a resized copy that fills imageFile.
		// Videos load only the preview image, so imageFile stays unset.
		if( mediaShortInfo.Type == Constants.PHOTO )
		{
			aQuery.id( iv ).image( mediaShortInfo.url, true, true );

			showImage( iv, mediaShortInfo.url );
		} else
		{
			aQuery.id( iv ).image( mediaShortInfo.previewUrl, true, true );
		}

		progressDialog = AppUtil.getProgressDialog( activity, R.string.loading_ );

		LayoutInflater inflater = LayoutInflater.from( activity );

		final View dialogView = inflater.inflate( R.layout.fr_image_dialog, null );

		ibFacebook = (ImageButton) dialogView.findViewById( R.id.fr_image_dialog_social_facebook );
		ibTwitter = (ImageButton) dialogView.findViewById( R.id.fr_image_dialog_social_twitter );
		ibGooglePlus = (ImageButton) dialogView.findViewById( R.id.fr_image_dialog_social_google );
		btnSendSms = (Button) dialogView.findViewById( R.id.fr_image_dialog_send_via_sms );

		enableSocial();

		final Button btnSendFriend = (Button) dialogView.findViewById( R.id.fr_image_dialog_send_to_friend );
		final Button btnDelete = (Button) dialogView.findViewById( R.id.fr_image_dialog_delete );
		// The delete button is hidden but still gets this listener; onClick has no case for its
		// id.
		btnDelete.setVisibility( View.GONE );

		ibFacebook.setOnClickListener( this );
		ibTwitter.setOnClickListener( this );
		ibGooglePlus.setOnClickListener( this );
		btnSendFriend.setOnClickListener( this );
		btnSendSms.setOnClickListener( this );
		btnDelete.setOnClickListener( this );

		dialog = new Dialog( activity, R.style.ImageDialog );
		dialog.setContentView( dialogView );

		dialog.show();
	}

	@Override
	public void onClick( View v )
	{

		// The dialog closes on every click, including when offline.
		dialog.dismiss();

		if( !AppUtil.hasInternetConnection() )
		{
			AppUtil.showLongToast( R.string.no_internet_connection );
		} else
		{
			switch( v.getId() )
			{

				case R.id.fr_image_dialog_social_facebook:
					utilFacebook = new UtilFacebook( activity, this, progressDialog );
					activity.initFacebook( utilFacebook );
					// Both URLs get the same base prefix. For a photo, getUrlToShare returns url,
					// so both arguments are equal.
					utilFacebook.postPhoto( AppUtil.getStringRes( R.string.url_avatar_base ) + mediaShortInfo.url,
					    AppUtil.getStringRes( R.string.url_avatar_base ) + getUrlToShare() );
					break;
				case R.id.fr_image_dialog_social_twitter:

					// Continues in onLoaded once the Twitter client is ready.
					UtilTwitter.loginOrAuthorize( activity, this, progressDialog );

					break;
				case R.id.fr_image_dialog_social_google:
					utilGooglePlus = new UtilGooglePlus( activity, this );
					activity.initGooglePlus( utilGooglePlus );
					/* Process in onConnected */
					break;

				case R.id.fr_image_dialog_send_to_friend:
					sendFriend();
					break;

				case R.id.fr_image_dialog_send_via_sms:

					sendSms();
					break;
			}
		}

	}

	private void sendSms()
	{
		String photoUri = "";

		try
		{
			// Copies the cached image into MediaStore to get a content URI string. When imageFile
			// is null, the NullPointerException is logged here and photoUri keeps its initial
			// value.
			photoUri = MediaStore.Images.Media.insertImage( activity.getContentResolver(), imageFile.getAbsolutePath(), null, null );

		} catch( FileNotFoundException | NullPointerException e )
		{

			L.e( e );
		}

		String text = AppUtil.getStringRes( R.string.send_from_ucic_ ) + getVideoUrl();

		try
		{
			// This sits inside the broad try: if insertImage returned null, the exception is
			// printed and no intent is started.
			L.e( photoUri.toString() );

			Intent sharingIntent = new Intent( Intent.ACTION_SEND, Uri.parse( "mms:" ) );

			// The body goes under both the sms_body key and EXTRA_TEXT, so receivers that read
			// either key get the text.
			sharingIntent.putExtra( "sms_body", text );
			sharingIntent.putExtra( Intent.EXTRA_TEXT, text );
			sharingIntent.putExtra( "exit_on_sent", true );
			sharingIntent.setType( "image/*" );
			sharingIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse( photoUri ) );

			activity.startActivity( sharingIntent );

		} catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private String getUrlToShare()
	{
		return mediaShortInfo.Type == Constants.PHOTO ? mediaShortInfo.url : mediaShortInfo.previewUrl;
	}

	@Override
	public void onConnected( Bundle connectionHint )
	{
		// Nothing is shared unless the resized photo has been cached. The progress dialog is
		// dismissed either way.
		if( imageFile != null )
		{
			UtilGooglePlus.shareImage( activity, imageFile, getVideoUrl() );
		}

		AppUtil.dismissProgressDialog( progressDialog );
	}

	@Override
	public void onConnectionSuspended( int cause )
	{
		utilGooglePlus.onConnectionSuspended( cause );
	}

	@Override
	public void onConnectionFailed( ConnectionResult connectionResult )
	{
		utilGooglePlus.onConnectionFailed( connectionResult );
	}

	@Override
	public void onLoaded( Twitter twitter )
	{
		this.twitter = twitter;

		openMessageDialog( Constants.TYPE_TWITTER );
	}

	private String getVideoUrl()
	{
		// For a video this returns a space and then the full link, ready to append to message
		// text. For a photo it returns an empty string, so nothing is appended.
		return mediaShortInfo.Type == Constants.VIDEO ? " " + AppUtil.getStringRes( R.string.url_avatar_base ) + mediaShortInfo.url
		    : "";
	}

	protected void openMessageDialog( final int socialType )
	{

		AlertDialog.Builder builder = new AlertDialog.Builder( activity );

		builder.setTitle( "Share " + ( mediaShortInfo.Type == Constants.PHOTO ? "image" : "video" ) );

		final EditText input = new EditText( activity );

		builder.setView( input );

		input.setHint( R.string.fr_new_request_your_message );

		builder.setPositiveButton( R.string.send, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog, int which )
			{

				// The typed message has the video link appended, then it is posted with imageFile
				// through the client stored by onLoaded.
				shareMessage = input.getText().toString();

				shareMessage = shareMessage + getVideoUrl();

				UtilTwitter.postImage( imageFile, twitter, activity, progressDialog, shareMessage );

			}
		} );

		builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog, int which )
			{

				dialog.dismiss();
			}
		} );

		builder.create().show();

	}

	private void showImage( ImageView iv, final String url )
	{
		int widthDp = HelperImage.screenSizeDp( activity );

		// Limits the square request size, so an 800 dp wide screen asks for 640 by 640.
		if( widthDp > Constants.SIZE_640 )
		{
			widthDp = Constants.SIZE_640;
		}

		final String resizedUrl = loadBackgroundImage( iv, url, widthDp, widthDp );

		// Takes the file at once when it is already cached. Otherwise the load callback sets
		// imageFile once the download finishes.
		if( aQuery.getCachedFile( resizedUrl ) != null )
		{
			imageFile = aQuery.getCachedFile( resizedUrl );
		}

	}

	private String loadBackgroundImage( ImageView iv, String url, int w, int h )
	{
		// Fills the resize template with url, width and height, then prefixes the base URL. The
		// result is also the cache key used by showImage.
		final String resizedUrl = AppUtil.getStringRes( R.string.url_avatar_base )
		    + String.format( AppUtil.getStringRes( R.string.url_resize_img ), url, w, h );

		aQuery.id( iv ).image( resizedUrl, true, true, 0, 0, new BitmapAjaxCallback()
		{

			@Override
			protected void callback( String url, ImageView iv, Bitmap bm, AjaxStatus status )
			{
				if( aQuery.getCachedFile( resizedUrl ) != null )
				{
					imageFile = aQuery.getCachedFile( resizedUrl );
				}

				// Calling super keeps AQuery's default handling, which shows the bitmap in iv.
				super.callback( url, iv, bm, status );
			}
		} );

		return resizedUrl;

	}

	private void sendFriend()
	{
		final Bundle args = new Bundle();

		// Wraps the short info in a MediaObject so it can travel as a Parcelable argument to the
		// friend-select fragment.
		args.putParcelable( Constants.EXTRA_MEDIA, new MediaObject( mediaShortInfo ) );

		HelperFragments.openFragment( activity, Constants.FRAGMENT_FRIEND_SELECT, args );

	}

}
