/*
 * Hands out increasing long ids from the millisecond clock scaled by 1000; when a call in the same
 * millisecond, or after the clock steps back, would repeat or lower the value, it takes the
 * previous id plus one instead.
 */
package com.calnotor.omd.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 进程内唯一的正整数ID：当前毫秒数乘以1000，同一毫秒内递增
 */
public class UniqueID {
	private static final AtomicLong last = new AtomicLong();

	/**
	 * 获取唯一ID
	 */
	public static long getUniqueID() {
		long now = System.currentTimeMillis() * 1000;
		return last.updateAndGet(prev -> Math.max(prev + 1, now));
	}
}
