package app.io;

import app.model.FileItem;

import java.util.Comparator;

public final class AppComparator implements Comparator {
    public static final AppComparator BY_SIZE = new AppComparator(0);
    public static final AppComparator BY_NAME = new AppComparator(1);
    public static final AppComparator BY_TIME = new AppComparator(2);

    public final int mode;

    public AppComparator(int i) {
        this.mode = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        FileItem fileItem;
        FileItem fileItem2;
        switch (this.mode) {
            case 0:
                fileItem = (FileItem) obj;
                fileItem2 = (FileItem) obj2;
                break;
            case 1:
                FileItem fileItem3 = (FileItem) obj;
                FileItem fileItem4 = (FileItem) obj2;

                FileItem fileItem5 = fileItem4;
                return fileItem5.compareByName(fileItem3);
            default:
                return Double.compare(Math.signum(((FileItem) obj2).modified - ((FileItem) obj).modified), 0.0d);
        }
        long j = fileItem.size;
        long j2 = fileItem2.size;
        if (j < j2) {
            return -1;
        }
        if (j == j2) {
            return 0;
        }
        return 1;
    }
}
