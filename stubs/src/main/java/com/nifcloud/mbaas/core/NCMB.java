/*
 * Stand-in for com.nifcloud.mbaas.core.NCMB of the NIFCLOUD mobile backend SDK, which no registry
 * here serves and whose servers no machine here can reach. It holds only the members this app
 * calls: initialize keeps the keys and checks nothing.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;

public class NCMB {

    static String applicationKey;
    static String clientKey;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
    }
}
