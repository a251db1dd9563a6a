/*
 * Receives push messages and turns each into a local notification chosen by the message's "type"
 * data field: a support-ticket reply, a server-news item, a tasks-available alert, or a request to
 * remove the tasks alert. Each notification opens an activity through a one-shot PendingIntent
 * that carries an extra. On Android O and later a builder needs a channel, so each sender creates
 * its own channel before posting. Earlier versions use the platform Notification.Builder instead.
 * The tasks alert is posted under TASKS_NOTIFY_ID, and posting it starts a Timer whose MyTimerTask
 * later cancels that same id; mTimer holds the pending timer.
 */
package ru.dralelor.vkt4;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lint's new-API warning is silenced for the whole class; the methods instead guard
 * NotificationChannel and getActiveNotifications behind Build.VERSION.SDK_INT checks.
 */
@SuppressLint("NewApi")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * The tasks post, the tasks_cancel handler and MyTimerTask all use this id, so all three act
     * on the same status-bar entry; being public, other classes can cancel it by the same number.
     */
    public static final int TASKS_NOTIFY_ID = 1121384;
    private MyTimerTask mMyTimerTask;
    /**
     * Holds the Timer started by the most recent tasks post; each new post cancels the previous
     * one, so this service instance has only one scheduled hide pending.
     */
    private Timer mTimer;

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A message without a type is dropped, and this check keeps the equals calls below from
        // running on null. A type that matches none of the four branches is ignored.
        if(remoteMessage.getData().get("type") == null){
            return;
        }
        if(remoteMessage.getData().get("type").equals("ticket_answered")){

            // A missing ticket_id becomes a null extra, and the notification is still shown.
            sendTicketAnsweredNotification(remoteMessage.getData().get("ticket_id"));

        }
        if(remoteMessage.getData().get("type").equals("tasks_push")){

            tasksAvailableNotification();
        }
        if(remoteMessage.getData().get("type").equals("tasks_cancel")){
            // Removes the tasks notification at once; the Timer started when it was posted keeps
            // running and later cancels the same id again.
            cancelNotification(MyFirebaseMessagingService.this, MyFirebaseMessagingService.TASKS_NOTIFY_ID);
        }
        if(remoteMessage.getData().get("type").equals("server_news")){
            sendServerNewsNotification(remoteMessage.getData().get("news_id"));
        }

    }


    /**
     * Create and show a notification containing a response to a support ticket
     */

    private void sendTicketAnsweredNotification(String ticket_id){
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = new Intent(MyFirebaseMessagingService.this, SupportTicketMessages.class);
        notificationIntent.putExtra("ticket_id", ticket_id);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated ticket notifications share one
        // PendingIntent, because Intent matching ignores extras. Its ticket_id is then overwritten
        // with the newest one, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = this.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "my_channel_id_01";
            NotificationChannel mChannel = null;
            // Creating a channel whose ID already exists, as happens on every message, keeps the
            // user's settings for it and refreshes only the name and description. Changing
            // "my_channel_id_01" would register a separate channel.
            mChannel = new NotificationChannel(CHANNEL_ID,
                    getResources().getString(R.string.notification_support_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(getResources().getString(R.string.notification_support_channel_description));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            // Entries alternate between off and on durations in milliseconds: start at once,
            // vibrate for 1000, pause for 500, then vibrate for 1000.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);

            mNotificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, CHANNEL_ID);

            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.vkt_app_icon_opacity)
                    .setColor(ContextCompat.getColor(this, R.color.vkt_links_blue))
                    .setTicker(getResources().getString(R.string.notification_dralelor_notification))
                    .setContentTitle(getResources().getString(R.string.ticket_messages_notification_ticket_answered_title))
                    .setContentText(getResources().getString(R.string.ticket_messages_notification_ticket_answered_message))
                    .setAutoCancel(true).setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);

            // With the fixed id 1, each new ticket notification replaces the previous one. The
            // server-news notification also posts id 1 on this branch, so the two replace each
            // other too.
            mNotificationManager.notify(1, builder.build());
        }else{
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.vkt_app_icon_opacity)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.vkt_app_icon))
                    .setTicker(getResources().getString(R.string.notification_dralelor_notification))
                    .setContentTitle(getResources().getString(R.string.ticket_messages_notification_ticket_answered_title))
                    .setContentText(getResources().getString(R.string.ticket_messages_notification_ticket_answered_message))
                    .setAutoCancel(true).setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Before O, each ticket notification gets a random id from getRequestCode, so the
            // notifications stack instead of replacing one another.
            notificationManager.notify(getRequestCode(), builder.build());
        }
    }

    /**
     * Create and show a notification containing a new availability of server news
     */

    private void sendServerNewsNotification(String news_id){
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = new Intent(MyFirebaseMessagingService.this, ServerNewsActivity.class);
        notificationIntent.putExtra("news_id", news_id);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Follows the same PendingIntent rules as the ticket path: request code 0, the extras
        // overwritten with the latest news_id, and a single use.
        PendingIntent contentIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = this.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This channel ID is separate from the ticket (01) and tasks (02) channels, so each
            // kind can be configured on its own in system settings.
            String CHANNEL_ID = "my_channel_id_03";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    getResources().getString(R.string.notification_server_news_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(getResources().getString(R.string.notification_server_news_channel_description));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);

            mNotificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, CHANNEL_ID);

            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.vkt_app_icon_opacity)
                    .setColor(ContextCompat.getColor(this, R.color.vkt_links_blue))
                    .setTicker(getResources().getString(R.string.notification_dralelor_notification))
                    .setContentTitle(getResources().getString(R.string.notification_server_news_notification_title))
                    .setContentText(getResources().getString(R.string.notification_server_news_notification__message))
                    .setAutoCancel(true).setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);

            // Shares id 1 with the ticket notification, so on O and later the newer of the two
            // replaces the older.
            mNotificationManager.notify(1, builder.build());
        }else{
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.vkt_app_icon_opacity)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.vkt_app_icon))
                    .setTicker(getResources().getString(R.string.notification_dralelor_notification))
                    .setContentTitle(getResources().getString(R.string.notification_server_news_notification_title))
                    .setContentText(getResources().getString(R.string.notification_server_news_notification__message))
                    .setAutoCancel(true).setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(getRequestCode(), builder.build());
        }
    }

    /**
     * Create and show a notification containing a new availability of tasks
     */

    private void tasksAvailableNotification() {

        Intent notificationIntent = new Intent(MyFirebaseMessagingService.this, ListTasks.class);
        notificationIntent.putExtra("tasks_from_push", "123");

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Resources res = this.getResources();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // getActiveNotifications exists only from M on. Below M this check is skipped, and a new
        // post simply replaces any shown notification with the same id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification: notifications) {
                // Returning here also skips the Timer reset at the end of the method. An alert
                // already on screen therefore still disappears on the schedule set when it was
                // first shown.
                if (notification.getId() == MyFirebaseMessagingService.TASKS_NOTIFY_ID) {
                    // Уведомление с таким ID уже отображается.
                    return;
                }
            }
        }

        // On O and later the channel governs sound and vibration, so this branch sets no sound.
        // The pre-O branch sets the sound explicitly and also uses PRIORITY_MAX.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID = "my_channel_id_02";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    getResources().getString(R.string.notification_tasks_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(getResources().getString(R.string.notification_tasks_channel_description));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);

            notificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.vkt_app_icon_opacity)
                    .setTicker(getResources().getString(R.string.notification_dralelor_notification))
                    .setContentTitle(getResources().getString(R.string.list_notification_title))
                    .setContentText(getResources().getString(R.string.list_notification_message))
                    .setColor(ContextCompat.getColor(this, R.color.vkt_links_blue))
                    .setContentInfo("Info")
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            notificationManager.notify(MyFirebaseMessagingService.TASKS_NOTIFY_ID, builder.build());
            // id allows you to update the notification later on.
        }else{
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.vkt_app_icon_opacity)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.vkt_app_icon))
                    .setTicker(getResources().getString(R.string.notification_dralelor_notification))
                    .setContentTitle(getResources().getString(R.string.list_notification_title))
                    .setContentText(getResources().getString(R.string.list_notification_message))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent).build();

            notificationManager.notify(MyFirebaseMessagingService.TASKS_NOTIFY_ID, notification);

        }

        // Hide the tasks notification again after four minutes
        if(mTimer != null){
            // Timer.cancel drops the earlier pending hide, so the countdown restarts from this
            // post.
            mTimer.cancel();
        }
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        // 240000 ms is 240 s; the task runs once, on the Timer's own background thread rather than
        // the main thread.
        mTimer.schedule(mMyTimerTask, 240000);
    }

    /**
     * Returns a value from 100 to 900099 (100 plus 0..899999), using a fresh Random on each call.
     * Two equal draws give the same id, and the newer notification then replaces the older.
     */
    private static int getRequestCode() {
        Random rnd = new Random();
        return 100 + rnd.nextInt(900000);
    }

    /**
     * Static so that onMessageReceived and MyTimerTask can share it with any Context; cancelling
     * an id that is not currently shown does nothing.
     */
    private static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    /**
     * An inner, non-static class, so run() can use the enclosing service as its Context; one
     * instance is scheduled per tasks post.
     */
    public class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            cancelNotification(MyFirebaseMessagingService.this, MyFirebaseMessagingService.TASKS_NOTIFY_ID);
        }
    }
}
