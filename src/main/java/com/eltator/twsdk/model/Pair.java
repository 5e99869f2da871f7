/*
 * Holds two values of any types in final fields set once by the constructor.
 */
package com.eltator.twsdk.model;

public class Pair<K, V> {
    private final K first;
    private final V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public K getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }

}
