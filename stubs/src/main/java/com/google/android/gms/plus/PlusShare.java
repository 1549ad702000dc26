// Stand-in for the Google+ SDK's PlusShare (Google Play services), not the real SDK: the Builder makes
// a plain ACTION_SEND intent (not bound to the Google+ app) with the recipients as extras.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {
    private static final String EXTRA_RECIPIENT_IDS = "com.google.android.apps.plus.RECIPIENT_IDS";
    private static final String EXTRA_RECIPIENT_DISPLAY_NAMES = "com.google.android.apps.plus.RECIPIENT_DISPLAY_NAMES";

    private PlusShare() {
    }

    public static Person createPerson(String id, String displayName) {
        return new StubPerson(id, displayName, null, null);
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        /**
         * The activity is ignored here, whereas the SDK's Builder reads it to fill in the intent.
         */
        public Builder(Activity launchingActivity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        /**
         * user (the sender) is not used.
         */
        public Builder setRecipients(Person user, List<Person> recipientList) {
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            for (Person recipient : recipientList) {
                ids.add(recipient.getId());
                names.add(recipient.getDisplayName());
            }
            intent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
            intent.putStringArrayListExtra(EXTRA_RECIPIENT_DISPLAY_NAMES, names);
            return this;
        }

        public Builder addStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
