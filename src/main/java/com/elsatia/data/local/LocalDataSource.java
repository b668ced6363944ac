/*
 * Persists accounts in the private SharedPreferences file "accounts". The key "account_list" holds
 * a JSON array of saved accounts, and "cur_account" holds the one saved most recently as logged
 * in. Each method parses the stored string through Account.toAccount, filters or extends the
 * result, and rewrites the whole array string with apply. One process-wide instance is handed out
 * by getInstance.
 */
package com.elsatia.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsatia.data.Account;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class LocalDataSource {
    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * half-built instance.
     */
    private volatile static LocalDataSource INSTANCE;
    private SharedPreferences mSP = null;

    private LocalDataSource(Context context) {
        mSP = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    /**
     * The Context passed on the first call that creates the instance decides the preferences file;
     * Contexts passed on later calls are ignored.
     */
    public static LocalDataSource getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (LocalDataSource.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocalDataSource(context);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Returns accounts in stored order and an empty list when nothing is stored. If parsing throws
     * partway, the accounts parsed before the error are still returned.
     */
    public List<Account> getAllAccounts() {
        List<Account> accounts = new ArrayList<>();
        String accountListBody = mSP.getString("account_list", "");
        if (!accountListBody.isEmpty()) {
            JSONTokener jsonTokener = new JSONTokener(accountListBody);
            try {
                JSONArray jsonArray = (JSONArray)jsonTokener.nextValue();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Account account = Account.toAccount(jsonArray.getJSONObject(i));
                    accounts.add(account);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return accounts;
    }

    /**
     * Keeps only the accounts whose isExpired is false, so anything within three days of expiry is
     * dropped too, and writes the survivors back. "cur_account" is not touched here.
     */
    public void deleteExpiredAccount() {
        List<Account> accounts = new ArrayList<>();
        String accountListBody = mSP.getString("account_list", "");
        if (!accountListBody.isEmpty()) {
            JSONTokener jsonTokener = new JSONTokener(accountListBody);
            try {
                JSONArray jsonArray = (JSONArray)jsonTokener.nextValue();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Account account = Account.toAccount(jsonArray.getJSONObject(i));
                    if (!account.isExpired()) {
                        accounts.add(account);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The rewrite happens only when a list was stored, so an empty store is not turned into an
        // empty array string.
        if (!accountListBody.isEmpty()) {
            // Each account is rebuilt key by key from its toJson output. The text written is
            // therefore the same array of objects that getAllAccounts parses, with keys in
            // JSONObject iteration order.
            JSONStringer jsonStringer = new JSONStringer();
            try {
                jsonStringer.array();
                for (Account account : accounts) {
                    jsonStringer.object();
                    JSONObject json = account.toJson();
                    Iterator<String> keyIter = json.keys();
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();
                        Object value = json.get(key);
                        jsonStringer.key(key);
                        jsonStringer.value(value);
                    }
                    jsonStringer.endObject();
                }
                jsonStringer.endArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mSP.edit().putString("account_list", jsonStringer.toString()).apply();
        }
    }

    /**
     * "cur_account" is written first. The list is then rebuilt without any entry sharing this
     * userId, and the new account is appended. The list thus keeps one entry per userId, with the
     * latest save last: saving B' over [A, B] gives [A, B'].
     */
    public void saveCurLoginedAccount(Account account) {
        mSP.edit().putString("cur_account", account.toJson().toString()).apply();
        List<Account> accounts = new ArrayList<>();
        String accountListBody = mSP.getString("account_list", "");
        if (!accountListBody.isEmpty()) {
            JSONTokener jsonTokener = new JSONTokener(accountListBody);
            try {
                JSONArray jsonArray = (JSONArray)jsonTokener.nextValue();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Account existAccount = Account.toAccount(jsonArray.getJSONObject(i));
                    if (!existAccount.getUserId().equals(account.getUserId())) {
                        accounts.add(existAccount);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        accounts.add(account);
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.array();
            for (Account a : accounts) {
                jsonStringer.object();
                JSONObject json = a.toJson();
                Iterator<String> keyIter = json.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    Object value = json.get(key);
                    jsonStringer.key(key);
                    jsonStringer.value(value);
                }
                jsonStringer.endObject();
            }
            jsonStringer.endArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Written even when no list existed before, so the first save creates a one-element array.
        mSP.edit().putString("account_list", jsonStringer.toString()).apply();
    }

    /**
     * Returns null when nothing is stored, when parsing fails, or when the stored account counts
     * as expired under isExpired. An expired entry is left in storage rather than removed.
     */
    public Account getCurLoginedAccount() {
        String body = mSP.getString("cur_account", "");
        if (!body.isEmpty()) {
            JSONTokener jsonTokener = new JSONTokener(body);
            try {
                Account account = Account.toAccount((JSONObject)jsonTokener.nextValue());
                if (!account.isExpired()) {
                    return account;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
