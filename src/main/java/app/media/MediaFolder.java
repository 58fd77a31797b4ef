/*
 * Plain data holder with public fields and no behaviour; items stays null until assigned.
 */
package app.media;

import java.util.List;

import app.model.MediaItem;

/** A photo/video folder (MediaStore bucket) and its items. */
public class MediaFolder {
    public String id;
    public String name;
    public String path;
    public List<MediaItem> items;
}
