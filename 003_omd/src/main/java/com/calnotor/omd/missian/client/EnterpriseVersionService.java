package com.calnotor.omd.missian.client;

//企业版服务代理类
public interface EnterpriseVersionService {
}
