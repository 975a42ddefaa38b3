/*
 * Bridges the host's GHomeChannelBase flow to the UC game SDK for init, login, logout, account
 * switch, payment, role data reporting and exit. Each request method stores its Activity and
 * callback in fields, then calls UCGameSdk.defaultSdk(). Most outcomes come back later as numbered
 * events on eventReceiver, whose @Subscribe handlers read those fields and answer through
 * doCallback. channelInitialUI has to run first, because it registers the receiver and fills the
 * static sdkParams that login and account switch pass on. Payment and role reporting replace
 * sdkParams with their own values, and onDestroy unregisters the receiver.
 */
package com.velrizo.sdk;

import android.app.Activity;
import android.content.Intent;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCLogLevel;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.velrizo.sdk.common.Constants;
import com.velrizo.sdk.common.GHomeChannelBase;
import com.velrizo.sdk.common.IGHomeApi;
import com.ghomesdk.gameplus.config.Config;
import com.ghomesdk.gameplus.log.LogDebugger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request methods and event handlers share the activity and callback fields below, so only the
 * latest request of each kind can be answered.
 */
public final class GHome extends  GHomeChannelBase {
    /** 渠道标识 */
	private static final String CHANNEL_MARKET_CODE = "G15";
	/** UC后台配置的key **/
    private final static String GHOME_KEY = "YOUR_CHANNEL_KEY";	
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static GHome instance = null;	
	
    /** 渠道SDK版本号 */
	private static final String CHANNEL_SDK_VERSION = "V9.7.12.0_7.7.1.0";
    /**
     * Each activity field is set when its request starts and is read by the matching event handler
     * as the doCallback target; a new request of the same kind overwrites it.
     */
    private Activity initActivity = null;

    private Activity loginActivity = null;

    private Activity payActivity = null;

    private Activity extendActivity = null;

    private Activity logoutActivity = null;    
    /**初始化UI界面*/
    private IGHomeApi.Callback initCallback = null;
    /**登陆UI界面*/
    private IGHomeApi.Callback loginCallback = null;
    /**支付UI界面*/
    private IGHomeApi.Callback payCallback = null;
    /**扩展UI界面*/
    private IGHomeApi.Callback extendCallback = null;
    /**
     * Paired with logoutActivity and read by the logout success and failure handlers.
     */
    private IGHomeApi.Callback logoutCallback = null;
    /**
     * Static, so shared by all instances; set by channelInitialUI, replaced by channelPayUI and
     * role reporting, and passed as it stands to login and switchAccountCallback.
     */
    private static SDKParams sdkParams;
    /**
     * Sent both in getPayOrderParams as "notifyurl" and to the SDK pay call as "notifyUrl".
     */
    private String payNotifyurl = "http://payment.billing.example/sdk/uc/notify";
    
    /**
     * Relative path; getLoginUrl prefixes it with Config.DOMAIN.
     */
    private final static String LOGIN_URL = "/v1/gchannel/third/account/uc/user";
    
    /**
     * Relative path joined to Config.DOMAIN in getOrderUrl.
     */
    private final static String PAY_ORDER_URL = "/v1/ucpay/neworder";
        
    @Override
    protected Map<String, String> getPayOrderParams()
    {
        // A new map on each call, with the notify URL and the MD5 sign type fixed here.
        Map<String, String> extendData =  new HashMap<String, String>();        
        extendData.put("notifyurl", payNotifyurl);
        extendData.put("signtype", "MD5");
        return extendData;    	
    }

	
	public static GHome getInstance() {
		if (instance == null)
			instance = new GHome();
		return instance;
	}    
    

    /**
     * Like the other lifecycle overrides, it only logs and delegates to GHomeChannelBase.
     */
    @Override
    public void onCreate(Activity activity) {
    	LogDebugger.print("Ghome onCreate()");
        super.onCreate(activity);

    }

    @Override
    public void onStart(Activity activity) {
    	LogDebugger.print("Ghome onStart()");
        super.onStart(activity);
    }

    @Override
    public void onRestart(Activity activity) {
    	LogDebugger.print("Ghome onRestart()");
        super.onRestart(activity);
    }

    @Override
    public void onStop(Activity activity) {

    	LogDebugger.print("Ghome onStop()");
        super.onStop(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    	LogDebugger.print("Ghome onNewIntent()");
        super.onNewIntent(activity, intent);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    	LogDebugger.print("Ghome onActivityResult()");
        super.onActivityResult(activity, requestCode, resultCode, data);
        
    }

    @Override
    public void onResume(Activity activity) {
    	LogDebugger.print("Ghome onResume()");
        super.onResume(activity);
        
    }

    @Override
    public void onPause(Activity activity) {
    	LogDebugger.print("Ghome onPause()");
        super.onPause(activity);
    }


    @Override
    public void onDestroy(Activity activity) {
    	LogDebugger.print("Ghome onDestroy()");
        super.onDestroy(activity);
        // Removes the receiver registered in channelInitialUI, so its handlers get no further SDK
        // events.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(this.eventReceiver);
    }

	@Override
	protected void channelInitialUI(Activity activity,
            Map<String, String> extendData, IGHomeApi.Callback callback) {
	    // Stored first so init events 1 and 2, and later events 13 or 23, can reach this activity
	    // and callback.
	    this.initActivity = activity;
	    this.initCallback = callback;
	    // Registered before initSdk so the init result events reach the handlers below.
	    UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);

	    // These parses sit outside the try, so a missing or non-numeric value throws
	    // NumberFormatException to the caller and no callback is sent.
	    int cpId = Integer.parseInt(extendData.get("cpId"));
	    int gameId = Integer.parseInt(extendData.get("gameId"));
	    int serverID = Integer.parseInt(extendData.get("serverID"));
	    int orientation = Integer.parseInt(extendData.get("orientation"));
	    // Only 2 selects portrait; any other value, such as 1 or 0, gives landscape.
	    boolean isPortrait = orientation == 2;
	    try {
	      ParamInfo gameParamInfo = new ParamInfo();
	      gameParamInfo.setCpId(cpId);
	      gameParamInfo.setGameId(gameId);
	      gameParamInfo.setServerId(serverID);
	      if (isPortrait) {
	        gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
	      } else {
	        gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
	      }

	      // Kept in the static field so channelLoginUI and switchAccountUI can pass the same
	      // params later.
	      sdkParams = new SDKParams();
	      sdkParams.put("logLevel", UCLogLevel.DEBUG);
	      sdkParams.put("debugMode", false);
	      sdkParams.put("gameParams", gameParamInfo);
	      UCGameSdk.defaultSdk().initSdk(this.initActivity, sdkParams);
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	      Map<String, String> extendMsg = new HashMap<String, String>();
	      extendMsg.put("channelInitialUI", "channelInitialUI");
	      // A synchronous failure uses the same code as the init-failed event 2, with the method
	      // name as the map entry.
	      doCallback(this.initActivity, this.initCallback, -10869610, Constants.getErrorMsg(-10869610), extendMsg,"channelInitialUI");
	    }
	}

	@Override
	protected void switchAccountUI(Activity context, IGHomeApi.Callback initCallback,
			IGHomeApi.Callback switchAccountCallback) {
	    try {
	      // Neither callback is used here; both checked exceptions are rethrown unchecked to the
	      // caller instead of being reported.
	      UCGameSdk.defaultSdk().switchAccountCallback(context,sdkParams);
	    } catch (AliLackActivityException e) {
	      throw new RuntimeException(e);
	    } catch (AliNotInitException e) {
	      throw new RuntimeException(e);
	    }	
	}
	
	@Override
	protected void channelLoginUI(Activity activity, IGHomeApi.Callback callback) {
      this.loginActivity = activity;
      this.loginCallback = callback;
      try {
        // When the call succeeds, the result arrives as event 4 or 5; the two catches below send
        // the same error code and differ only in the map entry.
        UCGameSdk.defaultSdk().login(this.loginActivity, sdkParams);
      } catch (AliNotInitException e) {
        LogDebugger.print("登录时渠道未初始化");
        Map<String, String> map = new HashMap<String, String>();
        map.put("AliNotInitException", "登录时渠道未初始化");
        doCallback(activity, callback, -10869608,Constants.getErrorMsg(-10869608), map,"channelLoginUI");
      } catch (AliLackActivityException e) {
        LogDebugger.print("登录时Activity为空");
        Map<String, String> map = new HashMap<String, String>();
        map.put("AliLackActivityException", "登录时Activity为空");
        doCallback(activity, callback, -10869608,Constants.getErrorMsg(-10869608), map,"channelLoginUI");
      }
	}    
	
	 /**
	  * The outcome comes through event 13, or -1 through event 14 or a thrown exception.
	  */
	 @Override
	protected void channelLogoutUI(Activity activity, IGHomeApi.Callback callback) {
      // A non-null logoutActivity marks a pending logout that the event 13 or 14 handler answers
      // and then clears.
      this.logoutActivity = activity;
      this.logoutCallback = callback;
      LogDebugger.print("channel logout");
      try {
        // Passes null rather than sdkParams.
        UCGameSdk.defaultSdk().logout(this.logoutActivity, null);
      }
      catch (Exception e) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Exception", "注销异常" + e.getMessage());
        doCallback(activity, callback, -1, "注销失败", map, "channelLogoutUI");
        // Cleared so a later event 13 no longer goes to this callback.
        this.logoutActivity = null;
      }
	 }
	 
	@Override
	protected void channelPayUI(Activity activity,
            Map<String, String> extendData, IGHomeApi.Callback callback) {
	    this.payActivity = activity;
	    this.payCallback = callback;
	    try {
	      // A missing key yields null, which is handed to put as it is; a null extendData throws
	      // NullPointerException, which the generic catch below reports.
	      String callbackInfo = extendData.get("gorder_id");
	      String amount = extendData.get("money");
	      String sign = extendData.get("sign");
	      String accountId = extendData.get("ucid");

	      // Replaces the params built at init, so a later login or account switch passes these
	      // payment values.
	      sdkParams = new SDKParams();
	      sdkParams.put("callbackInfo", callbackInfo);
	      sdkParams.put("notifyUrl", payNotifyurl);	      
	      sdkParams.put("amount", amount);
	      sdkParams.put("accountId", accountId);
	      sdkParams.put("signType", "MD5");
	      sdkParams.put("sign", sign);
	      // The outcome arrives as event 7 or 8.
	      UCGameSdk.defaultSdk().pay(this.payActivity, sdkParams);
	    }
	    catch (IllegalArgumentException e) {
	      LogDebugger.print("传入参数错误异常处理");
	      e.printStackTrace();
	      Map<String, String> map = new HashMap<String, String>();
	      map.put("IllegalArgumentException", "传入参数错误异常处理" + e.getMessage());
	      doCallback(this.payActivity, this.payCallback, -10869604, Constants.getErrorMsg(-10869604), map,"channelPayUI");
	    }
	    catch (AliLackActivityException e) {
	      LogDebugger.print("activity为空，异常处理");
	      e.printStackTrace();
	      Map<String, String> map = new HashMap<String, String>();

	      map.put("AliLackActivityException", "activity为空，异常处理" + e.getMessage());
	      doCallback(this.payActivity, this.payCallback, -10869604,Constants.getErrorMsg(-10869604), map,"channelPayUI");
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	      Map<String, String> map = new HashMap<String, String>();
	      map.put("Exception", "异常处理" + e.getMessage());
	      doCallback(this.payActivity, this.payCallback, -10869604,Constants.getErrorMsg(-10869604), map,"channelPayUI");
	    }
	}  
     
	@Override
	public void doExtendUI(Activity activity,
            int extendCommand, Map<String, String> extendData, IGHomeApi.Callback callback) {
    	// The base class runs first with a null callback, so only this method answers the caller.
    	super.doExtendUI(activity, extendCommand, extendData, null);
		Map<String, String> extendMsg = new HashMap<String, String>();
		// Every reply below carries the command number, except the null-data reply, which sends an
		// empty map.
		extendMsg.put("doExtendRequestCommand", String.valueOf(extendCommand));
		switch (extendCommand)
	    {
	      // 上报角色数据
	      case 1003:
	        if (extendData == null) {
	          doCallback(activity, callback, -10869612, Constants.getErrorMsg(-10869612),
	            new HashMap<String, String>(),"doExtendUI");
	          return;
	        }
	        try
	        {
	          // "data" is expected to hold a JSON object; malformed JSON throws JSONException and
	          // ends in the outer catch with the -10869612 reply.
	          String data = extendData.get("data");
	          JSONObject jobj = new JSONObject(data);
	          String submitType = jobj.optString("submitType");
	          // A "gameBooster" submission returns with no SDK call and no callback.
	          if ("gameBooster".equals(submitType)) {
	            return;
	          }
	          // optString gives "" for a missing key, so these values are never null.
	          String roleZoneId = jobj.optString("zoneId");
	          String roleId = jobj.optString("roleId");
	          String roleName = jobj.optString("roleName");
	          String roleLevel = jobj.optString("roleLevel");
	          String roleZoneName = jobj.optString("zoneName");
	          String createRoleTime = "";
	          try {
	            createRoleTime = jobj.optString("roleCreateTime");
	          }
	          catch (Exception e) {
	          }
	          // Keeps at most 10 characters before parsing; for example, "12345678901" becomes
	          // "1234567890".
	          if ((roleLevel != null) && (roleLevel.length() > 10)) {
	            roleLevel = roleLevel.substring(0, 10);
	          }
	          if ((createRoleTime != null) && (createRoleTime.length() > 10)) {
	            createRoleTime = createRoleTime.substring(0, 10);
	          }
	          // Replaces the shared params, so later login or switch calls pass role data.
	          sdkParams = new SDKParams();
	          sdkParams.put("roleId", roleId); //角色id
	          sdkParams.put("roleName", roleName); // 角色名称
	          try{
	        	  // Empty or non-numeric text, such as "", falls back to 0.
	        	  sdkParams.put("roleLevel", Long.parseLong(roleLevel));
	          }catch (Exception e) {
				sdkParams.put("roleLevel", 0L);
	          }
	          try{
	        	  sdkParams.put("roleCTime", Long.parseLong(createRoleTime));
	          }catch (Exception e) {
				 sdkParams.put("roleCTime", 0L);
	          }
	          sdkParams.put("zoneId", roleZoneId); //游戏区服id
	          sdkParams.put("zoneName", roleZoneName); //游戏区服名称
	          UCGameSdk.defaultSdk().submitRoleData(activity, sdkParams);
	        }catch (Exception e) {
	          doCallback(activity, callback, -10869612, Constants.getErrorMsg(-10869612), extendMsg,"doExtendUI");
	          return;
	        }
	        // Success is sent as soon as submitRoleData returns; no SDK event is awaited.
	        doCallback(activity, callback, 0, "上报数据成功", extendMsg,"doExtendUI");
	        break;
	      // 退出游戏
	      case 1005:
	    	 // Stored for onExitSucc, which answers this request.
	    	 this.extendActivity = activity;
	         this.extendCallback = callback;
	         try{
	        	 // Exceptions are swallowed, and the cancel event 16 sends nothing, so the caller
	        	 // hears back only through event 15.
	        	 UCGameSdk.defaultSdk().exit(activity, null);
	         }catch (Exception e) {}
	        break;
	      default:
	        // Any other command gets an error reply that still carries the command number.
	        doCallback(activity, callback, -10869613,Constants.getErrorMsg(-10869613), extendMsg,"doExtendUI");
	    }
	}

    /**声明SDK事件回调, 用于监听SDK的初始化、登录、充值、退出等事件是否执行成功。
     */
    private SDKEventReceiver eventReceiver = new SDKEventReceiver(){    
        /**初始化成功事件*/
        @Subscribe(event = 1)
        private void onInitSucc(){            
            Map<String, String> extendData = new HashMap<String, String>();
            // The value pairs the label with the event number, as in "ON_INIT_SUCC:1".
            extendData.put("ON_INIT_SUCC", "ON_INIT_SUCC:" + 1);
            doCallback(GHome.this.initActivity, GHome.this.initCallback, 0, "初始化成功", extendData,"onInitSucc");
        }
        
        /**初始化失败事件*/
        @Subscribe(event = 2)
        private void onInitFailed(String msg){
            Map<String, String> extendData = new HashMap<String, String>();

            extendData.put("ON_INIT_FAILED", "ON_INIT_FAILED:" + 2);
            // The SDK message msg is not forwarded.
            doCallback(GHome.this.initActivity, GHome.this.initCallback, -10869610, Constants.getErrorMsg(-10869610), extendData,"onInitFailed");
        }
        
        /**登录成功事件*/
        @Subscribe(event = 4)
        private void onLoginSucc(String sid){
            Map<String, String> map = new HashMap<String, String>();
            // The SDK session id goes to the login callback under "sid".
            map.put("sid", sid);

            LogDebugger.print("uc login success");
            doCallback(GHome.this.loginActivity, GHome.this.loginCallback, 0, "登录成功", map, "onLoginSucc");
        }
        
        /**登录失败事件*/
        @Subscribe(event = 5)
        private void onLoginFailed(String msg){
        	LogDebugger.print("uc login fail");
            Map<String, String> map = new HashMap<String, String>();
            map.put("ON_LOGIN_FAILED", "ON_LOGIN_FAILED:" + 5);
            // msg is dropped; only the event label reaches the caller.
            doCallback(GHome.this.loginActivity, GHome.this.loginCallback, -10869608, Constants.getErrorMsg(-10869608), map,"onLoginFailed");
        }

        @Subscribe(event = 7)
        private void onPaySucc(OrderInfo orderInfo){
            // A non-null orderInfo sends no reply; only a null one reports failure, tagged
            // "onPayFailed".
            System.out.print("uc pay not decide");
            if (orderInfo == null) {
                System.out.print("uc pay failed: orderInfo=null");
                Map<String, String> extendMsg = new HashMap<String, String>();
                extendMsg.put("ON_CREATE_ORDER_SUCC", "ON_CREATE_ORDER_SUCC:" + 7);
                doCallback(GHome.this.payActivity, GHome.this.payCallback, -10869604, Constants.getErrorMsg(-10869604), extendMsg,"onPayFailed");
            }
        }
    	//支付退出
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo){
            LogDebugger.print("uc pay exit");
            Map<String, String> extendMsg = new HashMap<String, String>();
            extendMsg.put("ON_PAY_USER_EXIT", "ON_PAY_USER_EXIT:" + 8);
            // Leaving the pay screen is reported as code 0 with an empty message.
            doCallback(GHome.this.payActivity, GHome.this.payCallback, 0, "", extendMsg,"onPayUserExit");
        }
        
    	//注销
        @Subscribe(event = 13)
        private void onLogoutSucc(){
            LogDebugger.print("logout success");
            Map<String, String> extendMsg = new HashMap<String, String>();
            extendMsg.put("ON_LOGOUT_SUCC", "ON_LOGOUT_SUCC:" + 13);
            // A logout started through channelLogoutUI answers that caller with 0, once. Otherwise
            // the init callback gets code 1. If neither activity is set, nothing is sent.
            if (GHome.this.logoutActivity != null) {
                doCallback(GHome.this.logoutActivity, GHome.this.logoutCallback, 0, "注销成功", extendMsg,"onLogoutSucc");
                GHome.this.logoutActivity = null;
            }
            else if (GHome.this.initActivity != null) {
                doCallback(GHome.this.initActivity, GHome.this.initCallback, 1, "注销成功", extendMsg,"onLogoutSucc");
            }
        }
        
        /**注销失败事件*/
        @Subscribe(event = 14)
        private void onLogoutFailed(){
            // Without a pending logout request, the failure is ignored.
            if (GHome.this.logoutActivity != null) {
                Map<String, String> extendMsg = new HashMap<String, String>();
                extendMsg.put("ON_LOGOUT_FAILED", "ON_LOGOUT_FAILED:" + 14);
                doCallback(GHome.this.logoutActivity, GHome.this.logoutCallback, -1, "注销失败", extendMsg,"onLogoutFailed");
                GHome.this.logoutActivity = null;
            }
        }
        /**退出游戏成功*/
        @Subscribe(event = 15)
        private void onExitSucc(){

            Map<String, String> extendMsg = new HashMap<String, String>();
            // Adds command 1005 so this reply matches doExtendUI's other replies.
            extendMsg.put("doExtendRequestCommand", String.valueOf(1005));
            extendMsg.put("ON_EXIT_SUCC", "ON_EXIT_SUCC:" + 15);
            // Uses the extendActivity and extendCallback stored by command 1005.
            doCallback(GHome.this.extendActivity, GHome.this.extendCallback, 0, "", extendMsg,"onExitSucc");
        }
        /**退出取消事件*/
        @Subscribe(event = 16)
        private void onExitCanceled(){

        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String sid){
            Map<String, String> extendMsg = new HashMap<String, String>();
            extendMsg.put("SDKEventKey", "ON_ACCOUNT_SWITCH_REQUEST:" + 23);
            // An account switch request is reported to the init callback with code 1, the same
            // code event 13 uses when no logout request is pending.
            doCallback(GHome.this.initActivity, GHome.this.initCallback, 1, Constants.getErrorMsg(1), extendMsg,"onAccountSwitchRequest");
            LogDebugger.print("Ghome SDKEventKey.ON_ACCOUNT_SWITCH_REQUEST()+通知SDK切换账号+switchRequestSid:");
        }

    };
	@Override
	public String getChannelCode() {
		return CHANNEL_MARKET_CODE;
	}
	@Override
	protected String getChannelKey() {
		return GHOME_KEY;
	}
	@Override
	protected String getChannelSDKVersion() {
		return CHANNEL_SDK_VERSION;
	}
	@Override
	protected String getGHomeSDKVersion() {
		// Comes from Version.VERSION in this package.
		return Version.VERSION;
	}
	
	@Override
	protected String getLoginUrl()
	  {
	    // Config.DOMAIN plus the relative LOGIN_URL path.
	    return Config.DOMAIN + LOGIN_URL;
	  }
	  
	  @Override
	  protected String getOrderUrl()
	  {
	    return Config.DOMAIN + PAY_ORDER_URL;
	  }     
}
