/*
 * Unchecked exception whose message is always the fixed text "404 Not Found".
 */
package app.http;

public class NotFoundException extends RuntimeException {
    public NotFoundException() {
        super("404 Not Found");
    }
}
