package app.datacenter.media;

/**
 * A grid page whose list is filled in the background; ListenerHolder carries it to the UI step
 * (TaskRunnable) that redraws the list.
 */
public class MediaListFragment extends GridFragment {

    public static final class ListenerHolder {
        public final GridFragment fragment;

        public ListenerHolder(GridFragment fragment) {
            this.fragment = fragment;
        }
    }
}
