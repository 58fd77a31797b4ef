package app.model;

public class MediaItem extends FileItem {

    public String packageName;
    public boolean installed;
    public Long versionCode = -1L;
    // When the media store added it, in seconds
    public long time;

    @Override
    public int getKind() {
        return sent ? 5 : 6;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public int getItemType() {
        // Type code follows installed: 2 if true, 1 if false.
        return installed ? 2 : 1;
    }

    @Override
    public MediaItem copy() {
        return (MediaItem) super.copy();
    }
}
