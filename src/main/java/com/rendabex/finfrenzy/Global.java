/*
 * Server base URL, overridable through the server_url system property, plus the endpoint paths
 * both activities append to it.
 */
package com.rendabex.finfrenzy;

public class Global {

    // server url
    public static final String server_url = System.getProperty("server_url", "https://www.app-server.example");

    // login api
    public static final String login_api = "/api/login";

    // signup api
    public static final String signup_api = "/api/signup";

    // hub url
    public static final String hub_url = "/hub";
}
