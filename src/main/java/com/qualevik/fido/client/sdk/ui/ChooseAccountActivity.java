/*
 * Decodes the account array from the starting intent with Gson and shows each account's user name
 * in a plain list. A tap encodes that same AccountInfo back to JSON, sets it as an OK result and
 * finishes the activity.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.AccountInfo;

/**
 * Lists the accounts passed as JSON under "userAccountInfos" and returns the one tapped as JSON
 * under "chosenUserAccount".
 */
public class ChooseAccountActivity extends BaseUIActivity {
    private final Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra makes fromJson return null, and reading its length below then throws, so
        // the caller must supply the JSON array.
        final AccountInfo[] accounts = gson.fromJson(getIntent().getStringExtra("userAccountInfos"), AccountInfo[].class);
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].getUserName();
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position indexes names, which were filled in the same order as accounts, so
        // accounts[position] is the tapped account.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent output = new Intent();
                output.putExtra("chosenUserAccount", gson.toJson(accounts[position]));
                // Leaving without a tap keeps the platform's default cancelled result with no
                // data.
                setResult(RESULT_OK, output);
                finish();
            }
        });
        setContentView(list);
    }
}
