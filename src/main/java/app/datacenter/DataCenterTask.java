package app.datacenter;

import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.service.LANService;

import app.config.AppConfig;
import app.io.MediaLoader;

// mode selects which MediaLoader preload runs for the activity
public final class DataCenterTask implements Runnable
{
    public final int mode;
    public final DataCenterActivity activity;

    public DataCenterTask(DataCenterActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Mode 0 preloads the apps, mode 1 the photos and any other value the music through MediaLoader.
        switch (mode)
        {
            case 0:
            {
                MediaLoader.loadApps(activity, true);
                break;
            }
            case 1:
            {
                MediaLoader.loadPhotos(activity, true);
                // The running LAN service is restarted only when AppConfig has the service
                // enabled.
                if (AppConfig.serviceEnabled)
                {
                    LANService.instance.restart();
                }
                break;
            }
            default:
            {
                MediaLoader.loadMusic(activity, true);
                break;
            }
        }
    }
}
