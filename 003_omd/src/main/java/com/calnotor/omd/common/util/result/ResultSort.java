/*
 * Sorts a list in place with the subclass's onCompare as comparator; Collections.sort is stable,
 * so equal elements keep their order.
 */
package com.calnotor.omd.common.util.result;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ResultSort<T> {
	public abstract int onCompare(T source, T target);
	
	public void doSort(List<T> list) {
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T source, T target) {
				return onCompare(source, target);
			}
		}); // 集合排序
	}
}
