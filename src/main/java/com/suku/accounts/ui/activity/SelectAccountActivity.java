/*
 * Builds its list in code. The saved accounts from AccountStore go into an ArrayAdapter, labelled
 * by SukuAccount.toString(), with a footer row for signing in with another account. A picked row
 * goes through a() to onAccountSelected(), which subclasses may override. By default that method
 * returns the account's Bundle as the result and finishes.
 */
package com.suku.accounts.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.suku.accounts.AccountStore;
import com.suku.accounts.SukuAccount;
import com.suku.book.R;

import java.util.ArrayList;

/**
 * Lists the accounts signed in on this device before (AccountStore). Picking one hands it to
 * onAccountSelected(); the last row, "another account", opens the sign-in screen the caller put in
 * EXTRA_LOGIN_INTENT and closes the list.
 */
public class SelectAccountActivity extends Activity {

    public static final String EXTRA_LOGIN_INTENT = "login_intent";

    protected final ArrayList<SukuAccount> accounts = new ArrayList<SukuAccount>();

    /** Whether there is any saved account to offer. */
    public static boolean hasAccounts(android.content.Context context) {
        // Loads and parses the whole stored list only to test whether it is empty.
        return !AccountStore.load(context).isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter wraps this list directly, so the list is filled before the adapter is set.
        accounts.addAll(AccountStore.load(this));

        ListView listView = new ListView(this);
        TextView other = new TextView(this);
        other.setText(R.string.select_account_other);
        other.setGravity(Gravity.CENTER);
        // 48dp is converted to pixels with the screen density, so density 2 gives 96px.
        other.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller passes the sign-in Intent as a Parcelable extra. Without it, the row
                // only closes the list.
                Intent login = getIntent().getParcelableExtra(EXTRA_LOGIN_INTENT);
                if (login != null) {
                    startActivity(login);
                }
                // Finishing without setResult returns RESULT_CANCELED to a caller that used
                // startActivityForResult, whether or not a sign-in screen was opened.
                finish();
            }
        });
        listView.addFooterView(other);
        listView.setAdapter(new ArrayAdapter<SukuAccount>(this, android.R.layout.simple_list_item_1, accounts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer takes position accounts.size(), so this check keeps a click on it
                // from indexing past the list.
                if (position < accounts.size()) {
                    a(accounts.get(position));
                }
            }
        });
        setTitle(R.string.select_account_title);
        setContentView(listView);
    }

    /** A saved account was picked. */
    protected void a(SukuAccount account) {
        onAccountSelected(account);
    }

    /** Signs in with the picked account; by default it goes back to the caller with result code 1. */
    protected void onAccountSelected(SukuAccount account) {
        Intent data = new Intent();
        // A caller can rebuild the account with SukuAccount.fromBundle(data.getExtras()).
        data.putExtras(account.toBundle());
        setResult(RESULT_FIRST_USER, data);
        finish();
    }
}
