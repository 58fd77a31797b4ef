/*
 * Maps a key string to a resolved string.
 */
package app.listener;

public interface Resolver {

    String resolve(String key);
}
