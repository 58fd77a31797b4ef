package worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Log of the receiving side of a drawing sync session (TaskRunnable type 14). */
public final class ReceiverSync {
    public static final Logger LOG = LoggerFactory.getLogger(ReceiverSync.class);
}
