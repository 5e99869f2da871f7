package com.eltator.gamesdk.net.model;

/**
 * Stand-in for the game SDK's extension result; the app receives it and reads nothing.
 */
public class ExtensionBean {
}
