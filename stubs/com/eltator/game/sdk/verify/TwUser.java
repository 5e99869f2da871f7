package com.eltator.game.sdk.verify;

/**
 * Stand-in for the game SDK's signed-in user.
 */
public class TwUser {
    private final int userID;
    private final String token;

    public TwUser(int userID, String token) {
        this.userID = userID;
        this.token = token;
    }

    public int getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }
}
