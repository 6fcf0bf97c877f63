package com.solbevo.vdi.jmsauthentication;

/**
 * The login of one connection to the router: a readable id ("router-counter") and the user name
 * the connection authenticated as.
 */
class LoginId {

    private final String id;
    private final String userName;

    LoginId(String id, String userName) {
        this.id = id;
        this.userName = userName;
    }

    String getId() {
        return id;
    }

    String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return id + " (" + userName + ")";
    }
}
