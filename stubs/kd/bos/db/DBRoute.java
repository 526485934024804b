package kd.bos.db;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's database route: a route key naming one H2 in-memory database.
 * "base" and "sys" name the same database, as does a blank key.
 */
public class DBRoute {

    private static final ConcurrentHashMap<String, DBRoute> ROUTES = new ConcurrentHashMap<>();

    public static final DBRoute base = of("base");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    /**
     * One instance per key, so routes compare by identity.
     */
    public static DBRoute of(String routeKey) {
        String key = routeKey == null ? "" : routeKey;
        return ROUTES.computeIfAbsent(key, DBRoute::new);
    }

    public String getRouteKey() {
        return routeKey;
    }

    /**
     * The name of the H2 database behind the route: "sys" and a blank key share "base".
     */
    String databaseKey() {
        String key = routeKey.trim();
        if (key.isEmpty() || "sys".equalsIgnoreCase(key) || "base".equalsIgnoreCase(key)) {
            return "base";
        }
        return key;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
