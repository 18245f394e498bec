/*
 * Pins two input checks. The email validator must accept a well-formed address and reject a
 * missing domain, a missing '@', a doubled '@' and null. The special-character check must flag '@'
 * and a space but not letters and digits.
 */
package com.lorbenex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void emailCheckAcceptsAddressesAndRejectsTheRest() {
        assertTrue(EmailUtils.isEmailAddressValid("user.name@example.com"));
        assertFalse(EmailUtils.isEmailAddressValid("user.name@"));
        assertFalse(EmailUtils.isEmailAddressValid("no-at-sign.example.com"));
        assertFalse(EmailUtils.isEmailAddressValid("two@@example.com"));
        // A null address must give false, not throw.
        assertFalse(EmailUtils.isEmailAddressValid(null));
    }

    @Test
    public void passwordWithSpecialCharacterIsRejected() {
        // Login and register refuse a password when this returns true.
        assertFalse(StringUtils.isContainsSpecialCharacter("Secret123"));
        assertTrue(StringUtils.isContainsSpecialCharacter("Secret@123"));
        // A space counts as a special character.
        assertTrue(StringUtils.isContainsSpecialCharacter("Secret 123"));
    }
}
