/* Stand-in for the UC game SDK (sign-in and billing), which no registry serves: compiled with the main code, left out of the jar. */
package cn.gundam.sdk.shell.open;

/** The order a pay event carries. */
public class OrderInfo {
}
