package stub;

/**
 * Stand-in helper shared by the HTTP stand-ins in stubs/ (OkGo, OkHttpUtils): when the system
 * property {@code stub.server} is set (e.g. http://127.0.0.1:PORT), every request goes to that host,
 * keeping its path and query.
 */
public final class ServerSetting {

    private ServerSetting() {
    }

    public static String resolve(String url) {
        String server = System.getProperty("stub.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int scheme = url.indexOf("://");
        int path = scheme < 0 ? -1 : url.indexOf('/', scheme + 3);
        String rest = path < 0 ? "/" : url.substring(path);
        return server.replaceAll("/+$", "") + rest;
    }
}
