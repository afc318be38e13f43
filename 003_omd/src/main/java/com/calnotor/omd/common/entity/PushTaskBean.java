package com.calnotor.omd.common.entity;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 推送任务，AmpClient.pushTask 将其序列化后提交
 */
@Document(collection = "push_task")
public class PushTaskBean extends AbstractEntityBean {
}
