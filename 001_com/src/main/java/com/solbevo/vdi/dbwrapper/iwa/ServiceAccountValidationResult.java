/*
 * Immutable outcome of a service-account validation: a validity flag, resolved name, account type
 * and error message.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;

public record ServiceAccountValidationResult(boolean valid, String resolvedName, DatabaseAuthMode accountType,
		String errorMessage) {

	private static final String TO_STRING_VALID_FMT = "ServiceAccountValidationResult{valid=true, resolvedName=%s, accountType=%s}";
	private static final String TO_STRING_INVALID_FMT = "ServiceAccountValidationResult{valid=false, accountType=%s, errorMessage=%s}";

	@Override
	public String toString() {
		// toString shows resolvedName only when valid and errorMessage only when invalid, so the
		// other field never appears.
		if (valid) {
			return String.format(TO_STRING_VALID_FMT, resolvedName, accountType);
		}
		return String.format(TO_STRING_INVALID_FMT, accountType, errorMessage);
	}
}
