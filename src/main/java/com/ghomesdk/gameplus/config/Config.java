/*
 * Holds the back-end base address; it is public and non-final, so it can be reassigned at run
 * time.
 */
package com.ghomesdk.gameplus.config;

public class Config {
    /** 后台地址，登录与下单的路径接在其后 */
    public static String DOMAIN = "https://gchannel.backend.example";
}
