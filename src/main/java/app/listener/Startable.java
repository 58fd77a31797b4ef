/*
 * Lifecycle contract; MediaObserver implements it around its media store registration.
 */
package app.listener;

/**
 * Something that can be started, stopped and asked whether it is running.
 */
public interface Startable {
    void start();

    void stop();

    boolean isRunning();
}
