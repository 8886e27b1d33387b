/*
 * Exposes the push messaging permission name as a compile-time constant.
 */
package com.ralvotia.tapbusters;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.swrve.unity.swrvesdkpushsupport.permission.C2D_MESSAGE";
    }
}
