/* Stand-in for the UC game SDK (sign-in and billing), which no registry serves: compiled with the main code, left out of the jar. */
package cn.gundam.sdk.shell.even;

/** Its @Subscribe methods receive the SDK's events. */
public abstract class SDKEventReceiver {
}
