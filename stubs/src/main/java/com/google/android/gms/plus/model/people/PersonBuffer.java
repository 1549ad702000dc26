// Stand-in for the Google+ SDK's PersonBuffer (Google Play services), not the real SDK.
package com.google.android.gms.plus.model.people;

import java.util.List;

public final class PersonBuffer {
    private final List<Person> people;

    /**
     * Stand-in only (the real one wraps a DataHolder).
     */
    public PersonBuffer(List<Person> people) {
        this.people = people;
    }

    public int getCount() {
        return people.size();
    }

    public Person get(int position) {
        return people.get(position);
    }

    public void close() {
    }
}
