/*
 * Lazily creates one shared instance; getMethodService always returns the supplied default
 * service, whatever entity ID or URL variable is passed.
 */
package com.calnotor.omd.missian.client;

public class ServiceMapClient {
    private static ServiceMapClient instance = null;

    private static synchronized void init() {
        if (instance == null) {
            instance = new ServiceMapClient();
        }
    }

    public static ServiceMapClient getInstance() {
        if (instance == null) {
            init();
        }

        return instance;
    }

   public String getMethodService(long entID, String urlVariable, String defService) {
       return defService;
   }
}
