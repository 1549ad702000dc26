/*
 * Adds an abstract initActionBar hook to WalkthroughtFragment for concrete confirm screens.
 */
package com.ic.fragment;

public abstract class ParentConfirmFragment extends WalkthroughtFragment {
    public abstract void initActionBar();
}
