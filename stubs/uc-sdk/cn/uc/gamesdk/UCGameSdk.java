/* Stand-in for the UC game SDK (sign-in and billing), which no registry serves: compiled with the main code, left out of the jar. */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fires event N on the calling thread by calling each registered receiver's @Subscribe(event = N)
 * methods. No payment ever succeeds here: pay always ends unpaid (event 8).
 */
public class UCGameSdk {
    private static UCGameSdk sdk;

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<SDKEventReceiver>();
    private boolean initialized;
    private boolean loggedIn;

    public static synchronized UCGameSdk defaultSdk() {
        if (sdk == null) {
            sdk = new UCGameSdk();
        }
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) {
        Object game = params == null ? null : params.get("gameParams");
        if (activity == null || !(game instanceof ParamInfo)
                || ((ParamInfo) game).getCpId() <= 0 || ((ParamInfo) game).getGameId() <= 0) {
            fire(2, "init failed: activity, cpId and gameId are required");
            return;
        }
        initialized = true;
        fire(1);
    }

    /**
     * Signs in at once with a random UUID as the sid and shows no sign-in screen, unlike the UC
     * SDK, whose login lets the player sign in through its own interface.
     */
    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        loggedIn = true;
        fire(4, UUID.randomUUID().toString());
    }

    public void logout(Activity activity, SDKParams params) {
        if (loggedIn) {
            loggedIn = false;
            fire(13);
        } else {
            fire(14);
        }
    }

    public void switchAccountCallback(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        loggedIn = true;
        fire(23, UUID.randomUUID().toString());
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        Object callbackInfo = params.get("callbackInfo");
        if (callbackInfo == null || callbackInfo.toString().isEmpty()) {
            throw new IllegalArgumentException("callbackInfo is empty");
        }
        double amount;
        try {
            amount = Double.parseDouble(String.valueOf(params.get("amount")));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("amount is not a number");
        }
        if (!(amount > 0)) {
            throw new IllegalArgumentException("amount is not positive");
        }
        fire(8, new OrderInfo());
    }

    public void submitRoleData(Context context, SDKParams params) throws AliNotInitException {
        if (!initialized) {
            throw new AliNotInitException();
        }
        if (params.get("roleId") == null || params.get("zoneId") == null) {
            throw new IllegalArgumentException("roleId and zoneId are required");
        }
    }

    public void exit(Activity activity, SDKParams params) {
        fire(15);
    }

    private void check(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (!initialized) {
            throw new AliNotInitException();
        }
        if (activity == null) {
            throw new AliLackActivityException();
        }
    }

    private void fire(int event, Object... args) {
        for (SDKEventReceiver receiver : receivers) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && subscribe.event() == event) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver, method.getParameterTypes().length == 0 ? new Object[0] : args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
