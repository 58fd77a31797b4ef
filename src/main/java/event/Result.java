package event;

/**
 * The outcome a task reports to its callback.
 */
public class Result {
}
