package com.raltarel.qp.core.aaa.exception;

/**
 * This exception is used to notify AAA (Authentication, Authorization and Accounting) related errors.
 *
 */
public class AAAException extends Exception {

	/**
	 * Passed as the module argument when no module applies; an empty string rather than null.
	 */
	public static final String DEFAULT_MODULE = "";

	private AAAExceptionCode code;
	private String currentUserName;
	private String module;
	/**
	 * Holds the varargs array as passed, so a caller reusing that array can change the stored
	 * parameters.
	 */
	private String parameters[];

	/**
	 * Create AAA exception
	 *
	 * @param code
	 *            Possible code for this exception
	 * @param currentUserName
	 *            User for which the exception was created
	 * @param module
	 *            Module in which code it was created
	 * @param parameters
	 *            Parameters to be used for formating the exception message
	 *
	 */
	public AAAException(AAAExceptionCode code, String currentUserName, String module, String... parameters) {
		this.code = code;
		this.currentUserName = currentUserName;
		this.module = module;
		this.parameters = parameters;
	}

	/**
	 * Leaves currentUserName and module null and sets no cause; getters must tolerate null.
	 */
	public AAAException(AAAExceptionCode code, String... parameters) {
		this.code = code;
		this.parameters = parameters;
	}

	/**
	 * Create AAA exception on top of existing exception
	 *
	 * @param exception
	 *            Exist exception from 3rd party
	 * @param module
	 *            Module in which code it was created
	 * @param code
	 *            Possible code for this exception
	 * @param parameters
	 *            Parameters to be used for formating the exception message
	 */
	public AAAException(Exception exception, String module, AAAExceptionCode code, String... parameters) {
		// Keeps the original exception as the cause, so its stack trace is kept.
		super(exception);
		this.module = module;
		this.code = code;
		this.parameters = parameters;
	}

	/**
	 * Create AAA exception with a single numeric id as message parameter
	 *
	 * @param code
	 *            Exception code (as described in AAAExceptionCode class)
	 * @param currentUserName
	 *            Name of user logged in
	 * @param module
	 *            Module in which code it was created
	 * @param id
	 *            Id used as the only message parameter
	 */
	public AAAException(AAAExceptionCode code, String currentUserName, String module, Integer id) {
		// A null id becomes the text "null" rather than failing, through string concatenation.
		this(code, currentUserName, module, new String[] { id + "" });
	}

	public AAAExceptionCode getCode() {
		return code;
	}

	public String getCurrentUserName() {
		return currentUserName;
	}

	public String getModule() {
		return module;
	}

	/**
	 * Returns the stored array itself; callers that modify it change this exception's parameters.
	 */
	public String[] getParameters() {
		return parameters;
	}

}
