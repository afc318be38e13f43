package com.calnotor.omd.common.util.result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pairs the rows of two key-grouped maps and builds each output row with onMerge.
 */
public abstract class ResultJoin<X, Y, T> {
	private ResultMode mode = ResultMode.INNER_JOIN;
	
	public ResultJoin(ResultMode mode) {
		this.mode = mode;
	}
	
	protected abstract T onMerge(X source, Y target);
	
	/**
	 * Emits the cross product of rows sharing a key; keys in only one map give no rows, and null
	 * merge results are dropped.
	 */
	private List<T> onInnerJoin(Map<String, List<X>> source, Map<String, List<Y>> target) {
		List<T> response = new ArrayList<T>();
		Iterator<String> iterator = source.keySet().iterator();
		while ( iterator.hasNext() ) {
			String keyCode = iterator.next(); // 得到那个连接符
			
			if ( source.containsKey(keyCode) && target.containsKey(keyCode) ) {
				List<X> xValue = source.get(keyCode);
				List<Y> yValue = target.get(keyCode);
				
				for ( X rowSource : xValue ) 
					for ( Y rowTarget : yValue ) {
						T outerRow = onMerge(rowSource, rowTarget);
						if ( outerRow != null ) {
							response.add(outerRow);
						}
					}
			}
		}
		
		return response;
	}
	
	/**
	 * Pairs rows the same way as onInnerJoin, but null merge results stay in the list, and a source
	 * row whose key is not in the target is merged with a null target.
	 */
	private List<T> onLeftJoin(Map<String, List<X>> source, Map<String, List<Y>> target) {
		List<T> response = new ArrayList<T>();
		Iterator<String> iterator = source.keySet().iterator();
		while ( iterator.hasNext() ) {
			String keyCode = iterator.next(); // 得到那个连接符
			if ( source.containsKey(keyCode) && target.containsKey(keyCode) ) {
				List<X> xValue = source.get(keyCode);
				List<Y> yValue = target.get(keyCode); // 获取过来相对应的值保存数组里面
				
				for ( X rowSource : xValue ) 
					for ( Y rowTarget : yValue ) {
						T outerRow = onMerge(rowSource, rowTarget);
						response.add(outerRow);
					}
			} else {
				for ( X rowSource : source.get(keyCode) ) {
					response.add(onMerge(rowSource, null));
				}
			}
		}
		return response;
	}
	
	/**
	 * Shared keys as in onLeftJoin, null merge results kept; a target row whose key is not in the
	 * source is merged with a null source, after the shared keys.
	 */
	private List<T> onRightJoin(Map<String, List<X>> source, Map<String, List<Y>> target) {
		List<T> response = new ArrayList<T>();
		Iterator<String> iterator = source.keySet().iterator();
		while ( iterator.hasNext() ) {
			String keyCode = iterator.next(); // 得到那个连接符
			
			if ( source.containsKey(keyCode) && target.containsKey(keyCode) ) {
				List<X> xValue = source.get(keyCode);
				List<Y> yValue = target.get(keyCode); // 获取过来相对应的值保存数组里面
				
				for ( X rowSource : xValue ) 
					for ( Y rowTarget : yValue ) {
						T outerRow = onMerge(rowSource, rowTarget);
						response.add(outerRow);
					}
			}
		}
		onTargetOnly(source, target, response);
		
		return response;
	}
	
	/**
	 * Same as onLeftJoin, then the target rows whose key is not in the source, as in onRightJoin.
	 */
	private List<T> onFullJoin(Map<String, List<X>> source, Map<String, List<Y>> target) {
		List<T> response = onLeftJoin(source, target);
		onTargetOnly(source, target, response);
		
		return response;
	}
	
	/**
	 * Merges each target row whose key is not in the source with a null source.
	 */
	private void onTargetOnly(Map<String, List<X>> source, Map<String, List<Y>> target, List<T> response) {
		for ( String keyCode : target.keySet() ) {
			if ( !source.containsKey(keyCode) ) {
				for ( Y rowTarget : target.get(keyCode) ) {
					response.add(onMerge(null, rowTarget));
				}
			}
		}
	}
	
	/**
	 * A key with 2 source rows and 3 target rows yields 6 merges; output follows the source map's
	 * key order, with the right and full joins' unmatched target rows last.
	 */
	public List<T> doJoin(ResultMapper<X> joinSource, ResultMapper<Y> joinTarget) {
		List<T> response = null;
		
		Map<String, List<X>> source = joinSource.getMapper();
		Map<String, List<Y>> target = joinTarget.getMapper();
		
		switch ( mode ) {
		case INNER_JOIN:
			response = onInnerJoin(source, target);
			break;
			
		case LEFT_JOIN:
			response = onLeftJoin(source, target);
			break;
			
		case RIGHT_JOIN:
			response = onRightJoin(source, target);
			break;
			
		default:
			response = onFullJoin(source, target);
			break;
		}
		
		return response;
	}
}
