/*
 * Groups rows into lists keyed by the string a subclass derives from each row, keeping insertion
 * order within each key. ResultJoin reads these groups through getMapper.
 */
package com.calnotor.omd.common.util.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ResultMapper<T> {
	private Map<String, List<T>> mapper = null;
	
	public ResultMapper() {
		mapper = new HashMap<String, List<T>>();
	}
	
	protected abstract String getJoinKey(T row);
	
	public void add(T row) {
		List<T> list = null;
		
		// HashMap accepts a null key, so all rows whose key is null share one group.
		String joinKey = getJoinKey(row); // 得到连接关键字
		if ( mapper.containsKey(joinKey) ) {
			list = mapper.get(joinKey);
		} else {
			list = new ArrayList<T>();
			mapper.put(joinKey, list);
		}
		
		list.add(row);
	}
	
	/**
	 * Returns the internal map itself, so callers see later additions.
	 */
	public Map<String, List<T>> getMapper() {
		return mapper;
	}
}
