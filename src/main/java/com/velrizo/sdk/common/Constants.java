/*
 * Maps callback result codes to the Chinese messages that the channel code answers with.
 */
package com.velrizo.sdk.common;

public class Constants {
    /**
     * 回调错误码对应的提示信息
     */
    public static String getErrorMsg(int code) {
        switch (code) {
            case 1:
                return "账号已注销，请重新登录";
            case -10869604:
                return "支付失败";
            case -10869608:
                return "登录失败";
            case -10869610:
                return "初始化失败";
            case -10869612:
                return "上报数据为空";
            case -10869613:
                return "不支持的扩展命令";
            // Any code not listed, including 0, gets the unknown-error message.
            default:
                return "未知错误";
        }
    }
}
