/*
 * Holds the JPush message permission name as a string constant.
 */
package com.torranor.scanpay;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.torranor.scanpay.permission.JPUSH_MESSAGE";
    }
}
