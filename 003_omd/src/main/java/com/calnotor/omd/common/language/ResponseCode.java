package com.calnotor.omd.common.language;

/**
 * <p/>
 * <div style="border:1px solid #1a8483; border-radius:5px; background:#ffffed;
 * padding:2px">
 * <p/>
 * <b>[功能说明]</b>
 * <h4>返回代码键值</h4>
 *
 */
public interface ResponseCode {
	// - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// 成功(SUCCESS)
	// - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public final static String SUCCESS = "0";

	// - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// 失败(FAILURE)
	//		-- 10002 原有标记已发布；
	//		-- 10003 原有标记不存在；
	//		-- 10004 原有标记正在被使用；
	//		-- 10005 依赖关系错误；
	//		-- 10006 依赖关系不存中；
	// - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public final static String FAILURE = "10000";
	// 失败表达的错误代码

	public interface Failure {
		public final static String ALREADY_EXISTS = "10001";// 已经存在
		public final static String ALREADY_PUBLISH = "10002";// 原有标记已发布
		public final static String NOT_EXIST = "10003"; // 不存在
		public final static String BE_USE = "10004"; // 被引用
		public final static String DEPENDENCY_IS_ILLEGAL = "10005"; // 依赖关系错误
		public final static String DEPENDENCY_NOT_EXIST = "10006"; // 依赖关系不存在
		public final static String IS_PARENT = "10007"; // 不是叶子节点
		public final static String IS_NOT_LAST = "10008"; // 不是最后子节点
		public final static String PROPERTY_MUST_SET = "10009"; // 属性必须填写
		public final static String PROPERTY_VALUE_INVALID = "10010"; // 属性值无效
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// 异常(EXCEPTION)
	//		-- 50001 SESSION为空
	//		-- 50002 ENTID=0
	//		-- 50003 输入参数为空；
	//		-- 50004 SPEC数据错误；
	// - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public final static String EXCEPTION = "50000";
	// 异常表达的错误代码

	public interface Exception {
		public final static String SESSION_IS_EMPTY = "50001"; // SESSION为空
		public final static String ENTID_IS_EMPTY = "50002"; // ENTID=0
		public final static String PARAM_IS_EMPTY = "50003"; // 输入参数为空
		public final static String SPECDATA_IS_EMPTY = "50004"; // SPEC数据错误
	}
}
