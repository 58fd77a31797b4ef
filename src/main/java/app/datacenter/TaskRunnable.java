/*
 * One Runnable class covers sixteen jobs. Each constructor records a type from 0 to 15 together
 * with the object that job works on, and run casts target back to that type. Several types are
 * loops that keep going while their owner's running flag or playback state holds: TCP accept, UDP
 * receive, the send queue, the music progress tick and the session receive loop. The rest make one
 * short change to a view, list, item or connection. The TCP, UDP and music loops hand each unit of
 * work to TaskRunner.execute and go straight back to waiting.
 */
package app.datacenter;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DeviceQrCodeActivity;
import com.valdavex.lanshare.service.LANService;
import com.valdavex.lanshare.service.LanSocketSession;
import com.valdavex.lanshare.service.MusicService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import app.datacenter.media.DeferredTask;
import app.datacenter.media.MediaListFragment;
import app.datacenter.media.MusicFragment;
import app.io.IoUtils;
import app.io.LockRegistry;
import app.io.LogUtil;
import app.io.SendQueueWorker;
import app.io.MediaLoader;
import app.io.TaskRunner;
import app.lan.net.FileSender;
import app.lan.net.LanPacketHandler;
import app.lan.net.LanServer;
import app.lan.net.LanServerTask;
import app.lan.net.TcpListener;
import app.model.FileItem;
import app.websocket.ClientConnection;
import util.ByteHelper;
import app.config.AppConfig;
import control.AppListReload;
import entity.PendingSend;
import com.alibaba.fastjson.JSONObject;
import app.preview.HideReviewBarListener;
import share.ClientRegistry;
import sync.DelayedAddressRefresh;
import app.ui.ToastUtil;
import videoplayer.PlayerProgressTask;
import videoutil.TimeFormatter;
import app.lan.sync.FileSendWorker;
import worker.ReceiverSync;

public final class TaskRunnable implements Runnable {
    /**
     * Set by the constructor, from 0 to 15. Type 15 is handled by the default branch.
     */
    public final int type;
    public final Object target;

    public TaskRunnable(DeviceQrCodeActivity activity){type=0;target=activity;}
    public TaskRunnable(String theme){type=1;target=theme;}
    public TaskRunnable(HideReviewBarListener listener){type=2;target=listener;}
    public TaskRunnable(FileItem item){type=3;target=item;}
    public TaskRunnable(MusicFragment fragment){type=4;target=fragment;}
    public TaskRunnable(MusicFragment.PlaybackViewListener listener){type=5;target=listener;}
    public TaskRunnable(MediaListFragment.FragmentHolder holder){type=6;target=holder;}
    public TaskRunnable(AppListReload reload){type=7;target=reload;}
    public TaskRunnable(DelayedAddressRefresh refresh){type=8;target=refresh;}
    public TaskRunnable(MusicService service){type=9;target=service;}
    public TaskRunnable(FileSender fileSender){type=10;target=fileSender;}
    public TaskRunnable(TcpListener listener){type=11;target=listener;}
    public TaskRunnable(LanPacketHandler handler){type=12;target=handler;}
    public TaskRunnable(SendQueueWorker worker){type=13;target=worker;}
    public TaskRunnable(LanSocketSession session){type=14;target=session;}
    public TaskRunnable(PlayerProgressTask task){type=15;target=task;}
    @Override
    public final void run() {
        switch (type) {
            // Polls once a second until shouldClose turns true, then finishes the activity; an
            // interrupt only cuts one sleep short.
            case 0: {
                DeviceQrCodeActivity target=(DeviceQrCodeActivity)this.target;
                while (!DeviceQrCodeActivity.shouldClose){
                    try {TimeUnit.SECONDS.sleep(1);} catch (InterruptedException ignored) {}
                }
                target.finish();
                break;
            }
            case 1: {
                String theme=(String)this.target;
                // Sends a cmd 3 message carrying the theme to each web client. Closed connections,
                // and any whose send throws, are closed as needed and removed through the
                // iterator. Removing through the iterator avoids a ConcurrentModificationException
                // during the walk.
                Iterator iterator = ClientRegistry.clients.iterator();
                while (iterator.hasNext()) {
                    ClientConnection connection = (ClientConnection) iterator.next();
                    if (!connection.closed){
                        try {
                            // Passing true to JSONObject keeps insertion order, so cmd comes
                            // before theme in the sent text.
                            JSONObject json = new JSONObject(true);
                            json.put("cmd", 3);
                            json.put("theme", theme);
                            connection.send(json.toJSONString());
                            // A successful send skips the removal below.
                            continue;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            IoUtils.closeQuietly(connection);
                        }
                    }
                    iterator.remove();
                }
                break;
            }
            case 2: {
                HideReviewBarListener target=(HideReviewBarListener)this.target;
                // Hides the preview bar of the listener's activity.
                target.activity.setBarVisible(false);
                break;
            }
            case 3: {
                FileItem target=(FileItem)this.target;
                try {
                    // The item is hidden before cancel, so it stays hidden even if cancel throws.
                    // The success toast shows only when there was a transfer and cancel returned
                    // normally.
                    target.visible=false;
                    if (target.transferState!=null){target.transferState.cancel(target.mimeType);
                        ToastUtil.show(R.string.cancel_file_transfer_success);}
                } catch (IOException ex) {LogUtil.error("取消传输异常: ", ex);}
                break;
            }
            case 4: {
                MusicFragment target=(MusicFragment)this.target;
                // Redraws the music list and stops the pull-to-refresh spinner.
                target.musicAdapter.notifyDataSetChanged();
                target.swipeRefresh.setRefreshing(false);
                break;
            }
            case 5: {
                MusicFragment.PlaybackViewListener target=(MusicFragment.PlaybackViewListener)this.target;
                // Resets the fragment's play button to the play image.
                target.fragment.playButton.setImageResource(R.drawable.play);
                break;
            }
            case 6: {
                MediaListFragment.FragmentHolder target=(MediaListFragment.FragmentHolder)this.target;
                // Redraws the media list of the held fragment.
                target.fragment.adapter.notifyDataSetChanged();
                break;
            }
            case 7: {
                AppListReload target=(AppListReload)this.target;
                // Waits five seconds, and an interrupt only shortens the wait. The app list is
                // then reloaded with true as the second argument and the app page is refreshed.
                try {TimeUnit.SECONDS.sleep(5);}catch (InterruptedException ignored){}
                MediaLoader.loadApps(target.owner,true);
                target.owner.refreshAppPage();
                break;
            }
            case 8: {
                DelayedAddressRefresh target=(DelayedAddressRefresh)this.target;
                try {
                    // Waits one second and then runs a LanServerTask in mode 1 on the service's
                    // server. An interrupt during the wait skips the start.
                    TimeUnit.SECONDS.sleep(1);
                    LanServer server = target.service.server;
                    TaskRunner.execute(new LanServerTask(server, 1), false);
                }
                catch (InterruptedException e) {}
                break;
            }
            case 9: {
                MusicService target=(MusicService)this.target;
                // Runs once a second while the player exists and is playing. Each tick queues a
                // DeferredTask for the playback listener with the formatted and raw positions. An
                // interrupt is printed and the loop continues. The loop ends when playback stops
                // or player becomes null.
                while (target.player != null && target.player.isPlaying()) {
                    try {
                        if (target.listener != null) {
                            int currentPosition = target.player.getCurrentPosition();
                            String formattedTime = MusicService.formatDuration(currentPosition);
                            MusicFragment.PlaybackViewListener listener = (MusicFragment.PlaybackViewListener) target.listener;
                            TaskRunner.execute(new DeferredTask(listener, formattedTime, currentPosition), true);
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 10: {
                FileSender target=(FileSender)this.target;
                // The sendBuffer lock makes drains of pendingSends one at a time, so two drains
                // cannot take the same entry. Entries are removed from the front, oldest first.
                Lock lock = LockRegistry.lockFor("sendBuffer");
                try {
                    lock.lock();
                    while (!target.pendingSends.isEmpty()) {
                        PendingSend pending = target.pendingSends.remove(0);
                        target.send(pending.socket, pending.payload.items, pending.callback);
                    }
                    // Each entry leaves the list before it is sent, so a send that throws leaves
                    // only the entries not yet sent.
                    target.pendingSends.clear();
                } catch (Exception e) {
                    FileSender.logger.error("error: ", e);
                }finally {
                    lock.unlock();
                }
                break;
            }
            case 11: {
                TcpListener target=(TcpListener)this.target;
                // Each accepted socket goes to a new PayloadTask through TaskRunner, so the loop
                // returns to accept at once. An accept failure is logged and retried after one
                // second, so a lasting error does not spin. running is checked only between
                // accepts.
                while (target.running) {
                    Socket socket = null;
                    try {
                        socket = target.serverSocket.accept();
                    } catch (IOException e) {
                        TcpListener.LOG.error("error: ", e);
                        try{
                            TimeUnit.SECONDS.sleep(1);
                        }
                        catch (InterruptedException ex){}
                        continue;
                    }
                    TaskRunner.execute(new PayloadTask(target,socket), false);
                }
                break;
            }
            case 12: {
                LanPacketHandler target=(LanPacketHandler)this.target;
                // One 4096-byte buffer and packet are reused for every receive, so a longer
                // datagram is cut to 4096 bytes.
                byte[] receiveBuf = new byte[4096];
                DatagramPacket packet = new DatagramPacket(receiveBuf, receiveBuf.length);
                try {
                    // Created unbound, with a null address, so the options below can be set before
                    // bind.
                    target.socket = new DatagramSocket(null);
                    // A restart binds the same port while the old socket may still be closing
                    target.socket.setReuseAddress(true);
                    target.socket.setBroadcast(true);
                    // Binds AppConfig.udpPort on all local addresses.
                    target.socket.bind(new InetSocketAddress(AppConfig.udpPort));
                    LanPacketHandler.LOG.debug("runReceive running");
                } catch (IOException e) {
                    LanPacketHandler.LOG.error("error: ", e);
                    ToastUtil.showLong(R.string.start_udp_service_failed);
                    // Without a socket the receiver stops after a long toast.
                    return;
                }
                while (target.running) {
                    try {
                        // receiveLock is held only around receive, and the finally block releases
                        // it even when receive throws. The failed receive is then logged and
                        // retried.
                        target.registry.receiveLock.acquire();
                        target.socket.receive(packet);
                    } catch (Exception e) {
                        LanPacketHandler.LOG.error("udp receive error:", e);
                        continue;
                    } finally {
                        target.registry.receiveLock.release();
                    }
                    byte[] data = packet.getData();
                    int length = packet.getLength();
                    // Datagrams under 12 bytes are dropped before the header is read. Only those
                    // whose first int equals LANService.MAGIC are processed.
                    if (length < 12) continue;
                    int magic = ByteHelper.readInt(data, 0);
                    // packet header marker
                    if (magic == LANService.MAGIC) {
                        // copyOf trims the data to the received length and detaches it from the
                        // shared buffer, which the next receive overwrites.
                        TaskRunner.execute(new DeferredTask(target,Arrays.copyOf(data,length),length), false);
                    }
                }
                break;
            }
            case 13: {
                SendQueueWorker target=(SendQueueWorker)this.target;
                // Consumes a blocking queue of PendingSend entries, and take blocks until one
                // arrives. The sender is read again for each task. A failed send is logged and
                // shown as a toast. The task's socket is closed after every attempt, whether it
                // succeeded or not. running is checked only between tasks.
                while (target.running && !Thread.currentThread().isInterrupted()) {
                    PendingSend task;
                    FileSendWorker sender;
                    try {
                        //等待发送队列任务
                        task = target.queue.take();
                        sender = target.sender;
                    } catch (InterruptedException e) {
                        // 恢复中断状态并退出循环
                        Thread.currentThread().interrupt();
                        break;
                    }
                    try {
                        sender.send(task.payload, task.socket, task.callback);
                    } catch (Exception e) {
                        FileSendWorker.LOG.error("error: ", e);
                        ToastUtil.show(R.string.file_send_failed);
                    }
                    //任务完成后释放连接
                    IoUtils.closeQuietly(task.socket);
                }
                break;
            }
            case 14: {
                LanSocketSession target=(LanSocketSession)this.target;
                //同步实时绘制数据
                try {
                    // Blocks this thread in the session's receive loop. When the loop throws, the
                    // message is logged at info level and the job ends.
                    target.receiveLoop();
                } catch (Exception e) {
                    ReceiverSync.LOG.info("Receiver draw sync ended: {}", e.getMessage());
                }
                break;
            }
            default: {
                // Handles type 15. The text is set to "current / duration", and the progress is
                // set to the current position in the same units. Both are skipped while videoView is null.
                PlayerProgressTask target = (PlayerProgressTask) this.target;
                if (target.player.videoView != null) {
                    target.player.timeText.setText(TimeFormatter.format(target.player.videoView.getCurrentPosition()) + " / " + TimeFormatter.format(target.player.videoView.getDuration()));
                    int position = target.player.videoView.getCurrentPosition();
                    target.player.seekBar.setProgress(position);
                }
                break;
            }
        }
    }
}
