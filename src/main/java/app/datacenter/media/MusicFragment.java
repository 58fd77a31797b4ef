/*
 * Plays a list of audio tracks through a started and bound MusicService and mirrors its state in a
 * title, a duration, a seek bar and a play/pause button. onCreateView starts the service and loads
 * the tracks into the list. onResume binds to the service and onPause unbinds. On connect, the
 * service is stored, the views are restored if a track is already playing, and a
 * PlaybackViewListener is installed. Buttons, remote keys and handler messages all end in
 * playTrack, which either plays a named track or, given null, toggles between pause and resume.
 * currentIndex and trackStarted are the shared state that next, previous and play/pause read and
 * change.
 */
package app.datacenter.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.base.view.MLinearLayoutManager;
import com.valdavex.lanshare.service.MusicService;

import adapter.MusicListAdapter;
import app.base.BaseFragment;
import app.datacenter.ScreenCallback;
import app.datacenter.TaskRunnable;
import app.io.TaskRunner;
import app.model.AudioItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MusicFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Position in tracks that playNext and playPrevious step from; it wraps around at both ends.
     */
    public int currentIndex;

    public View rootView;
    public DataCenterActivity activity;
    public MusicService musicService;
    public MusicListAdapter musicAdapter;
    /**
     * bound tracks whether the connection is held, so onPause unbinds at most once. trackStarted
     * stays false until the first play, and while it is false the play button starts track 0
     * instead of toggling.
     */
    public boolean bound, trackStarted;
    public ImageButton playButton, nextButton, prevButton;
    /**
     * Replaced by the loaded list; every index step first checks it for emptiness.
     */
    public List<AudioItem> tracks;
    /**
     * onReset empties it and redraws the list.
     */
    public final List<AudioItem> selectedTracks;
    public TextView elapsedText, durationText, titleText;
    public RecyclerView recyclerView;
    public SeekBar seekBar;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Created once in the constructor so that bindService and unbindService receive the same
     * object, which unbinding requires.
     */
    public final ServiceConnection connection;

    /**
     * The playback listener set on MusicService; through fragment it updates the player views.
     */
    public static class PlaybackViewListener implements MusicService.PlaybackListener {

        /**
         * Lets MusicInfoUpdater reach the fragment's views through the listener that the service
         * holds.
         */
        public final MusicFragment fragment;

        PlaybackViewListener(MusicFragment fragment) {
            this.fragment = fragment;
        }
    }

    public MusicFragment() {
        this.currentIndex = 0;
        this.tracks = new ArrayList<>();
        this.selectedTracks = new LinkedList<>();
        this.bound = false;
        this.trackStarted = false;
        this.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cast holds only for binders returned by MusicService, the one service this
                // connection is bound to.
                final MusicService.MusicBinder musicBinder = (MusicService.MusicBinder) binder;
                final MusicService service = MusicFragment.this.musicService = musicBinder.service;
                MusicFragment.this.bound = true;
                final MediaPlayer player = service.player;
                // If a track was already playing before this bind, for example when the fragment
                // resumes, the views are brought back to its state. trackStarted is also set so
                // that the play button toggles.
                if (player != null && player.isPlaying()) {
                    MusicFragment.this.titleText.setText(MusicFragment.this.musicService.fileName);
                    // Shown as text here; the seek bar takes the raw duration below.
                    MusicFragment.this.durationText.setText(MusicService.formatDuration(MusicFragment.this.musicService.getDuration()));
                    MusicFragment.this.seekBar.setMax(MusicFragment.this.musicService.getDuration());
                    MusicFragment.this.playButton.setImageResource(R.drawable.pause);
                    MusicFragment.this.trackStarted = true;
                }
                // Set again on every connect, so the service's callbacks reach this fragment
                // instance.
                MusicFragment.this.musicService.listener = new PlaybackViewListener(MusicFragment.this);
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // This runs only when the service is lost unexpectedly; an ordinary unbind in
                // onPause resets bound itself.
                MusicFragment.this.bound = false;
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails for any host that is not a DataCenterActivity.
        this.activity = (DataCenterActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDestroyView clears rootView, so the inflated tree is reused only when onCreateView
        // runs again with no view destroy in between.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_child_music, container, false);
            final Intent intent = new Intent(this.activity, MusicService.class);
            // The service is started here, not just bound, because onResume binds with flags 0,
            // which does not create it. onCreateView runs before onResume, so the service exists
            // by the time of the bind.
            this.activity.startService(intent);
            this.elapsedText = this.rootView.findViewById(R.id.fsTextView2);
            this.durationText = this.rootView.findViewById(R.id.fsTextView3);
            this.titleText = this.rootView.findViewById(R.id.fsTextView1);
            this.seekBar = this.rootView.findViewById(R.id.fsSeekBar1);
            this.recyclerView = this.rootView.findViewById(R.id.music_view_recy);
            this.swipeRefresh = this.rootView.findViewById(R.id.music_view_swip);
            this.playButton = this.rootView.findViewById(R.id.music_play);
            this.nextButton = this.rootView.findViewById(R.id.music_next);
            this.prevButton = this.rootView.findViewById(R.id.music_previous);
            this.swipeRefresh.setOnRefreshListener(new ScreenCallback(this));
            this.playButton.setOnClickListener(this);
            this.nextButton.setOnClickListener(this);
            this.prevButton.setOnClickListener(this);
            final MLinearLayoutManager layoutManager = new MLinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(layoutManager);
            this.musicAdapter = new MusicListAdapter(this);
            this.musicAdapter.listener = new TrackListCallback(this);
            this.recyclerView.setAdapter(musicAdapter);
            this.seekBar.setOnSeekBarChangeListener(new MusicSeekListener(this));
            // Views and listeners must be in place first, since reloadTracks turns on swipeRefresh
            // at once.
            this.reloadTracks(false);
        }
        // A reused rootView may still hang under its old parent, and a view cannot have two
        // parents, so it is detached before being returned.
        final ViewGroup parent = (ViewGroup) this.rootView.getParent();
        if (parent != null) {
            parent.removeView(this.rootView);
        }
        return this.rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Intent intent = new Intent(this.activity, MusicService.class);
        // The result of bindService is kept, so a failed bind leaves bound false and onPause skips
        // the unbind.
        this.bound = this.activity.bindService(intent, this.connection, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.bound) {
            // unbindService does not trigger onServiceDisconnected, so bound is cleared here by
            // hand.
            this.activity.unbindService(this.connection);
            this.bound = false;
        }
    }

    @Override
    public void onReset() {
        // The isAdded check keeps the adapter from being told to redraw while the fragment is
        // detached.
        if (!selectedTracks.isEmpty() && isAdded()) {
            selectedTracks.clear();
            musicAdapter.notifyDataSetChanged();
        }
    }

    public final void reloadTracks(final boolean force) {
        // The spinner is turned on before the load starts. force goes unchanged to LoadTask: the
        // refresh keys pass true and onCreateView passes false.
        this.swipeRefresh.setRefreshing(true);
        TaskRunner.execute(new LoadTask(this, force), false);
    }

    public void playTrack(final AudioItem track) {
        // Until onServiceConnected has delivered the service, there is nothing to play on.
        if (this.musicService == null) {
            return;
        }
        if (track == null) {
            // No track given: toggle pause/resume of the current one
            final MediaPlayer mediaPlayer = this.musicService.player;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                final MusicService service = this.musicService;
                final MediaPlayer player = service.player;
                if (player != null && player.isPlaying()) {
                    service.player.pause();
                }
                final MusicService.PlaybackListener listener = service.listener;
                if (listener != null) {
                    // The cast assumes the listener is the PlaybackViewListener set in
                    // onServiceConnected.
                    final PlaybackViewListener viewListener = (PlaybackViewListener) listener;
                    TaskRunner.execute(new TaskRunnable(viewListener), true);
                }
            } else {
                final MusicService service = this.musicService;
                final MediaPlayer player = service.player;
                // Resuming needs an existing, stopped player. With no player nothing starts, but
                // the views are still refreshed below if a listener is set.
                if (player != null && !player.isPlaying()) {
                    service.player.start();
                    TaskRunner.execute(new TaskRunnable(service), false);
                }
                final MusicService.PlaybackListener listener = service.listener;
                if (listener != null) {
                    final String fileName = service.fileName;
                    final String durationText = MusicService.formatDuration(service.getDuration());
                    final int duration = service.getDuration();
                    final PlaybackViewListener viewListener = (PlaybackViewListener) listener;
                    // The duration goes in twice: as text in the duration view and as the seek bar
                    // maximum.
                    TaskRunner.execute(new MusicInfoUpdater(viewListener, fileName, durationText, duration), true);
                }
            }
            return;
        }
        // Set before playing, so that later play-button presses toggle this track instead of
        // starting track 0 again.
        this.trackStarted = true;
        this.musicService.play(track.name);
    }

    /**
     * Called by MusicService when the current track ends: the button shows play again and the
     * next track starts.
     */
    public void onMusicCompleted() {
        this.playButton.setImageResource(R.drawable.play);
        this.playNext();
    }

    public void playNext() {
        if (this.tracks.isEmpty()) {
            return;
        }
        // Increment, then wrap: with 3 tracks and currentIndex 2, it becomes 3, which is past the
        // last index 2, so playback goes back to index 0.
        if (++this.currentIndex > this.tracks.size() - 1) {
            this.currentIndex = 0;
        }
        this.playTrack(this.tracks.get(this.currentIndex));
    }

    public void playOrPause() {
        // null tells playTrack to toggle; a track is chosen only when nothing has been started
        // yet.
        AudioItem track = null;
        if (!this.trackStarted) {
            if (this.tracks.isEmpty()) {
                return;
            }
            // The first press always starts the first loaded track.
            track = this.tracks.get(0);
        }
        this.playTrack(track);
    }

    public void playPrevious() {
        if (this.tracks.isEmpty()) {
            return;
        }
        // With 3 tracks and currentIndex 0, it becomes -1 and wraps to 2, the last track.
        if (--this.currentIndex < 0) {
            this.currentIndex = this.tracks.size() - 1;
        }
        this.playTrack(this.tracks.get(this.currentIndex));
    }

    @Override
    public void onClick(final View view) {
        // All three player buttons share this listener, and the view id picks the action.
        switch (view.getId()) {
            case R.id.music_next: {
                this.playNext();
                break;
            }
            case R.id.music_play: {
                this.playOrPause();
                break;
            }
            case R.id.music_previous: {
                this.playPrevious();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void handleMessage(final Message message) {
        // A message with code 11000 carries the track to play in obj. A null obj toggles playback,
        // as the play button does.
        if (message.what == 11000) {
            this.playTrack((AudioItem) message.obj);
        }
    }

    @Override
    public boolean onKeyPressed(final int keyCode, final KeyEvent keyEvent) {
        // Returning true tells the caller the key was used; any other key returns false so that it
        // can be handled elsewhere.
        switch (keyCode) {
            default: {
                return false;
            }
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                this.playNext();
                return true;
            }
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                this.playPrevious();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                this.playOrPause();
                return true;
            }
            case KeyEvent.KEYCODE_REFRESH:
            // Both refresh keys force a reload, unlike the non-forced load from onCreateView.
            case KeyEvent.KEYCODE_AVR_INPUT: {
                this.reloadTracks(true);
                return true;
            }
        }
    }
}
