/*
 * Keeps the app in the foreground while music is playing in the background, without playing any
 * audio itself. The activity starts it through startIfPlaying when paused and stops it through
 * stop when resumed. onStartCommand promotes it with an ongoing notification and schedules a
 * repeating check on the main looper. The check counts consecutive polls with no active music and
 * stops the service when the count reaches the limit. onDestroy removes any pending check.
 */
package com.lorlevia.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service giữ app sống khi ở nền đang phát nhạc. Không tự phát âm
 * thanh; tự dừng khi không còn nhạc phát (kiểm tra mỗi 5s qua AudioManager).
 */
public class PlaybackService extends Service {
    private static final String CHANNEL = "playback";
    private static final long CHECK_MS = 5000;
    private static final int IDLE_LIMIT = 6; // ~30s không có phát nhạc thì dừng service

    /**
     * Runs the check on the main thread, the same thread as the service lifecycle callbacks, so
     * idleChecks is never touched concurrently.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int idleChecks = 0;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean active = am != null && am.isMusicActive();
            // Any active poll resets the count. For example, idle, idle, active, then six idle
            // polls in a row stops the service on the ninth poll.
            idleChecks = active ? 0 : idleChecks + 1;
            if (idleChecks >= IDLE_LIMIT) {
                // Returning without reposting ends the polling loop, and stopSelf then leads to
                // onDestroy.
                stopSelf();
                return;
            }
            handler.postDelayed(this, CHECK_MS);
        }
    };

    /** Khởi chạy service chỉ khi đang có nhạc phát. Gọi từ onPause của Activity. */
    static void startIfPlaying(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null || !am.isMusicActive()) return;
        try {
            Intent it = new Intent(ctx, PlaybackService.class);
            // From API 26 a background start must use startForegroundService, which obliges the
            // service to call startForeground promptly, as onStartCommand does first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (RuntimeException ignored) {
            // Bỏ qua lỗi khởi chạy service, không làm app crash.
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, PlaybackService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29+: khai báo loại foreground service là mediaPlayback.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, n);
        }
        // Repeated starts reset the counter and replace any queued check, so only one polling loop
        // runs at a time.
        idleChecks = 0;
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_MS);
        // If the system kills the process, the service is not recreated; it is only started again
        // from the activity's onPause.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Creating a channel with an existing id does not add a duplicate, so doing it on
            // every start is fine.
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Đang nghe", NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification brings MainActivity back, and its onResume then stops this
        // service. FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent piOpen = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher);
        b.setContentTitle("On Audio");
        b.setContentText("Đang phát — chạm để mở");
        b.setContentIntent(piOpen);
        // Ongoing keeps the user from swiping the notification away while the service runs.
        b.setOngoing(true);
        return b.build();
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }
    /**
     * The service is start-only and never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
