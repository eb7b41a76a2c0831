package com.facebook.login;

/**
 * Stand-in for the Facebook Login SDK's LoginManager (a sign-in service, not rebuilt here): the app
 * only signs out of it, and nothing signs in through it.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Nothing to sign out of: no Facebook session exists here. */
    public void logOut() {
    }
}
