/*
 * Unchecked exception pairing an error message with the path it concerns.
 */
package app.http;

public class HttpPathException extends RuntimeException {
    public String path = "/";//默认path为 / 根目录

    public HttpPathException(String error, String path) {
        super(error);
        this.path = path;
    }
}
