package com.calnotor.omd.common.util.result;

//一维项目结果集关联的几种方式
public enum ResultMode {
	/**
	 * Default mode of ResultJoin and ResultUtils.
	 */
	INNER_JOIN, //内连接
	LEFT_JOIN,  //左连接
	RIGHT_JOIN, //右连接
	FULL_JOIN  //全连接
}
