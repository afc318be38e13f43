package com.calnotor.omd.common.util.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.calnotor.omd.common.util.SimplePropertyFilter;
import com.calnotor.omd.common.util.JSONPaser;
import com.calnotor.omd.common.util.result.ResultLimit;
import com.calnotor.omd.common.util.result.ResultSort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Two-step join. X is the condition bean and T the result bean. The first table is queried once,
 * then the second table once per first-table row, and each pair of rows is merged into one T.
 */
public abstract class DBTableJoin<X, T> {
	/**
	 * 入参类型
	 */
	private Class<X> beanCondition = null;

	/**
	 * 出参类型
	 */
	private Class<T> beanResponse = null;

	/**
	 * 第一个表
	 */
	private String firstTableName;

	/**
	 * 第一个表的查询条件
	 */
	private String[] firstConditionFields;

	/**
	 * 第二个表
	 */
	private String secondTableName;

	/**
	 * 第二个表的查询条件
	 */
	private String[] secondConditionFields;

	/**
	 * 设置上一个条件结果作为下一次条件输入
	 * 
	 * @param row
	 * @param inParams
	 */
	protected abstract void onSetNLCondition(Map<String, Object> row, X inParams);

	/**
	 * 合并行数据后回调
	 * 
	 * @param rowItem
	 */
	protected void onRowMerged(Map<String, Object> rowItem) {
	}

	/**
	 * 如第二个表中有分组条件时为了返回JSON
	 * 
	 * @param params
	 */
	protected void onRowJoinParams(String params) {
	}

	/**
	 * 构造函数
	 * 
	 * @param classCondition
	 *            查询条件参数类型
	 * @param classResponse
	 *            返回结果类型
	 * @param firstTableName
	 *            第一张表名
	 * @param firstConditionFields
	 *            第一张表名的过滤查询字段
	 * @param secondTableName
	 *            第二张表名
	 * @param secondConditionFields
	 *            第二张表的过滤查询字段
	 */
	public DBTableJoin(Class<X> classCondition, Class<T> classResponse, String firstTableName, String firstConditionFields, String secondTableName, String secondConditionFields) {
		this.beanCondition = classCondition;
		this.beanResponse = classResponse;
		this.firstTableName = firstTableName;
		// Both condition lists are comma-separated property names of X; a null list throws here.
		this.firstConditionFields = firstConditionFields.split(",");
		this.secondTableName = secondTableName;
		this.secondConditionFields = secondConditionFields.split(",");
	}

	/**
	 * 获取条件数据
	 * 
	 * @param entID
	 *            店号
	 * @param params
	 *            查询条件
	 * @param buffer
	 *            返回消息
	 * @return List
	 */
	public List<T> getResult(Long entID, String params, StringBuffer buffer) {
		return getResult(entID, params, null, buffer);
	}

	/**
	 * 获取排序后的数据
	 * 
	 * @param entID
	 *            店号
	 * @param params
	 *            查询条件
	 * @param sort
	 *            排序器
	 * @param buffer
	 *            返回消息
	 * @return List
	 */
	public List<T> getResult(Long entID, String params, ResultSort<T> sort, StringBuffer buffer) {
		return getResult(entID, params, sort, 0, 0, buffer);
	}

	/**
	 * 获取限定条数后的排序数据
	 * 
	 * @param entID
	 *            店号
	 * @param params
	 *            查询条件
	 * @param sort
	 *            排序器
	 * @param pageIndex
	 *            开始页
	 * @param pageSize
	 *            每页行数，为0时不限定关闭分页结果集
	 * @param buffer
	 *            返回呢消息
	 * @return List
	 */
	public List<T> getResult(Long entID, String params, ResultSort<T> sort, int pageIndex, int pageSize, StringBuffer buffer) {
		// Empty params are treated as "{}", so every condition property keeps its default value.
		if (StringUtils.isEmpty(params)) {
			params = "{}";
		}

		X inParams = JSON.parseObject(params, this.beanCondition);
		return getResult(entID, inParams, sort, pageIndex, pageSize, buffer);
	}

	/**
	 * 获取限定条数后的排序数据
	 * 
	 * @param entID
	 *            店号
	 * @param inParams
	 *            查询条件
	 * @param sort
	 *            排序器
	 * @param pageIndex
	 *            开始页
	 * @param pageSize
	 *            每页行数，为0时不限定关闭分页结果集
	 * @param buffer
	 *            返回呢消息
	 * @return List
	 */
	public List<T> getResult(Long entID, X inParams, ResultSort<T> sort, int pageIndex, int pageSize, StringBuffer buffer) {
		List<T> response = new ArrayList<T>();
		// Only firstConditionFields of inParams go to the first query. JSONPaser converts their
		// values back to the types declared on X.
		SerializeFilter filter = new SimplePropertyFilter(firstConditionFields);
		String jsonParams = JSON.toJSONString(inParams, filter);

		// 店铺号为参数
		List<Map<String, Object>> data = DBUtils.getInstance().getResult(entID, firstTableName, null, JSONPaser.parseObject(jsonParams, this.beanCondition));

		for (Map<String, Object> row : data) {
			// The subclass copies values from the current row into inParams. The same inParams
			// object is reused for every row, so a value set for one row stays for later rows
			// unless overwritten.
			this.onSetNLCondition(row, inParams);
			filter = new SimplePropertyFilter(secondConditionFields);
			jsonParams = JSON.toJSONString(inParams, filter);
			this.onRowJoinParams(jsonParams);
			// 集团号为参数
			List<Map<String, Object>> dataItem = DBUtils.getInstance().getResult(1L, secondTableName, null, JSONPaser.parseObject(jsonParams, this.beanCondition));

			for (Map<String, Object> rowItem : dataItem) {
				// putAll(row) runs after the second-table row is loaded, so first-table values win
				// on duplicate keys.
				rowItem.putAll(row);
				this.onRowMerged(rowItem);
				String itemData = JSON.toJSONString(rowItem);
				T outBean = JSON.parseObject(itemData, this.beanResponse);
				response.add(outBean);
			}
		}
		
		// Sorting covers all joined rows and runs before the limit, so paging sees sorted order.
		if(sort != null){
			sort.doSort(response);
		}
		
		return  new ResultLimit<T>().getDataLimit(response, pageIndex, pageSize, buffer);
	}

}
