package videoplayer;

import com.maning.mnvideoplayerlibrary.player.MNViderPlayer;

import java.util.TimerTask;

import app.datacenter.TaskRunnable;

/** Timer tick of the video player: shows the position on the player's bar (TaskRunnable type 15) on the UI thread. */
public final class PlayerProgressTask extends TimerTask {
    public final MNViderPlayer player;

    public PlayerProgressTask(MNViderPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.post(new TaskRunnable(this));
    }
}
