/*
 * Carries one send's file list together with the two identities and the sync flag that
 * FileSendWorker.transfer reads. With the one-argument constructor, self and target stay null, and
 * transfer then takes self from localDeviceFor(target).
 */
package app.lan.net;

import java.util.List;

import app.device.Device;
import app.model.FileItem;

/**
 * Files sent together over one connection: from self (the local identity facing target) to
 * target. sync marks a media-sync batch, which the receiver takes without asking.
 */
public class SendBatch {
    public final List<FileItem> items;
    public Device self;
    public Device target;
    public boolean sync;

    public SendBatch(List<FileItem> items) {
        this.items = items;
    }

    public SendBatch(Device self, Device target, List<FileItem> items) {
        this.items = items;
        this.self = self;
        this.target = target;
    }
}
