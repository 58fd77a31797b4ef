/*
 * A Thread that carries a Context and an arbitrary target object as public fields.
 */
package worker;

import android.content.Context;

/**
 * Background thread of a TaskBase; context and target are set before start().
 */
public class Worker extends Thread {
    public Context context;
    public Object target;
}
