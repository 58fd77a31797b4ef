package app.compat;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;

public class ListUtils {

    /**
     * If one list is null the other is returned as the same instance, and two nulls give null.
     * Otherwise both lists go through an ArraySet sized for both and are copied into a new
     * ArrayList.
     */
    public static List<String> concatLists(List<String> list1, List<String> list2) {
        if (list1 == null) {
            return list2;
        }
        if (list2 == null) {
            return list1;
        }
        int finalSize = list1.size() + list2.size();
        ArraySet<String> concat = new ArraySet<>(finalSize);
        concat.addAll(list1);
        concat.addAll(list2);
        return new ArrayList<>(concat);
    }

    /**
     * Gives one empty string per action, keeping the count. Null input gives null.
     */
    public static List<String> toEmptyStrings(List<NotificationCompat.Action> actions) {
        if (actions == null) {
            return null;
        }

        List<String> strings = new ArrayList<>(actions.size());
        for (NotificationCompat.Action action : actions) {
            strings.add("");
        }
        return strings;
    }
}
