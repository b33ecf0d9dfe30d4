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

import com.suku.accounts.SukuAccount;

import java.util.ArrayList;

/**
 * Lists the saved accounts handed over in the "accounts" extra (a list of bundles written by
 * SukuAccount.toBundle()). Picking one returns it with result code 1 and the account's "key_*"
 * extras, the same reply the sign-up screen gives.
 */
public class SelectAccountActivity extends Activity {

    public static final String EXTRA_ACCOUNTS = "accounts";

    protected final ArrayList<SukuAccount> accounts = new ArrayList<SukuAccount>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<Bundle> saved = getIntent().getParcelableArrayListExtra(EXTRA_ACCOUNTS);
        if (saved != null) {
            for (Bundle bundle : saved) {
                accounts.add(SukuAccount.fromBundle(bundle));
            }
        }

        ListView listView = new ListView(this);
        TextView emptyView = new TextView(this);
        emptyView.setText("No saved accounts");
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        listView.setAdapter(new ArrayAdapter<SukuAccount>(this, android.R.layout.simple_list_item_1, accounts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                a(accounts.get(position));
            }
        });
        if (accounts.isEmpty()) {
            setContentView(emptyView);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            setContentView(listView);
        }
    }

    /** Returns the chosen account to the caller and closes the picker. */
    protected void a(SukuAccount account) {
        Intent data = new Intent();
        data.putExtras(account.toBundle());
        setResult(RESULT_FIRST_USER, data);
        finish();
    }
}
