/*
 * Keeps the account ID, shared secret and user token in memory, loaded from the default shared
 * preferences when the single instance is created. Setters update the field at once and persist it
 * asynchronously with apply(). The preference-change callback reloads all three values from
 * storage when any of their keys changes. isLoggedIn looks only at the token and secret.
 */
package com.dratetro.app.android.dratetro.core.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class manages the account credentials stored in the shared preferences.
 *
 *
 */
public class AccountManager implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created lazily by getInstance, so the Context passed on the first call is the only one used
     * and later ones are ignored.
     */
    private static AccountManager instance = null;

    public static AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance call build a new one
     * from preferences.
     */
    public static void setInstance(AccountManager manager) {
        instance = manager;
    }

    private SharedPreferences preferences = null;
    
    /**
     * Defaults match those in loadPreferences: 0 for the ID and null for the strings when a key is
     * absent.
     */
    private int accountId = 0;
    private String sharedSecret = null;
    private String usertoken = null;

    private AccountManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadPreferences();
    }

    private void loadPreferences() {
        sharedSecret = preferences.getString(
                "account.shared_secret", null);
        usertoken = preferences.getString(
                "account.usertoken", null);
        accountId = preferences.getInt(
                "account.id", 0);
    }
    
    public int getAccountID() {
        return accountId;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public String getUsertoken() {
        return usertoken;
    }
    
    public boolean isLoggedIn() {
        // The account ID is not checked, so a stored token and secret with ID 0 still count as
        // logged in.
        return (getUsertoken() != null && sharedSecret != null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Keys other than the three account keys are ignored; any one of them reloads all fields
        // together.
        if (key.equals("account.shared_secret")
                || key.equals("account.usertoken")
                || key.equals("account.id")) {
            loadPreferences();
        }
    }

    public void setAccountID(int accountId) {
        this.accountId = accountId;
        preferences.edit().putInt("account.id", accountId)
                          .apply();
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
        preferences.edit().putString("account.shared_secret",
                                     sharedSecret)
                          .apply();
    }

    public void setUsertoken(String usertoken) {
        this.usertoken = usertoken;
        preferences.edit().putString("account.usertoken",
                                     usertoken)
                          .apply();
    }
}
