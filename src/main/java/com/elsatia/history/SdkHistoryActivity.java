/*
 * Shows the locally stored accounts as a list and lets the user log back in with one of them or go
 * to the login screen. The presenter is built and attached in onCreate. Each onResume calls start,
 * which reloads the accounts from the local source and hands them to onLoad. A tap on a row looks
 * up the Account at that position in the list last given to onLoad and passes it to the presenter
 * for a token login.
 */
package com.elsatia.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.elsatia.common.Config;
import com.elsatia.common.SdkBaseActivity;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.login.SdkLoginActivity;
import com.elsatia.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkHistoryActivity extends SdkBaseActivity implements SdkHistoryContract.View {
    private SdkHistoryContract.Presenter _presenter;
    private ListView _listView;
    /**
     * Holds the list last delivered by onLoad so row positions map straight to accounts. It starts
     * empty, so a tap before the first load is ignored.
     */
    private List<Account> _allAccounts = new ArrayList<Account>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_history"));
        ImageView backBtn = findViewById(ResourceUtil.getId(this, "sdk_history_back"));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView changeBtn = findViewById(ResourceUtil.getId(this, "sdk_history_change"));
        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _presenter.openLogin();
            }
        });

        _listView = findViewById(ResourceUtil.getId(this, "sdk_history_list"));
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions past the loaded list. For example, with 3 accounts a position
                // of 3 returns without a login.
                if (position >= _allAccounts.size()){
                    return;
                }
                Account account = _allAccounts.get(position);
                _presenter.doTokenLogin(account);
            }
        });

        // The listeners above only read _presenter when clicked, so creating it after wiring them
        // works.
        _presenter = new SdkHistoryPresenter(LocalDataSource.getInstance(getApplicationContext()), RemoteDataSource.getInstance(new Config(this)));
        _presenter.attachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the list is refreshed when the user comes
        // back from another screen.
        _presenter.start();
    }

    @Override
    public void onLoad(List<Account> allAccounts) {
        // Keeps the same list reference the adapter rows are built from, so click positions and
        // displayed rows stay in the same order.
        _allAccounts = allAccounts;
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (Account account : allAccounts){
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("uid", account.getNickname());
            item.put("time", account.getRegTime());
            data.add(item);
        }
        final SimpleAdapter adapter = new SimpleAdapter(
                this,
                data,
                ResourceUtil.getLayoutId(this, "sdk_user_history_item"),
                new String[]{"uid", "time"},
                new int[]{
                        ResourceUtil.getId(this, "sdk_history_item_uid"),
                        ResourceUtil.getId(this, "sdk_history_item_time"),
                }
        );
        // Only the adapter swap is posted to the UI thread; the row maps above are built on
        // whatever thread called onLoad.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listView.setAdapter(adapter);

            }
        });

    }

    @Override
    public void showLogin() {
        Intent intent = new Intent(this, SdkLoginActivity.class);
        startActivity(intent);
    }
}
