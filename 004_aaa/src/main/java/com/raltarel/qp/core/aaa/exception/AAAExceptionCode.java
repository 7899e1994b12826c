package com.raltarel.qp.core.aaa.exception;

/**
 * The exception codes used by {@link AAAException}.
 *
 */
public enum AAAExceptionCode {

	// User name, module, branch
	E1094(1094, "User {0} is not permitted to use module {1} on branch {2} "),

	/**
	 * Message placeholders like {0} are filled in order from AAAException parameters.
	 */
	E1441(1441, "Could not encrypt input string: {0}"), E1442(1442, "Could not decrypt string : {0}");

	int code;
	String message;

	/**
	 * Each constant carries its numeric code and a message template with indexed placeholders.
	 */
	AAAExceptionCode(int code, String errorMessage) {
		this.code = code;
		this.message = errorMessage;
	}

	public int getCode() {
		return this.code;
	}

	public String getMessage() {
		return this.message;
	}
}
