/*
 * Checks that SessionStore.getInstance returns the same object on every call and that its store
 * field is the shared ObjectCache.instance.
 */
package app.config;

import static org.junit.Assert.assertSame;

import cache.ObjectCache;

import org.junit.Test;

public class SessionStoreTest {

	@Test
	public void givesOneStoreBackedByTheSharedCache() {
		final SessionStore store = SessionStore.getInstance();
		assertSame(store, SessionStore.getInstance());
		assertSame(ObjectCache.instance, store.store);
	}
}
