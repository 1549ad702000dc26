/*
 * Maps a numeric screen type to a fragment and shows it in the hosting activity's container. The
 * FragmentActivity overload picks the MainActivity or ResponseActivity version; each version's
 * switch chooses the fragment class and whether it goes on the back stack, then hands off to
 * openFragmentWithBackStack or openFragmentWithoutBackStack. Screens opened without the back stack
 * first clear the whole stack, so they become the new root and Back has no earlier screen to
 * return to. The class keeps no state; the only shared things are the activity's FragmentManager
 * and container views.
 */
package com.ic.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ic.R;
import com.ic.fragment.CameraFragment;
import com.ic.fragment.ChatFragment;
import com.ic.fragment.FriendRequestFragment;
import com.ic.fragment.FriendSelectFragment;
import com.ic.fragment.FriendsAddFragment;
import com.ic.fragment.FriendsFragment;
import com.ic.fragment.GalleryFragment;
import com.ic.fragment.GalleryPagerFragment;
import com.ic.fragment.HomeFragment;
import com.ic.fragment.ImageFragment;
import com.ic.fragment.ImageReportFragment;
import com.ic.fragment.MediaSingleFragment;
import com.ic.fragment.NewRequestAdvancedFragment;
import com.ic.fragment.NewRequestConfirmFragment;
import com.ic.fragment.NewRequestFragment;
import com.ic.fragment.NewRequestLocateFragment;
import com.ic.fragment.NewRequestSuccessfulFragment;
import com.ic.fragment.ProfileEditFragment;
import com.ic.fragment.ProfileFragment;
import com.ic.fragment.ProfileUserFragment;
import com.ic.fragment.RequestReceivedFragment;
import com.ic.fragment.ResponseFragment;
import com.ic.fragment.ResponseReportFragment;
import com.ic.fragment.ResponseSuccessfulFragment;
import com.ic.fragment.SettingsFragment;
import com.ic.fragment.SuccessfulFragment;
import com.ic.fragment.SuccessfulFragmentWithoutListView;
import com.ic.fragment.VideoFragment;
import com.ic.fragment.VideoReviewFragment;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.util.Constants;

public class HelperFragments {

	// helper method decides which activity should be used
	public static Fragment openFragment(FragmentActivity parent, int type, Bundle bundle) {
		// Any activity that is not a MainActivity is cast to ResponseActivity, so callers must
		// pass one of these two types or the cast throws.
		if (parent instanceof MainActivity)
			return openFragment((MainActivity) parent, type, bundle);
		else
			return openFragment((ResponseActivity) parent, type, bundle);
	}

	public static Fragment openFragment(MainActivity parent, int type, Bundle bundle) {
		// Defaults are replace, no back stack and no flip; isAdd is never set in this version, so
		// MainActivity screens always replace the current fragment.
		boolean withBackStack = false, isAdd = false, doFlipAnimation = false;

		Fragment fragment = null;

		switch (type) {
		// Near me is a root screen; it gets its EXTRA_HOME tab argument here, which a non-null
		// caller bundle later replaces, since setArguments swaps the whole Bundle.
		case Constants.MENU_ITEM_REQUESTS_NEAR_ME:
			fragment = new HomeFragment();
			addBundleToHomeFragment(fragment, Constants.TAB_ITEM_NEAR_ME);
			break;

		case Constants.MENU_ITEM_GALLERY:
			fragment = new GalleryFragment();
			withBackStack = true;
			break;
		case Constants.MENU_ITEM_PROFILE:
			fragment = new ProfileFragment();
			withBackStack = true;
			break;
		case Constants.MENU_ITEM_FRIENDS:
			fragment = new FriendsFragment();
			break;
		case Constants.MENU_ITEM_SETTINGS:
			fragment = new SettingsFragment();
			break;
		case Constants.FRAGMENT_NEW_REQUEST:
			fragment = new NewRequestFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_ADD_FRIENDS:
			fragment = FriendsAddFragment.instance();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_NEW_REQUEST_ADVANCED:
			fragment = new NewRequestAdvancedFragment();
			withBackStack = true;
			break;
		case 11:
			fragment = new NewRequestLocateFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_NEW_REQUEST_CONFIRM:
			fragment = new NewRequestConfirmFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_NEW_REQUEST_SUCCESSFUL:
			fragment = new NewRequestSuccessfulFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_IMAGE:
			fragment = new GalleryPagerFragment();
			withBackStack = true;
			// Only the gallery pager uses the flip animation pair.
			doFlipAnimation = true;
			break;
		case Constants.FRAGMENT_CHAT:
			fragment = new ChatFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_REQUEST_RECEIVED:
			fragment = new RequestReceivedFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_CAMERA:
			fragment = new CameraFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_FRIEND_REQUEST:
			fragment = new FriendRequestFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_PROFILE_USER:
			fragment = new ProfileUserFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_SUCCESSFUL:
			fragment = new SuccessfulFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_SUCCESSFUL_WITHOUT_LIST_VIEW:
			fragment = new SuccessfulFragmentWithoutListView();
			withBackStack = true;
			break;

		case Constants.FRAGMENT_FRIEND_SELECT:
			fragment = new FriendSelectFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_VIDEO:
			fragment = new VideoFragment();
			withBackStack = true;
			// The instance is handed to the activity before the commit, so the activity already
			// holds it when the fragment's lifecycle starts.
			parent.setVideoFragmentCallback((VideoFragment) fragment);
			break;
		case Constants.FRAGMENT_VIDEO_REVIEW:
			fragment = new VideoReviewFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_IMAGE_REVIEW:
			fragment = new ImageFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_MEDIA_SINGLE:
			fragment = new MediaSingleFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_IMAGE_REPORT:
			fragment = new ImageReportFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_PROFILE_EDIT:
			fragment = new ProfileEditFragment();
			withBackStack = true;
			parent.setProfileEditCallback((ProfileEditFragment) fragment);
			break;
		default:
			break;
		}
		// A type with no case leaves fragment null here. Arguments must be attached before the
		// transaction, because an active fragment rejects setArguments.
		if (bundle != null)
		fragment.setArguments(bundle);
		if (withBackStack)
			openFragmentWithBackStack(parent, fragment,
					R.id.content_frame, doFlipAnimation, isAdd);
		else
			openFragmentWithoutBackStack(parent, fragment, R.id.content_frame,
					doFlipAnimation);

		// Returned so callers can keep a reference; commit is asynchronous, so the fragment is not
		// yet attached when this returns.
		return fragment;
	}

	private static void addBundleToHomeFragment(Fragment fragment, int position) {
		// A fresh Bundle holding only the tab position under Constants.EXTRA_HOME.
		Bundle bundle = new Bundle();
		bundle.putInt(Constants.EXTRA_HOME, position);
		fragment.setArguments(bundle);
	}

	private static void openFragmentWithoutBackStack(FragmentActivity parent, Fragment fragment, int containerId,
            boolean doFlipAnimation) {

        int animationRes1 = doFlipAnimation ? R.anim.to_middle : 0;
        int animationRes2 = doFlipAnimation ? R.anim.from_middle : 0;

        FragmentManager fragmentManager = parent.getSupportFragmentManager();

		// Clearing the stack synchronously before the replace makes this fragment the only screen
		// in the container.
		popEntireBackStackImmediate(fragmentManager);

        fragmentManager
                .beginTransaction()
                .replace(containerId, fragment)
                .setCustomAnimations(animationRes1, animationRes2)
                .commit();
    }

	private static void openFragmentWithBackStack(FragmentActivity parent, Fragment fragment, int container,
			boolean doFlipAnimation, boolean isAdd) {

		int animationRes1 = doFlipAnimation ? R.anim.to_middle : 0;
		int animationRes2 = doFlipAnimation ? R.anim.from_middle : 0;
		FragmentManager fragmentManager = parent.getSupportFragmentManager();

	// The entry is unnamed, so it leaves only by Back, a positional pop or clearing the whole
	// stack; animations are set before add or replace because a transaction applies them to
	// operations added after the call, and push and pop share the same pair, with 0 meaning none.
	FragmentTransaction transaction = fragmentManager.beginTransaction().addToBackStack(null)
			.setCustomAnimations(animationRes2, animationRes1, animationRes2, animationRes1);
		// add keeps the current fragment in the container beneath the new one, while replace
		// removes it until this entry is popped.
		if (isAdd)
			transaction.add(container, fragment);
		else		
			transaction.replace(container, fragment);
		transaction.commit();
	}

	public static void popEntireBackStackImmediate(FragmentManager fragmentManager) {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the Immediate variant
		// runs the pops now instead of scheduling them.
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public static Fragment openFragment(ResponseActivity parentActivity, int type, Bundle bundle) {
		// Same pattern as the MainActivity version, but always in the act_response_root_fl
		// container and never flipping.
		boolean withBackStack = false, isAdd = false;
		Fragment fragment = null;

		switch (type) {
		// The response screen is the root of this activity, so opening it clears the back stack.
		case Constants.FRAGMENT_RESPONSE:
			fragment = new ResponseFragment();
			break;
		case Constants.FRAGMENT_RESPONSE_REPORT:
			fragment = new ResponseReportFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_RESPONSE_SUCCESSFUL:
			fragment = new ResponseSuccessfulFragment();
			withBackStack = true;
			break;

		case Constants.FRAGMENT_CHAT:
			fragment = new ChatFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_SUCCESSFUL:
			fragment = new SuccessfulFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_FRIEND_SELECT:
			fragment = new FriendSelectFragment();
			withBackStack = true;
			break;
			
		case Constants.FRAGMENT_VIDEO_REVIEW:
			fragment = new VideoReviewFragment();
			withBackStack = true;
			break;
		case Constants.FRAGMENT_IMAGE_REVIEW:
			fragment = new ImageFragment();
			withBackStack = true;
			// Image review is added over the current fragment, which stays underneath in the
			// container while this entry is on the stack.
			isAdd = true;
			break;
		default:
			break;
		}
		if (bundle != null)
		fragment.setArguments(bundle);
		if (withBackStack)
			openFragmentWithBackStack(parentActivity, fragment,
					R.id.act_response_root_fl, false, isAdd);
		else
			openFragmentWithoutBackStack(parentActivity, fragment, R.id.act_response_root_fl,
					false);
		return fragment;
	}

	public static void openVideoFragment(FragmentActivity parent, String videoPath) {
			// Routed through the dispatcher, so this works from either activity; the path travels
			// as the EXTRA_MEDIA string argument.
			Bundle bundle = new Bundle();
			bundle.putString(Constants.EXTRA_MEDIA, videoPath);
			openFragment(parent, Constants.FRAGMENT_VIDEO_REVIEW, bundle);
	}
}
