package app.lan.net;

import java.util.List;

import app.model.FileItem;

/**
 * Files sent together over one connection.
 */
public class SendBatch {
    public final List<FileItem> items;

    public SendBatch(List<FileItem> items) {
        this.items = items;
    }
}
