package com.ralrero.filedownloader;
import android.content.Context; import androidx.work.Worker; import androidx.work.WorkerParameters;
public class DownloadWork extends Worker { public DownloadWork(Context c, WorkerParameters p) { super(c, p); } public Result doWork() { return Result.failure(); } }
