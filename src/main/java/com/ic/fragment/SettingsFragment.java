/*
 * Shows the user's settings and saves changes back to the server. onCreateView calls
 * getSettingsAndSave, which fetches the server's settings, copies them into Preferences and then
 * calls initUI. initUI fills every widget from Preferences alone. The apply listener sends the
 * current widget values and, once the server accepts them, writes the same values to Preferences.
 * The field locVisibility is shared: initUI and the who-can-see slider set it, and the apply
 * listener reads it.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.gui.TermsAndConditionsActivity;
import com.ic.gui.widgets.SeekScale7;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperRequest;
import com.ic.objects.InSettingsSet;
import com.ic.objects.Out;
import com.ic.objects.OutSettingsGet;
import com.ic.objects.SettingsInfo;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

public class SettingsFragment extends Fragment
{
	/**
	 * Location visibility codes, stored in Preferences and sent to the server. initUI multiplies a
	 * code by 50 to get the slider position: 0, 50 or 100.
	 */
	public static final int LOC_VISIBILITY_ANYONE = 0;
	public static final int LOC_VISIBILITY_FRIEND = 1;
	public static final int LOC_VISIBILITY_NOONE = 2;

	private View rootView;

	private MainActivity mainActivity;

	private TextView karmaNumber;
	private TextView starsNumber;

	private RatingBar starsRating;

	private CheckBox tagPhoto;

	private SeekBar sbKarma;
	private SeekBar sbWhoCanSee;

	private Button applyBtn;
	private ProgressDialog progressDialog;

	/**
	 * The visibility code chosen now. The apply listener reads this field rather than the slider
	 * position.
	 */
	private int locVisibility;

	/**
	 * initUI attaches this listener to the apply button, so the widget fields it reads are already
	 * bound when it runs.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick( View v )
		{

			// The rating is truncated to an int, so 3.5 stars is sent as 3. The tag checkbox is
			// sent as 1 or 0.
			final InSettingsSet inSettingSet = new InSettingsSet( new SettingsInfo(
					sbKarma.getProgress(), locVisibility, tagPhoto.isChecked() ? 1 : 0, 1, (int) starsRating.getRating() ) );

			Requester.settingsSet( inSettingSet, progressDialog , new Web.RequestTaskCompleteListener<Out>()
			{

				@Override
				public void onTaskComplete( Out result )
				{
					// Preferences change only after the server accepts the request, so the stored
					// copy follows the server. A rejected request leaves the old values in place.
					if( HelperRequest.isResponseValid( result, getActivity(), null ) )
					{

						AppUtil.showLongToast( "Changes applied" );

						Preferences.setMinPushKarma( sbKarma.getProgress() );
						Preferences.setLocVisibility( locVisibility );
						Preferences.setTag( tagPhoto.isChecked() ? 1 : 0 );
						Preferences.setMinRating( (int) starsRating.getRating() );

					}

				}
			} );

		}
	};

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate( R.layout.act_settings, container, false );

		// This one dialog is passed to both the fetch request and the apply request.
		progressDialog = AppUtil.getProgressDialog( getActivity(), R.string.loading_ );

		// The cast requires the host activity to be a MainActivity; any other host throws
		// ClassCastException here.
		mainActivity = (MainActivity) getActivity();

		mainActivity.initActionBar( true, mainActivity.getString( R.string.action_settings ), null, true, true );
		HelperCommon.setActionBarIcon( mainActivity, AppUtil.getDrawableRes( R.drawable.ic_launcher_reverse ) );

		getSettingsAndSave();

		return rootView;
	}

	private void getSettingsAndSave()
	{
		// When offline the widgets are built from the stored Preferences at once. The request
		// below is still sent, and its callback calls initUI again.
		if( !AppUtil.hasInternetConnection() )
		{
			initUI();
		}

		Requester.settingsGet( progressDialog , new Web.RequestTaskCompleteListener<OutSettingsGet>()
		{
			@Override
			public void onTaskComplete( Out result )
			{

				// A failed or invalid response still builds the UI, using whatever Preferences
				// already holds.
				if( !HelperRequest.isResponseValid( result, null, null ) )
				{
					initUI();
				} else
				{
					// The cast to OutSettingsGet happens only after the response has passed
					// validation.
					final SettingsInfo settings = ( (OutSettingsGet) result ).settings;

					Preferences.setMinPushKarma( settings.Karma );
					Preferences.setLocVisibility( settings.Loc_visibility );
					Preferences.setTag( settings.Tag );
					Preferences.setMinRating( settings.Rating );

					// initUI runs after the four Preferences writes, so the widgets show the
					// server's values.
					initUI();
				}
			}
		} );
	}

	private void initUI()
	{

		// Called from initUI; because initUI can run twice, this init can also run twice.
		initScaleSeekBar();

		tagPhoto = (CheckBox) this.rootView.findViewById( R.id.act_settings_tag_photo_cb );

		sbKarma = (SeekBar) this.rootView.findViewById( R.id.act_settings_karma_sb );
		sbWhoCanSee = (SeekBar) this.rootView.findViewById( R.id.act_settings_who_can_see_sb );

		karmaNumber = (TextView) this.rootView.findViewById( R.id.act_settings_min_karma_number_tv );
		starsNumber = (TextView) this.rootView.findViewById( R.id.act_settings_stars_tv );

		starsRating = (RatingBar) this.rootView.findViewById( R.id.act_settings_stars_rating_bar );

		applyBtn = (Button) this.rootView.findViewById( R.id.act_settings_apply_changes_btn );

		applyBtn.setOnClickListener( onClickListener );

		sbKarma.setProgress( Preferences.getMinPushKarma() );
		karmaNumber.setText( Preferences.getMinPushKarma() + " KP" );

		// Codes 0, 1 and 2 map to 0, 50 and 100, which are the snap points used by the slider
		// listener below.
		sbWhoCanSee.setProgress( Preferences.getLocVisibility() * 50 );
		// Set directly because the slider listener is attached further down. The setProgress above
		// does not reach this code's listener on the first call.
		locVisibility = Preferences.getLocVisibility();

		tagPhoto.setChecked( Preferences.getTag() > 0 );

		starsRating.setRating( Preferences.getMinRating() );
		setStarsRatingText();

		final TextView termsLink = (TextView) this.rootView.findViewById( R.id.act_settings_terms_and_conditional_link_tv );

		termsLink.setOnClickListener( new View.OnClickListener()
		{
			/* launch terms and conditions */

			@Override
			public void onClick( View v )
			{
				final Intent goToTermsConditionsIntent = new Intent( mainActivity, TermsAndConditionsActivity.class );

				goToTermsConditionsIntent.putExtra( TermsAndConditionsActivity.EXTRA_LAUNCH_BY_USER, true );

				startActivity( goToTermsConditionsIntent );

			}
		} );

		starsRating.setOnRatingBarChangeListener( new RatingBar.OnRatingBarChangeListener()
		{

			@Override
			public void onRatingChanged( RatingBar ratingBar, float rating, boolean fromUser )
			{
				setStarsRatingText();

			}
		} );

		sbKarma.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch( SeekBar seekBar )
			{
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar )
			{
			}

			@Override
			public void onProgressChanged( SeekBar seekBar, int karma, boolean fromUser )
			{
				// Updates the label live while dragging. The value is saved only when apply is
				// pressed.
				karmaNumber.setText( karma + "KP" );

			}
		} );

		sbWhoCanSee.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch( SeekBar seekBar )
			{
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar )
			{
			}

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				// Snaps the slider to one of three bands. For example, a drag to 40 falls in
				// 34–65, so the slider is set to 50 and FRIEND is chosen. The setProgress call
				// re-enters this method with the snapped value. That value lands in the same band,
				// so the method settles.
				if( progress >= 0 && progress < 34 )
				{
					seekBar.setProgress( LOC_VISIBILITY_ANYONE );
					locVisibility = LOC_VISIBILITY_ANYONE;
				}

				if( progress >= 34 && progress < 66 )
				{
					seekBar.setProgress( 50 );
					locVisibility = LOC_VISIBILITY_FRIEND;
				}

				if( progress >= 66 )
				{
					seekBar.setProgress( 100 );
					locVisibility = LOC_VISIBILITY_NOONE;
				}

			}
		} );

	}

	private void setStarsRatingText()
	{
		// Ratings of 0 or 1 get the singular word. A rating of 2.5 is shown as "2 Stars" after the
		// int cast.
		if( starsRating.getRating() <= 1 )
		{
			starsNumber.setText( (int) starsRating.getRating() + " Star" );
		} else
		{
			starsNumber.setText( (int) starsRating.getRating() + " Stars" );
		}
	}

	private void initScaleSeekBar()
	{
		final SeekScale7 sc = (SeekScale7) rootView.findViewById( R.id.ss_act_settings );
		sc.init( 6 );

	}

}
