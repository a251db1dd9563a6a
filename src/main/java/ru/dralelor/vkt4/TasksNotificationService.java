/*
 * A started service that, on each start request, runs someTask and shows a short toast with the
 * current time. It returns START_STICKY, so the system restarts it after killing it. Binding is
 * refused by returning null from onBind. mHandler lets TimeDisplayTimerTask move work from a Timer
 * thread onto the main thread.
 */
package ru.dralelor.vkt4;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TasksNotificationService extends Service {

    final String LOG_TAG = "myLogs";
    public static final long NOTIFY_INTERVAL = 10 * 1000; // 10 seconds

    /**
     * Created while the service is constructed on the main thread, so it posts to the main looper.
     */
    private final Handler mHandler = new Handler();
    // timer handling
    private final Timer mTimer = null;

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {


        someTask();

        // A toast needs a thread with a Looper; onStartCommand runs on the main thread, which has
        // one.
        Toast.makeText(this.getApplicationContext(), getDateTime(), Toast.LENGTH_SHORT).show();

        // START_STICKY: if the system kills the service, it restarts it later with a null intent.
        return START_STICKY;
    }

    void someTask() {

    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private String getDateTime() {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe; HH
        // gives 24-hour time in the device's time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "[yyyy/MM/dd - HH:mm:ss]");
        Date date = new Date();
        return dateFormat.format(date);
    }

    class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                }

            });
        }

        private String getDateTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "[yyyy/MM/dd - HH:mm:ss]");
            Date date = new Date();
            return dateFormat.format(date);
        }
    }
}
