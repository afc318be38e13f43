/*
 * Rows added through addRowSource and addRowTarget are grouped by the subclass's join keys;
 * getResult then joins the groups in the constructor's mode, optionally sorts, and pages. The
 * three helpers built in the constructor forward to the abstract methods, so subclasses supply
 * only keys and merging. Nothing clears the groups, so calling getResult again rejoins every row
 * added so far.
 */
package com.calnotor.omd.common.util.result;

import java.util.List;

public abstract class ResultUtils<X, Y, T> {
	private ResultMapper<X> sourceMapper = null;
	private ResultMapper<Y> targetMapper = null;
	private ResultJoin<X, Y, T> reduce = null;
	private ResultSort<T> sortHandle = null;
	
	private ResultMode mode = ResultMode.INNER_JOIN;
	
	public abstract String getSourceJoinKey(X row);
	public abstract String getTargetJoinKey(Y row);
	public abstract T onRowMerge(X rowSource, Y rowTarget);	
	
	public ResultUtils(ResultMode mode, ResultSort<T> sortHandle) {
		// The mode must be set first, because the join helper built below reads this.mode.
		this.mode = mode;
		this.sortHandle = sortHandle;
		
		sourceMapper = new ResultMapper<X>() {
			@Override
			protected String getJoinKey(X row) {
				return getSourceJoinKey(row);
			}
		};
		
		targetMapper = new ResultMapper<Y>() {
			@Override
			protected String getJoinKey(Y row) {
				return getTargetJoinKey(row);
			}
		};
		
		reduce = new ResultJoin<X, Y, T>(this.mode) {
			@Override
			protected T onMerge(X source, Y target) {
				return onRowMerge(source, target);
			}
		};
	}
	
	public void addRowSource(X row) {
		sourceMapper.add(row);
	}
	
	public void addRowTarget(Y row) {
		targetMapper.add(row);
	}
	
	public List<T> getResult() {
		// A page index of 0 skips paging and returns the whole joined list.
		return getResult(0, 0, null);
	}
	
	public List<T> getResult(int pageIndex, int pageSize, StringBuffer buffer) {
		List<T> list = reduce.doJoin(sourceMapper, targetMapper);
		// With no sort handle the rows keep their join order.
		if ( sortHandle != null ) {
			sortHandle.doSort(list);
		}
		
		return new ResultLimit<T>().getDataLimit(list, pageIndex, pageSize, buffer);
	}
}
