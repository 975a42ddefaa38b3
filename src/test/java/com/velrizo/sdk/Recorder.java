/*
 * Fields stay package-private so a test can read them after await; count only grows, so a second
 * await on the same recorder must pass the running total, not just the new answers.
 */
package com.velrizo.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrizo.sdk.common.IGHomeApi;

import java.util.Map;
import java.util.TreeMap;

/**
 * A game's callback that prints and keeps the last answer; await runs the main looper until the
 * expected number of answers has arrived.
 */
class Recorder implements IGHomeApi.Callback {
    private final String name;
    int count;
    int code;
    String msg;
    Map<String, String> data;

    Recorder(String name) {
        this.name = name;
    }

    @Override
    public void callback(int code, String msg, Map<String, String> data) {
        // The sorted copy is only for the printout; the stored data is the map that was passed in.
        System.out.println(name + " -> code " + code + ", msg \"" + msg + "\", data "
                + (data == null ? null : new TreeMap<String, String>(data)));
        this.code = code;
        this.msg = msg;
        this.data = data;
        count++;
    }

    Recorder await(int answers) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (count < answers && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails once the ten-second limit passes with too few answers, and also when more answers
        // arrived than were asked for.
        assertEquals(answers, count);
        return this;
    }
}
