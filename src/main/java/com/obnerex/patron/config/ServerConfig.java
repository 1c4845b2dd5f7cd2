/*
 * Holds server endpoints chosen once at class load. A hard-coded environment selector fills host,
 * WebSocket URL, user, app id and mode. When the patron.server system property is set, it
 * overrides the REST base, the WebSocket URL and the deals host.
 */
package com.obnerex.patron.config;

public class ServerConfig {

    private static String host;

    public static String wsUrl;

    public static String user;

    public static String appId;

    public static int mode;

    // A server on this machine (e.g. the stand-in backend) in place of the hosts below:
    // -Dpatron.server=http://127.0.0.1:8080 points the REST base, the WebSocket and the deals host at it.
    public static final String localServer = System.getProperty("patron.server");

    public static final String dealsUrl = localServer != null ? localServer : "https://api.deals.example";

    // Selects the server environment: 1 dev, 2 staging, 3 production.
    static {
        // The selector is the constant 3, so only the production branch runs; the other cases take
        // effect only by editing it.
        switch (3) {
            case 1:
                host = "dev.service.example:443";
                wsUrl = "wss://dev.service.example:443/api/ws/v9/";
                user = "demo-user";
                appId = "YOUR_DEV_APP_ID";
                mode = 3;
                break;
            case 2:
                host = "staging.service.example:443";
                wsUrl = "wss://staging.service.example:443/api/ws/v9/";
                user = "demo-user";
                appId = "YOUR_DEV_APP_ID";
                mode = 3;
                break;
            case 3:
                host = "api.service.example:443";
                wsUrl = "wss://api.service.example:443/api/ws/v9/";
                user = "demo-user";
                appId = "YOUR_PROD_APP_ID";
                // Production uses mode 1, while every other branch sets 3.
                mode = 1;
                break;
            default:
                host = "dev.service.example:443";
                wsUrl = "wss://dev.service.example:443/api/ws/v9/";
                user = "demo-user";
                appId = "YOUR_DEV_APP_ID";
                mode = 3;
                break;
        }
        if (localServer != null) {
            // Swaps only the leading scheme, so an http base becomes ws and an https base becomes
            // wss, then appends the WebSocket path.
            wsUrl = localServer.replaceFirst("^http", "ws") + "/api/ws/v9/";
        }
    }

    /**
     * Static initializers run in textual order, so this must stay after the static block; placed
     * above it, the base would be built from a null host.
     */
    public final static String baseUrl = (localServer != null ? localServer : "https://"+ host) + "/api/v9/";

}
