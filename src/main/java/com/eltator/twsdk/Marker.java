/*
 * An empty final class that declares no members at all.
 */
package com.eltator.twsdk;

public final class Marker {
}
