/*
 * Returns one page of a list using a 1-based page index, after first appending the full list size
 * to an optional buffer.
 */
package com.calnotor.omd.common.util.result;

import java.util.ArrayList;
import java.util.List;

public class ResultLimit<T> {
	// 分页输出, 页码或每页条数无效时返回原数据
	public List<T> getDataLimit(List<T> data, int pageIndex, int pageSize, StringBuffer buffer) {
		List<T> response = new ArrayList<T>();
		if ( buffer != null ) {
			buffer.append(data.size());
		}
		
		if ( pageIndex < 1 || pageSize < 1 ) {
			return data;
		}
		
		int j = 0;
		// Page 3 of size 10 copies indices 20 to 29; a page past the end yields an empty list.
		for ( int i=(pageIndex-1)*pageSize; i<data.size() && j<pageSize; i++, j++ ) {
			response.add(data.get(i));
		}
			
		return response;
	}
}
