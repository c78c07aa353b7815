/*
 * Contract returning six configuration strings: API address and credentials, plus sharing secret
 * and token.
 */
package com.dratetro.app.android.dratetro.core.interfaces;

public interface ISettingsProvider {
    String getConfigApiUri();

    String getConfigApiKey();

    String getConfigApiUser();

    String getConfigApiPassword();

    String getConfigSharingSecret();

    String getConfigSharingUserToken();
}
