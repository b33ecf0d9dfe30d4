/*
 * Holds one session's identity and tokens as public fields, next to a Bundle of profile extras
 * that is never null. toBundle() and fromBundle() convert the account to and from the "key_name",
 * "key_id", "key_q", "key_t" and "key_new_user" entries that pass it between activities.
 */
package com.suku.accounts;

import android.os.Bundle;

/**
 * An account of the Suku account system: the user name, the account id (qid) and the Q/T tokens of
 * a signed-in session, plus the profile extras ("key_*" entries) the server sent with the login.
 */
public class SukuAccount {

    public String userId;
    public String qid;
    public String qToken;
    public String tToken;
    public boolean isNewUser;
    protected Bundle extras;

    public SukuAccount(String userId, String qid, String qToken, String tToken, boolean isNewUser, Bundle extras) {
        this.userId = userId;
        this.qid = qid;
        this.qToken = qToken;
        this.tToken = tToken;
        this.isNewUser = isNewUser;
        // A null Bundle becomes an empty one, so callers of getExtras() need no null check.
        this.extras = extras != null ? extras : new Bundle();
    }

    public Bundle getExtras() {
        return extras;
    }

    /** Writes the account into a Bundle that fromBundle() reads back. */
    public Bundle toBundle() {
        // The extras are copied first, so the account fields put afterwards win over any extra
        // with the same key.
        Bundle bundle = new Bundle(extras);
        bundle.putString("key_name", userId);
        bundle.putString("key_id", qid);
        bundle.putString("key_q", qToken);
        bundle.putString("key_t", tToken);
        bundle.putBoolean("key_new_user", isNewUser);
        return bundle;
    }

    public static SukuAccount fromBundle(Bundle bundle) {
        // The whole Bundle becomes the extras, so the key_name to key_new_user entries also appear
        // there.
        return new SukuAccount(bundle.getString("key_name"), bundle.getString("key_id"),
                bundle.getString("key_q"), bundle.getString("key_t"),
                bundle.getBoolean("key_new_user", false), bundle);
    }

    @Override
    public String toString() {
        // ArrayAdapter rows show this text: the user name, else the qid, which prints as "null"
        // when it is missing too.
        return userId != null && userId.length() > 0 ? userId : String.valueOf(qid);
    }
}
