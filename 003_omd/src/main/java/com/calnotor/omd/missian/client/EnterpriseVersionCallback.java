/*
 * Declares only an empty public class with no members.
 */
package com.calnotor.omd.missian.client;

public class EnterpriseVersionCallback {

}
