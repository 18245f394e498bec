/*
 * Rejects null before matching, and the whole string must fit Android's email pattern.
 */
package com.lorbenex.utils;

import android.util.Patterns;

public class EmailUtils {

    public static boolean isEmailAddressValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
