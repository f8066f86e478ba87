/*
 * Constant strings naming two permissions in the com.belmevex.happy package namespace.
 */
package com.belmevex.happy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belmevex.happy.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.belmevex.happy.permission.RECEIVE_ADM_MESSAGE";
    }
}
