package app.listener;

public class TaskException extends Exception {

    /**
     * getCause returns this field, so the one-argument constructor leaves the cause null.
     */
    public Throwable cause;

    public TaskException(String err){
        super(err);
    }

    public TaskException(String err, Throwable cause) {
        super(err);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }

}
