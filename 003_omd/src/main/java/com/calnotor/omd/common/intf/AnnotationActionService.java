/*
 * Declares an action contract: ten boolean queries named for before and after add, get, update,
 * delete and query, an onAction callback and an ent_id accessor pair.
 */
package com.calnotor.omd.common.intf;

public interface AnnotationActionService {

	public boolean isBeforeAdd();

	public boolean isBeforeGet();

	public boolean isBeforeUpdate();

	public boolean isBeforeDelete();

	public boolean isBeforeQuery();

	public boolean isAfterAdd();

	public boolean isAfterGet();

	public boolean isAfterUpdate();

	public boolean isAfterDelete();

	public boolean isAfterQuery();

	/**
	 * Receives the entity together with its class, so one implementation can serve several bean
	 * types.
	 */
	public void onAction(Object entity, Class<?> beanClass) throws Exception;

	public long getEnt_id();

	public void setEnt_id(long ent_id);

}
