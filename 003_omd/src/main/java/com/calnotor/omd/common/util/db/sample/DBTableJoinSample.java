/*
 * Runs a DBTableJoin over the "item_region" and "item" tables with the listed columns and
 * serializes the returned ItemOutBean list to JSON. Each convenience method sets at most one
 * ItemInBean field and requests page 1. The anonymous subclass copies each row's item_id into the
 * input bean and writes every merged row through DBUtils.
 */
package com.calnotor.omd.common.util.db.sample;

import com.alibaba.fastjson.JSON;
import com.calnotor.omd.common.util.db.DBTableJoin;
import com.calnotor.omd.common.util.db.DBUtils;
import com.calnotor.omd.common.util.result.ResultSort;

import java.util.List;
import java.util.Map;

public class DBTableJoinSample {
	public String getGoodsInfo(ItemInBean inParams, ResultSort<ItemOutBean> sort, int pageIndex, int pageSize) {
		DBTableJoin<ItemInBean, ItemOutBean> dbQuery = new DBTableJoin<ItemInBean, ItemOutBean>(ItemInBean.class, ItemOutBean.class, "item_region", "item_id,region_id,item_code", "item", "iid,code,cat_id,brand_id") {
			@Override
			protected void onSetNLCondition(Map<String, Object> row, ItemInBean bean) {
				// The cast throws ClassCastException if item_id holds anything other than a Long;
				// a null value passes through as null.
				bean.setIid((Long) row.get("item_id"));
			}
			
			@Override
			protected void onRowMerged(Map<String, Object> rowItem) {
				// Each merged row is stored with insertData under the name
				// "mystoreQueryGoodsList".
				DBUtils.getInstance().insertData(rowItem, "mystoreQueryGoodsList");
			}
		};
		
		StringBuffer buffer = new StringBuffer();
		List<ItemOutBean> response = dbQuery.getResult(1L, inParams, sort, pageIndex, pageSize, buffer);
		return JSON.toJSONString(response);
	}
	
	public String getGoodsInfoByCode(String code) {
		ItemInBean inParams = new ItemInBean();
		inParams.setCode(code);
		return getGoodsInfo(inParams, null, 1, 20);
	}
	
	public String getGoodsInfoByItemCode(String code) {
		ItemInBean inParams = new ItemInBean();
		inParams.setItem_code(code);
		return getGoodsInfo(inParams, null, 1, 20);
	}
	
	
	public String getGoodsInfo() {
		// Parsing "{}" gives a bean with no fields set, so no filter value is supplied; this
		// variant asks for 10 rows instead of 20.
		ItemInBean inParams = JSON.parseObject("{}", ItemInBean.class);
		return getGoodsInfo(inParams, null, 1, 10);
	}
}
