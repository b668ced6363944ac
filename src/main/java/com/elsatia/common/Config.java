/*
 * Reads the app id, app key, server URL and the agreement and privacy page URLs from string
 * resources once, in the constructor, and hands them out unchanged through getters.
 */
package com.elsatia.common;

import android.content.Context;

import com.elsatia.utils.ResourceUtil;

/**
 * The SDK's settings, shipped as string resources.
 */
public class Config {
    private String _appId;
    private String _appKey;
    private String _serverUrl;
    private String _userAgreementUrl;
    private String _privacyUrl;

    /**
     * Each value is looked up by resource name in the app's package; a missing name resolves to id
     * 0, and getString(0) then throws Resources.NotFoundException, so every one of the five
     * strings must be defined.
     */
    public Config(Context context) {
        _appId = context.getString(ResourceUtil.getStringId(context, "sdk_app_id"));
        _appKey = context.getString(ResourceUtil.getStringId(context, "sdk_app_key"));
        _serverUrl = context.getString(ResourceUtil.getStringId(context, "sdk_server_url"));
        _userAgreementUrl = context.getString(ResourceUtil.getStringId(context, "sdk_user_agreement_url"));
        _privacyUrl = context.getString(ResourceUtil.getStringId(context, "sdk_privacy_url"));
    }

    public String getAppId() {
        return _appId;
    }

    public String getAppKey() {
        return _appKey;
    }

    public String getServerUrl() {
        return _serverUrl;
    }

    public String getUserAgreementUrl() {
        return _userAgreementUrl;
    }

    public String getPrivacyUrl() {
        return _privacyUrl;
    }
}
