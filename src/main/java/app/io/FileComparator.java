/*
 * Orders FileItem objects for the file browser by one of three keys chosen by mode. Mode 0 sorts
 * by size, smallest first. Mode 1 calls compareByName with the two arguments swapped. Any other
 * value sorts by modified time, newest first. The three shared instances cover these modes.
 */
package app.io;

import app.model.FileItem;

import java.util.Comparator;

public final class FileComparator implements Comparator {
    public static final FileComparator BY_SIZE = new FileComparator(0);
    public static final FileComparator BY_NAME = new FileComparator(1);
    public static final FileComparator BY_TIME = new FileComparator(2);

    public final int mode;

    public FileComparator(int mode) {
        this.mode = mode;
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
                FileItem left = (FileItem) obj;
                FileItem right = (FileItem) obj2;

                return right.compareByName(left);
            default:
                // signum turns the time difference into -1, 0 or 1. For obj modified at 100 and
                // obj2 at 200, signum(200 - 100) is 1, so obj sorts after obj2 and newer items
                // come first.
                return Double.compare(Math.signum(((FileItem) obj2).modified - ((FileItem) obj).modified), 0.0d);
        }
        long size = fileItem.size;
        long otherSize = fileItem2.size;
        if (size < otherSize) {
            return -1;
        }
        if (size == otherSize) {
            return 0;
        }
        return 1;
    }
}
