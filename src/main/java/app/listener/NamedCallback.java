/*
 * Task callback that also reports a tag string.
 */
package app.listener;

public interface NamedCallback extends TaskCallback {

    String getTag();

}
