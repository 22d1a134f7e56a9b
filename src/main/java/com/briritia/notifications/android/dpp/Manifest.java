package com.briritia.notifications.android.dpp;

/** Fake little "Manifest" class for C2D_MESSAGES as a constant for the
 *  permission string */

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.briritia.notifications.android.dpp.permission.C2D_MESSAGE";
    }
}
