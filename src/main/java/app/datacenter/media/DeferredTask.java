/*
 * Packs a deferred job as a Runnable so it can be posted and run later: either a playback-view
 * update or the hand-off of a received packet. The constructor picks mode 0 or 1 and stores its
 * three arguments in untyped fields. run() switches on mode and casts the fields back, so the
 * argument types must always match the constructor that set the mode.
 */
package app.datacenter.media;

import app.lan.net.LanPacketHandler;

import java.io.IOException;

/**
 * Runs one of two deferred jobs. The constructor used fixes the mode, and with it how target,
 * payload and extra are cast.
 */
public final class DeferredTask implements Runnable{

    /**
     * Only the constructors set this. run() treats 0 as the view update and any other value as the
     * packet hand-off.
     */
    public final int mode;

    public final Object target;
    public final Object payload;
    public final int extra;

    public DeferredTask(MusicFragment.PlaybackViewListener target, String payload, int extra) {
        mode = 0;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    public DeferredTask(LanPacketHandler target, byte[] payload, int extra) {
        mode = 1;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Mode 0: elapsed-time text and seek progress for the music views.
            case 0: {
                final MusicFragment.PlaybackViewListener viewListener = (MusicFragment.PlaybackViewListener) this.target;
                final String elapsed = (String) this.payload;
                final int progress = this.extra;
                // Android views may only be changed from the UI thread, so a task of this mode
                // must run there.
                viewListener.fragment.elapsedText.setText(elapsed);
                viewListener.fragment.seekBar.setProgress(progress);
                return;
            }
            default: {
                final LanPacketHandler handler = (LanPacketHandler) this.target;
                final byte[] data = (byte[]) this.payload;
                final int bytesRead = this.extra;
                // Strip the 4-byte header before handing the packet on
                final byte[] body = new byte[data.length - 4];
                System.arraycopy(data, 4, body, 0, body.length);
                try {
                    // The body holds every byte after the header, but only bytesRead - 4 of them
                    // are valid. Example: a 1024-byte buffer with bytesRead 100 gives a 1020-byte
                    // body and a length of 96.
                    handler.handlePacket(body, bytesRead - 4);
                }
                catch (IOException ex) {
                    // Logged, not rethrown.
                    LanPacketHandler.LOG.error("error: ", ex);
                }
            }
        }
    }
}
