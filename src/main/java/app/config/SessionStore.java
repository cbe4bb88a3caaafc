/*
 * Provides one lazily created SessionStore that wraps the shared ObjectCache, which getInstance
 * creates with arguments 24 and 0 when none exists yet.
 */
package app.config;

import cache.ObjectCache;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class SessionStore {

    public static final long HOUR_IN_SECONDS = TimeUnit.HOURS.toSeconds(1);
    /**
     * Matches a whole string made of 'A' followed by exactly 38 word characters or hyphens.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("\\AA[\\w-]{38}\\z");

    public static SessionStore instance;

    public final ObjectCache store;

    public static SessionStore getInstance() {
        if (ObjectCache.instance == null) {
            ObjectCache.instance = new ObjectCache(24, 0);
        }
        if (instance == null) {
            instance = new SessionStore(ObjectCache.instance);
        }
        return instance;
    }

    public SessionStore(final ObjectCache store) {
        this.store = store;
    }
}
