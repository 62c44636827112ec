/*
 * Plays one audio clip from the app's assets as a foreground service: the adhan for a prayer, or a
 * salawat reminder, under an alarm-category notification with a stop action. onStartCommand reads
 * the "kind" and "idx" extras, posts the notification, then takes a wake lock and transient audio
 * focus and starts a MediaPlayer. Playback completing, a player error, an exception, or the stop
 * action each lead to stopAll, which releases the player, focus and wake lock and ends the
 * service. The static playingAdhan flag makes salawat starts that arrive during an adhan return
 * early, leaving the adhan playing.
 */
package com.elsalix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.time.LocalTime;

public class AdhanService extends Service {
    /**
     * Id of the playback notification, distinct from KeepAliveService's 100 so posting one does
     * not replace the other.
     */
    static final int ID = 101;
    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    AudioFocusRequest focus;
    PowerManager.WakeLock wakeLock;
    /**
     * Static so it outlives a single start request and is seen by the next onStartCommand; true
     * only while an adhan's player is set up, cleared by stopAll and onDestroy.
     */
    static volatile boolean playingAdhan;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action sends this action back to the service, which tears
        // everything down without posting anything.
        if (intent != null && "stop".equals(intent.getAction())) {
            stopAll();
            return START_NOT_STICKY;
        }
        // A null intent is handled as a salawat reminder with idx 0; a missing "kind" extra also
        // leaves isPrayer false.
        String kind = intent == null ? "salawat" : intent.getStringExtra("kind");
        int idx = intent == null ? 0 : intent.getIntExtra("idx", 0);
        boolean isPrayer = "prayer".equals(kind);

        // Salawat reminders are skipped at night and while an adhan is playing.
        int hour = LocalTime.now(Prayers.ZONE).getHour();
        // Night runs from 23:00 through 03:59: hour 3 counts as night, hour 4 does not.
        boolean night = hour >= 23 || hour < 4;
        // During an adhan the service is already in the foreground, so a skipped reminder leaves
        // it playing.
        if (!isPrayer && playingAdhan) return START_NOT_STICKY;

        // For prayers, idx must be a valid index into Prayers.LABELS.
        String label = isPrayer ? "حان الآن موعد أذان " + Prayers.LABELS[idx]
                                : "صلّ على محمد ﷺ";
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel("play", "الأذان والتذكير",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(null, null);                        // the app plays its own audio
        nm.createNotificationChannel(ch);
        // Request code 9 and the "stop" action route the button tap back into onStartCommand.
        PendingIntent stopPi = PendingIntent.getService(this, 9,
                new Intent(this, AdhanService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "play")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(label)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "إيقاف", stopPi).build())
                .setCategory(Notification.CATEGORY_ALARM)
                .build();
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        // A start by startForegroundService must reach startForeground before the service stops,
        // so a reminder skipped at night stops only here.
        if (!isPrayer && night) { stopAll(); return START_NOT_STICKY; }

        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elsalix:play");
        // A 4-minute timeout (240000 ms) lets the lock release itself even if stopAll is never
        // reached.
        wakeLock.acquire(4 * 60 * 1000L);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Transient focus asks other audio to pause or duck only until the focus is abandoned in
        // stopAll.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(aa).build();
        audioManager.requestAudioFocus(focus);

        try {
            // A player left from an earlier start on this same instance is released before it is
            // replaced.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(aa);
            AssetFileDescriptor afd = getAssets().openFd(isPrayer ? "adhan.ogg" : "salawat.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once setDataSource has returned; the player keeps its own
            // reference.
            afd.close();
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // Only an adhan raises the flag; a salawat start sets it back to false.
            playingAdhan = isPrayer;
            mediaPlayer.setOnCompletionListener(mp -> stopAll());
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            mediaPlayer.setOnErrorListener((mp, w, e) -> { stopAll(); return true; });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) { stopAll(); }
        return START_NOT_STICKY;
    }

    /**
     * Each release sits in its own try so a failure in one still lets the others and the stop
     * steps run; stopForeground(true) also removes the notification.
     */
    void stopAll() {
        playingAdhan = false;
        try { if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; } } catch (Exception ignored) {}
        try { if (audioManager != null && focus != null) audioManager.abandonAudioFocusRequest(focus); } catch (Exception ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        stopForeground(true);
        stopSelf();
    }

    /**
     * Clears the flag even when the service is destroyed without going through stopAll.
     */
    @Override public void onDestroy() { playingAdhan = false; super.onDestroy(); }
}
