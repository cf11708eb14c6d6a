/*
 * Builds RocketMQ client instance names from the process id and a counter shared across the JVM.
 */
package com.cyroza.utils;

import com.alibaba.rocketmq.common.UtilAll;

import java.util.concurrent.atomic.AtomicInteger;

public class RunTimeUtil {

	private final static AtomicInteger INSTANCE_INDEX = new AtomicInteger();

	/**
	 * rocketmq客户端实例名，同一JVM内每次调用都不同
	 */
	public static String getRocketMqUniqeInstanceName() {
		// The counter is incremented before use, so in process 4321 the first call gives "4321#1"
		// and the next "4321#2".
		return UtilAll.getPid() + "#" + INSTANCE_INDEX.incrementAndGet();
	}
}
