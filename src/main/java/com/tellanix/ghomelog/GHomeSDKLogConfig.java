/*
 * Upload addresses, one per record type. They are public and non-final, so they can be reassigned
 * at run time, as the tests do to reach a local server.
 */
package com.tellanix.ghomelog;

public class GHomeSDKLogConfig {
	/** Error records (type 1) are posted here. */
	public static String UPLOAD_ERROR_URL_PREFIX = "https://log.backend.example/v1/log/error";
	/** ANR records (type 2) are posted here. */
	public static String UPLOAD_URL_ANR = "https://log.backend.example/v1/log/anr";
	/** General records (type 666) are posted here. */
	public static String UPLOAD_URL = "https://log.backend.example/v1/log/record";
}
