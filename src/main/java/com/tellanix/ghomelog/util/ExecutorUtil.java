/*
 * Runs tasks on one shared cached pool, which reuses idle threads and adds new ones without bound,
 * so tasks may run at once and in no set order.
 */
package com.tellanix.ghomelog.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorUtil {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
}
