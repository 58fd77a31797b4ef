/*
 * Declares a single callback for writing text into a buffer.
 */
package app.text;

public interface TextWriter {
    void write(String text, StringBuffer buffer, char c, int i);
}
