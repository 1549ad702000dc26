// Part of the stand-in for the Google+ SDK (Google Play services), not the real SDK: Plus.PeopleApi
// and Plus.AccountApi answer with the account in stub_account.properties (keys google.id,
// google.name, google.email, google.location, google.image, and google.people as comma-separated
// "id|name|imageUrl" entries), read through com.ic.stubs.StubAccount.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.ic.stubs.StubAccount;

import java.util.ArrayList;
import java.util.List;

final class StubPeopleApi implements People, Account {

    /**
     * Null when the settings give no google.id.
     */
    @Override
    public Person getCurrentPerson(GoogleApiClient googleApiClient) {
        String id = setting("google.id");
        if (id == null) {
            return null;
        }
        return new StubPerson(id, setting("google.name"), setting("google.location"), setting("google.image"));
    }

    /**
     * All of google.people in one page, whatever the page token.
     */
    @Override
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient googleApiClient, String pageToken) {
        List<Person> people = new ArrayList<Person>();
        String entries = setting("google.people");
        if (entries != null) {
            for (String entry : entries.split(",")) {
                String[] fields = entry.split("\\|", -1);
                String id = emptyToNull(fields[0]);
                if (id != null) {
                    people.add(new StubPerson(id, fields.length > 1 ? emptyToNull(fields[1]) : null, null,
                            fields.length > 2 ? emptyToNull(fields[2]) : null));
                }
            }
        }
        final PersonBuffer buffer = new PersonBuffer(people);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.SUCCESS);
            }

            @Override
            public PersonBuffer getPersonBuffer() {
                return buffer;
            }
        });
    }

    @Override
    public String getAccountName(GoogleApiClient googleApiClient) {
        return setting("google.email");
    }

    @Override
    public void clearDefaultAccount(GoogleApiClient googleApiClient) {
    }

    private static String setting(String key) {
        return emptyToNull(StubAccount.get(key));
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
