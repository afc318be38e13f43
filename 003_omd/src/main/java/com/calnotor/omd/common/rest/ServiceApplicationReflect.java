/*
 * JAX-RS application whose getClasses returns a fresh set holding only ServiceRestReflect, making
 * it the single resource.
 */
package com.calnotor.omd.common.rest;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ServiceApplicationReflect extends Application  {

	public Set<Class<?>> getClasses() {
		final Set<Class<?>> s = new HashSet<Class<?>>();
        s.add(ServiceRestReflect.class);
        return s;
    }

}
