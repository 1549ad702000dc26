// Stand-in for the Google+ SDK's Plus entry point (Google Play services), not the real SDK. The
// people and account answers come from stub_account.properties (see StubPeopleApi).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People PeopleApi = new StubPeopleApi();
    public static final Account AccountApi = new StubPeopleApi();

    private Plus() {
    }

    public static final class PlusOptions {
        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder() {
            }

            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
