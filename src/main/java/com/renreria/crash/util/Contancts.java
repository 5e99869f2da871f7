/*
 * Holds the crash library's version string as a shared constant.
 */
package com.renreria.crash.util;

public class Contancts {
    public static final String CRASH_VERSION = "1.8.9";

}
