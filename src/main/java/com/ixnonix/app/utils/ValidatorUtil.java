/*
 * Checks email and phone text against Android's Patterns; null counts as invalid, and the whole
 * string must match.
 */
package com.ixnonix.app.utils;

import android.util.Patterns;

public class ValidatorUtil {

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isPhoneNumberValid(String phone) {
		return phone != null && Patterns.PHONE.matcher(phone).matches();
	}
}
