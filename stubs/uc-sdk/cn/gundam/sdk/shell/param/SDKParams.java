/* Stand-in for the UC game SDK (sign-in and billing), which no registry serves: compiled with the main code, left out of the jar. */
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

/** The named values passed to each SDK call. */
public class SDKParams extends HashMap<String, Object> {
}
