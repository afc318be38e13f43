package com.calnotor.omd.storage.aware;

/**
 * 查询数据抽取器。
 */
public interface QueryExtractorAware {
  /**
   * 对数据进行抽取。
   * @param cmd 命令标识
   * @param keyPath 当前数据的标识
   * @param data 待处理的数据
   * @return 处理后的数据
   */
  Object parseData(String cmd,String keyPath,Object data);
}
