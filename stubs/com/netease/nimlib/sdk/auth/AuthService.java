package com.netease.nimlib.sdk.auth;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;

/**
 * Stand-in for NetEase's IM sign-in: a login with an account, a token and an app key succeeds and
 * makes that account this client's; one missing any of them fails with code 302.
 */
public class AuthService {
    private String account;

    public InvocationFuture<LoginInfo> login(final LoginInfo info) {
        return callback -> {
            if (TextUtils.isEmpty(info.getAccount()) || TextUtils.isEmpty(info.getToken())
                    || TextUtils.isEmpty(info.getAppKey())) {
                callback.onFailed(302);
                return;
            }
            account = info.getAccount();
            callback.onSuccess(info);
        };
    }

    /** The account this client logged in as, or null. */
    public String getAccount() {
        return account;
    }
}
