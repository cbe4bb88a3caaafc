/*
 * Holds a final size and flags pair, with a public static slot for one shared instance.
 */
package cache;

public final class ObjectCache {

	public static ObjectCache instance;

	public final int size;
	public final int flags;

	public ObjectCache(final int size, final int flags) {
		this.size = size;
		this.flags = flags;
	}
}
