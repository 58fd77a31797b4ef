/*
 * Photo or video entry read from the media store; video chooses the item type, and sent chooses
 * the kind, 5 when sent and 6 otherwise.
 */
package app.model;

public class MediaItem extends FileItem {

    public String duration;
    public boolean video;
    public Long mediaId = -1L;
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
        // Type code follows video: 2 if true, 1 if false.
        return video ? 2 : 1;
    }

    @Override
    public MediaItem copy() {
        return (MediaItem) super.copy();
    }
}
