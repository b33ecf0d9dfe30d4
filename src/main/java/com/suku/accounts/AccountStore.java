/*
 * Keeps a JSON array of at most MAX_ACCOUNTS account records in shared preferences. save() writes
 * the given account first, then the older records of other qids from load(). The list therefore
 * stays newest first with no duplicate qid. Only String extras survive the round trip, and
 * isNewUser always reads back as false.
 */
package com.suku.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts signed in on this device, newest first, kept in the "suku-accounts" preferences so
 * SelectAccountActivity can offer them again: one JSON record per account id (qid) with the user
 * name, the Q/T tokens and the profile's text extras.
 */
public class AccountStore {

    private static final String PREFS = "suku-accounts";
    private static final String KEY = "accounts";
    private static final int MAX_ACCOUNTS = 5;

    public static List<SukuAccount> load(Context context) {
        List<SukuAccount> accounts = new ArrayList<SukuAccount>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws for an element that is not an object, which ends the loop.
                // Records read before that element are still returned.
                JSONObject o = array.getJSONObject(i);
                Bundle extras = new Bundle();
                JSONObject e = o.optJSONObject("extras");
                if (e != null) {
                    for (java.util.Iterator<String> it = e.keys(); it.hasNext(); ) {
                        String k = it.next();
                        extras.putString(k, e.optString(k));
                    }
                }
                // optString gives "" for a missing field, and org.json drops a key whose value was
                // put as null. A null user name or token therefore comes back as "".
                accounts.add(new SukuAccount(o.optString("name"), o.optString("qid"), o.optString("q"),
                        o.optString("t"), false, extras));
            }
        } catch (JSONException e) {
            // a damaged list offers no accounts
        }
        return accounts;
    }

    /** Puts the account first, replacing an older record of the same qid. */
    public static void save(Context context, SukuAccount account) {
        // Without a qid there is nothing to key the record by, so the account is not stored.
        if (account == null || account.qid == null || account.qid.length() == 0) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            array.put(toJson(account));
            for (SukuAccount a : load(context)) {
                // Example: with [A, B, C, D, E] stored, saving C gives [C, A, B, D, E]. Saving a
                // new F gives [F, A, B, C, D], dropping the oldest record.
                if (!account.qid.equals(a.qid) && array.length() < MAX_ACCOUNTS) {
                    array.put(toJson(a));
                }
            }
        } catch (JSONException e) {
            return;
        }
        prefs(context).edit().putString(KEY, array.toString()).apply();
    }

    private static JSONObject toJson(SukuAccount a) throws JSONException {
        JSONObject extras = new JSONObject();
        for (String k : a.getExtras().keySet()) {
            Object v = a.getExtras().get(k);
            // Extras of other types are skipped, so a value the server sent as a number reads as
            // absent after load().
            if (v instanceof String) {
                extras.put(k, v);
            }
        }
        return new JSONObject().put("name", a.userId).put("qid", a.qid).put("q", a.qToken)
                .put("t", a.tToken).put("extras", extras);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
