/*
 * Plain holder; the callback is an empty marker interface with no methods.
 */
package app.ui.picker;

/**
 * Share menu whose rows are bound to ClickAction. Only the callback that the rows check is held
 * here.
 */
public class SharePopup {

    public interface Callback {
    }

    public Callback callback;
}
