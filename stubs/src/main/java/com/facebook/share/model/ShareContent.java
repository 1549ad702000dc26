// Stand-in for the Facebook Android SDK's ShareContent (the supertype of shareable content). Not the real SDK.
package com.facebook.share.model;

public abstract class ShareContent {
}
