package com.quabevik.aqua.homepackbuzz.stats.service.client.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.DeviceEvent;
import com.quabevik.aqua.homepackbuzz.stats.service.client.HomepackbuzzStatsServiceClient;
import com.quabevik.aqua.homepackbuzz.stats.service.client.android.repository.EventRepository;
import com.quabevik.aqua.homepackbuzz.stats.service.client.android.repository.EventRepositoryImpl;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stats client for Android: events are stored in a file of the event data directory (the cache
 * directory unless set), and the flush check runs on the main thread a flush check delay after
 * the last event; storing and sending run on a background thread.
 */
public class AndroidHomepackbuzzStatsServiceClient extends HomepackbuzzStatsServiceClient {
    private static final String TAG = "HomepackbuzzStats";
    private static final String EVENT_DATA_FILE_NAME = "homepackbuzz_stats_events";

    /**
     * One thread for the whole process, so stores and flushes of every client run one at a time
     * and no event is added between a flush's read and its clear.
     */
    private static final Executor SERIAL_EXECUTOR = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private final Context context;
    private File eventDataDirectory;
    private EventRepository repository;
    private Handler handler;
    /** elapsedRealtime of the last flush that succeeded, -1 before the first. */
    private volatile long lastFlushTime = -1;

    public AndroidHomepackbuzzStatsServiceClient(Context context) {
        this.context = context;
    }

    public void setEventDataDirectory(File eventDataDirectory) {
        this.eventDataDirectory = eventDataDirectory;
    }

    @Override
    public void initialize() {
        // The system may delete cache files when storage runs low, dropping unsent events.
        File directory = eventDataDirectory != null ? eventDataDirectory : context.getCacheDir();
        repository = new EventRepositoryImpl(new File(directory, EVENT_DATA_FILE_NAME));
        // Must run before submit: handler and repository are null until here, and submit would
        // throw.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void submit(final Event event) {
        Locale locale = Locale.getDefault();
        event.setCountry(locale.getCountry());
        // Language only: a default of ja_JP stores "ja"; the country goes into the country field.
        event.setLanguage(new Locale(locale.getLanguage()));
        event.setDate(new Date());
        if (event instanceof DeviceEvent) {
            DeviceEvent deviceEvent = (DeviceEvent) event;
            deviceEvent.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            Map<String, String> deviceInfo = new HashMap<String, String>();
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("osVersion", Build.VERSION.RELEASE);
            deviceInfo.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
            deviceEvent.setDeviceInfo(deviceInfo);
        }

        // Queued on the single shared thread, so this store never overlaps a flush's read and
        // clear.
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A store failure loses only this event and lets later tasks run.
                    repository.add(event);
                } catch (RuntimeException e) {
                    Log.w(TAG, "could not store event", e);
                }
            }
        });
        // Remove, then repost: each event pushes the check back, so events arriving more often
        // than the delay postpone it.
        handler.removeCallbacks(flushCheck);
        handler.postDelayed(flushCheck, getFlushCheckDelay());
    }

    private final Runnable flushCheck = new Runnable() {
        @Override
        public void run() {
            // With no flush yet, the check flushes now. Example: interval 1,800,000, last flush at
            // 600,000 and now 1,500,000 give a wait of 900,000 ms.
            long wait = lastFlushTime < 0 ? 0 : lastFlushTime + getFlushInterval() - SystemClock.elapsedRealtime();
            if (wait > 0) {
                handler.postDelayed(this, wait);
                return;
            }
            SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        flush(repository);
                        // Set only when flush returns normally, which includes an empty
                        // repository.
                        lastFlushTime = SystemClock.elapsedRealtime();
                    } catch (Exception e) {
                        // The events stay stored for the next flush (unless the file was corrupt,
                        // which the repository deletes).
                        Log.w(TAG, "flush failed", e);
                    }
                }
            });
        }
    };
}
