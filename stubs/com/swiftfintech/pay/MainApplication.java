package com.swiftfintech.pay;

/**
 * Stand-in for the pay service's application state: no mini-program pay is under way.
 */
public class MainApplication {
    public static boolean MINI_PROGRAM_TAG = false;
}
