/*
 * Receives either a task's result or an error message with its cause.
 */
package app.listener;

import event.Result;

public interface TaskCallback {

    void onResult(Result result);

    void onError(String msg, Throwable error);
}
