package com.ralrero.filedownloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Downloads a statement into path/uniqueFileName + fileExtension and posts a notification that
 * opens it. A failure returns its reason as output "error".
 */
public class DownloadWork extends Worker {

    private static final String CHANNEL_ID = "FileDownloaderPluginStatementsDownloadedChannel";

    public DownloadWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private int notificationId() {
        return getInputData().getString("uniqueFileName").hashCode();
    }

    private NotificationCompat.Builder notification() {
        Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Statements", NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        int icon = context.getResources().getIdentifier(getInputData().getString("icon"), "drawable", context.getPackageName());
        if (icon == 0) {
            icon = android.R.drawable.stat_sys_download_done;
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(getInputData().getString("displayFileName"))
                .setOnlyAlertOnce(true);
    }

    /**
     * WorkManager asks for this before running expedited work as a foreground service (below API 31).
     */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        return new ForegroundInfo(notificationId(), notification().setProgress(0, 0, true).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        Context context = getApplicationContext();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        File dir = new File(input.getString("path"));
        File file = new File(dir, input.getString("uniqueFileName") + input.getString("fileExtension"));
        // Each work writes its own part file, so a stopped work that a newer one replaced leaves
        // the newer one's file alone.
        File partFile = new File(dir, getId() + ".part");
        try {
            HttpURLConnection connection = FileDownloaderHelper.openConnection(input.getString("url"), new JSONObject(input.getString("headers")));
            long length = -1;
            try {
                length = Long.parseLong(connection.getHeaderField(input.getString("headerContentLength")).trim());
            } catch (RuntimeException e) {
                // Absent or not a number: the progress stays indeterminate.
            }
            NotificationCompat.Builder progress = notification().setOngoing(true);
            dir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                int shownPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isStopped()) {
                        throw new IOException("stopped");
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    int percent = length > 0 ? (int) Math.min(100, written * 100 / length) : -1;
                    if (percent != shownPercent || written == read) {
                        shownPercent = percent;
                        notificationManager.notify(notificationId(), progress.setProgress(100, Math.max(percent, 0), percent < 0).build());
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (isStopped() || !partFile.renameTo(file)) {
                throw new IOException("Could not save " + file.getName());
            }

            Uri uri = FileProvider.getUriForFile(context, input.getString("authorityProviderName"), file);
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setDataAndType(uri, input.getString("fileType"));
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId(), open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationManager.notify(notificationId(), notification()
                    .setContentText(file.getName())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build());
            return Result.success();
        } catch (Exception e) {
            partFile.delete();
            if (!isStopped()) {
                notificationManager.cancel(notificationId());
            }
            return Result.failure(new Data.Builder().putString("error", e.toString()).build());
        }
    }
}
