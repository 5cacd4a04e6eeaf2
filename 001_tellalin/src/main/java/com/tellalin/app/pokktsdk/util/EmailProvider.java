/*
 * Returns the first account name from AccountManager that matches Android's e-mail pattern.
 */
package com.tellalin.app.pokktsdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

public final class EmailProvider {

    /**
     * The first e-mail address among the device's accounts that this app may see, else "".
     */
    public static String getEmail(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }
}
