/*
 * A Pair of an integer result code and its message text.
 */
package com.eltator.twsdk.model;

public class CodeMessage extends Pair<Integer, String> {
    public CodeMessage(Integer first, String second) {
        super(first, second);
    }
}
