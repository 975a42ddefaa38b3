/*
 * Drives GHome through a Robolectric activity against a local back end, with one game call per
 * test: init, login, logout, account switch, pay, extension commands and destroy. Each test resets
 * the GHome and UCGameSdk singletons and sets Config.DOMAIN, so login and order requests reach the
 * local server. The tests then read the bodies that server received. Recorder objects collect each
 * callback's code, msg and data, and they are awaited before their fields are checked.
 */
package com.velrizo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import cn.uc.gamesdk.UCGameSdk;

import com.ghomesdk.gameplus.config.Config;
import com.velrizo.sdk.common.Constants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class GHomeTest {
    private BackendStandIn backend;
    private Activity activity;
    private GHome ghome;
    private final Recorder init = new Recorder("init");

    @Before
    public void setUp() throws Exception {
        // GHome and the UC SDK are singletons: each test starts with new ones.
        for (Class<?> type : new Class<?>[] {GHome.class, UCGameSdk.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields whose type is the class itself are cleared, so no object from
                // an earlier test is reused.
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        backend = new BackendStandIn();
        // Login and order URLs are built on this address, so it must be set before any request.
        Config.DOMAIN = backend.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ghome = GHome.getInstance();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * cpId and gameId are the values the tests vary; serverID and orientation stay fixed.
     */
    private void initialize(String cpId, String gameId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("cpId", cpId);
        data.put("gameId", gameId);
        data.put("serverID", "0");
        data.put("orientation", "2");
        ghome.initialize(activity, data, init);
    }

    private Recorder login() throws InterruptedException {
        Recorder login = new Recorder("login");
        ghome.login(activity, login);
        return login.await(1);
    }

    private Recorder pay(String money, String userid) throws InterruptedException {
        Map<String, String> data = new HashMap<String, String>();
        data.put("money", money);
        data.put("userid", userid);
        Recorder pay = new Recorder("pay");
        ghome.pay(activity, data, pay);
        return pay.await(1);
    }

    @Test
    public void initAnswersSuccessOrFailure() throws Exception {
        initialize("1001", "2002");
        // Valid numeric ids make init answer 0 with the message 初始化成功.
        assertEquals(0, init.await(1).code);
        assertEquals("初始化成功", init.msg);

        // A gameId of 0 makes initialization answer -10869610; init has already answered once, so
        // this awaits its second answer.
        initialize("1001", "0");
        assertEquals(-10869610, init.await(2).code);
        try {
            initialize("cp", "2002");
            fail("a non-numeric cpId throws to the caller");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void loginTurnsTheSidIntoTheBackEndUser() throws Exception {
        initialize("1001", "2002");
        Recorder login = login();
        assertEquals(0, login.code);
        // The back end's user id is u followed by the channel's ucid; for example, ucid 42 gives
        // u42.
        assertTrue(login.data.get("userid").startsWith("u"));
        assertEquals(login.data.get("userid"), "u" + login.data.get("ucid"));

        // The first login request shows the fields that post() adds beside sid: channel,
        // channelkey, sdkversion and channelsdkversion.
        JSONObject request = new JSONObject(backend.bodies("/v1/gchannel/third/account/uc/user").get(0));
        assertFalse(request.getString("sid").isEmpty());
        assertEquals(ghome.getChannelCode(), request.getString("channel"));
        assertEquals("G15", request.getString("channel"));
        assertEquals("YOUR_CHANNEL_KEY", request.getString("channelkey"));
        assertEquals("5.0.0.24", request.getString("sdkversion"));
        assertEquals("V9.7.12.0_7.7.1.0", request.getString("channelsdkversion"));
    }

    @Test
    public void loginFailsBeforeInitAndWhenTheBackEndRefuses() throws Exception {
        // Before initialize, login fails with -10869608 and an AliNotInitException key, which is
        // not the Exception key that GHomeChannelBase.login's catch writes.
        Recorder login = login();
        assertEquals(-10869608, login.code);
        assertTrue(login.data.containsKey("AliNotInitException"));

        initialize("1001", "2002");
        // An unknown path makes the back-end call fail, and the test expects login to answer
        // -10869608.
        Config.DOMAIN = backend.url() + "/gone";
        assertEquals(-10869608, login().code);
    }

    @Test
    public void logoutAnswersItsCallerOrElseTheInitCallback() throws Exception {
        initialize("1001", "2002");
        login();
        // A logout begun inside the channel SDK, with no game callback, is expected to reach the
        // init callback with code 1.
        UCGameSdk.defaultSdk().logout(activity, null);
        assertEquals(1, init.await(2).code);

        login();
        Recorder logout = new Recorder("logout");
        ghome.logout(activity, logout);
        assertEquals(0, logout.await(1).code);
        assertEquals("注销成功", logout.msg);
        // The game's own logout answers its caller with 0, so init still holds only its two
        // answers, from initialize and from the SDK logout.
        assertEquals(2, init.count);
    }

    @Test
    public void switchAccountAnswersTheInitCallback() throws Exception {
        initialize("1001", "2002");
        login();
        Recorder switchAccount = new Recorder("switch");
        // GHomeChannelBase hands switchAccountUI the init callback, and the result is expected
        // there as code 1 with its Constants message, while the switch callback is never called.
        ghome.switchAccount(activity, switchAccount);
        assertEquals(1, init.await(2).code);
        assertEquals(Constants.getErrorMsg(1), init.msg);
        assertEquals(0, switchAccount.count);
    }

    @Test
    public void payCreatesTheOrderThenEndsUnpaid() throws Exception {
        initialize("1001", "2002");
        Recorder pay = pay("6.00", login().data.get("userid"));
        // The order is created, and the pay answer is 0 with an empty message and an
        // ON_PAY_USER_EXIT key, so the pay ends without payment.
        assertEquals(0, pay.code);
        assertEquals("", pay.msg);
        assertTrue(pay.data.containsKey("ON_PAY_USER_EXIT"));

        // The order request carries the game's money plus the channel fields from
        // getPayOrderParams, such as notifyurl and signtype.
        JSONObject order = new JSONObject(backend.bodies("/v1/ucpay/neworder").get(0));
        assertEquals("http://payment.billing.example/sdk/uc/notify", order.getString("notifyurl"));
        assertEquals("MD5", order.getString("signtype"));
        assertEquals("6.00", order.getString("money"));
    }

    @Test
    public void payFailsOnBadAmountOrRefusedOrder() throws Exception {
        initialize("1001", "2002");
        String userid = login().data.get("userid");
        // A non-numeric amount fails with an IllegalArgumentException key, which differs from the
        // Exception key that pay's catch writes.
        Recorder pay = pay("six", userid);
        assertEquals(-10869604, pay.code);
        assertTrue(pay.data.containsKey("IllegalArgumentException"));

        // An order for a user the back end does not know is refused, and the answer carries the
        // standard pay-failure message.
        pay = pay("6.00", "stranger");
        assertEquals(-10869604, pay.code);
        assertEquals(Constants.getErrorMsg(-10869604), pay.msg);
    }

    @Test
    public void extendCommands() throws Exception {
        initialize("1001", "2002");
        Map<String, String> role = new HashMap<String, String>();
        role.put("data", "{\"roleId\":\"r1\",\"zoneId\":\"z1\",\"roleLevel\":\"3\"}");
        Recorder submit = new Recorder("1003");
        // GHomeChannelBase.doExtendUI only logs, so the answers here come from GHome's own
        // handling of each command.
        ghome.doExtendUI(activity, 1003, role, submit);
        assertEquals(0, submit.await(1).code);
        assertEquals("上报数据成功", submit.msg);

        // A null data map for command 1003 answers -10869612, the empty-data code.
        ghome.doExtendUI(activity, 1003, null, submit);
        assertEquals(-10869612, submit.await(2).code);

        // A gameBooster submit gets no answer, so the count stays at the two answers above.
        role.put("data", "{\"submitType\":\"gameBooster\"}");
        ghome.doExtendUI(activity, 1003, role, submit);
        assertEquals(2, submit.count);

        Recorder exit = new Recorder("1005");
        // Command 1005 answers 0 with an ON_EXIT_SUCC key.
        ghome.doExtendUI(activity, 1005, null, exit);
        assertEquals(0, exit.await(1).code);
        assertTrue(exit.data.containsKey("ON_EXIT_SUCC"));

        Recorder other = new Recorder("1007");
        ghome.doExtendUI(activity, 1007, null, other);
        // An unhandled command number answers -10869613.
        assertEquals(-10869613, other.await(1).code);
    }

    @Test
    public void destroyStopsSdkEventsReachingTheGame() throws Exception {
        initialize("1001", "2002");
        login();
        ghome.onCreate(activity);
        ghome.onResume(activity);
        ghome.onPause(activity);
        ghome.onDestroy(activity);
        // After onDestroy, a logout begun inside the SDK no longer reaches the game, so init keeps
        // only its first answer.
        UCGameSdk.defaultSdk().logout(activity, null);
        assertEquals(1, init.count);
    }
}
