/*
 * Runs as a started foreground service that posts one notification each time it is started and
 * asks to be restarted if killed. Binding is not supported.
 */
package com.selrelio.mdiary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationService extends Service {


    @Nullable
    @Override
    public IBinder onBind(Intent intent){
        // Returning null means clients cannot bind. The service is used only through start
        // requests.
        return null;
    }


    @Override
    public void onCreate(){
        super.onCreate();
        Log.i("TEST", "서비스 시작");

    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i("TEST", "서비스 종료");

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        String channelId = "channel";
        String channelName = "Channel Name";
        NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on, and there a notification without a
        // registered channel is not shown. Creating a channel whose id already exists makes no
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            notifManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("데일리 다이어리")
                .setContentText("HI")
                .setSmallIcon(R.drawable.app_icon)
                .setVibrate(new long[]{0, 1000});
        builder.setAutoCancel(true);

        // Moves the service to the foreground with notification id 1, which must not be zero. Each
        // start request reposts under the same id and replaces the earlier notification.
        startForeground(1, builder.build());

        // START_STICKY: the system recreates the service after killing it, possibly with a null
        // intent.
        return START_STICKY;
    }
}
