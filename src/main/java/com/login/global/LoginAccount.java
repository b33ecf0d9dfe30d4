/*
 * Wraps a signed-in SukuAccount and reads its profile from the extras Bundle by key, so callers
 * never see null. Text getters turn any stored value into text with String.valueOf and fall back
 * to a fixed default. Number getters accept either a Number or numeric text and give 0 otherwise.
 */
package com.login.global;

import android.os.Bundle;

import com.suku.accounts.SukuAccount;

/**
 * The account a sign-in returned: the Suku account (user name, id, Q/T tokens) and the profile
 * the server sent with it in the "key_*" extras.
 */
public class LoginAccount extends SukuAccount {
    public boolean thirdPartyLogin = false;

    public LoginAccount(String userId, String qid, String qToken, String tToken, boolean isNewUser, Bundle extras) {
        super(userId, qid, qToken, tToken, isNewUser, extras);
    }

    public String getHeadImg() {
        return getText("key_avatorurl", "");
    }

    /**
     * "1" when the avatar is the default picture; never null.
     */
    public String getHeadImgFlag() {
        return getText("key_avatorflag", "0");
    }

    public String getEmail() {
        return getText("key_loginemail", "");
    }

    public String getUserName() {
        // With no "key_username" extra, the user name is the userId, or "" when that is null too.
        return getText("key_username", userId == null ? "" : userId);
    }

    public String getNickname() {
        return getText("key_nickname", "");
    }

    public String getMobile() {
        return getText("key_secmobile", "");
    }

    public int getSex() {
        return getNumber("key_sex");
    }

    public int getExp() {
        return getNumber("key_exp");
    }

    public int getModifyExpTimestamp() {
        return getNumber("key_modify_exp_time");
    }

    private String getText(String key, String defaultValue) {
        Object value = extras.get(key);
        // Any stored type is accepted, so an Integer 3 comes back as "3".
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * The extra as a number, whether the server sent it as text or as a number; 0 when absent.
     */
    private int getNumber(String key) {
        Object value = extras.get(key);
        if (value instanceof Number) {
            // intValue() truncates, so a stored 3.9 gives 3.
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // Text is trimmed first, so " 12 " gives 12. Text that is not a whole number, such
                // as "1.5" or "abc", gives 0.
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
