/*
 * Adds a small holder class to the grid page, so a page can be handed to the step that redraws its
 * list.
 */
package app.datacenter.media;

/**
 * A grid page whose list is filled in the background; FragmentHolder carries it to the UI step
 * (TaskRunnable) that redraws the list.
 */
public class MediaListFragment extends GridFragment {

    /**
     * Holds the page as a GridFragment, so any grid page can be carried.
     */
    public static final class FragmentHolder {
        public final GridFragment fragment;

        public FragmentHolder(GridFragment fragment) {
            this.fragment = fragment;
        }
    }
}
