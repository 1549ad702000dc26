/*
 * Hosts implement this to receive sign-in data and which network supplied it.
 */
package com.ic.social;

import com.ic.objects.InAuth;

public interface OnSocialInfoListener {
    public void onGetInfo(InAuth inAuth, SocialType socialType);
}
