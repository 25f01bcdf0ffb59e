/*
 * Downloads and shares files for a Cordova webview, reporting each outcome to JavaScript as an
 * object holding the request id and a state. execute routes five actions. Statement downloads go
 * to WorkManager as unique work keyed by the request id and are answered when a LiveData observer
 * sees that work finish. General file downloads run on a four-thread pool and call
 * FileDownloaderHelper to save and then process the file. Two static maps hold the pending
 * FileRequestContext per id for each kind, so a newer request with the same id answers the older
 * one as cancelled, and lifecycle callbacks and cancelStatements empty them. Most exceptions are
 * sent to the callback where one exists, logged, and while the plugin is active echoed to the
 * webview console.
 */
package com.ralrero.filedownloader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pending requests live in static maps, so they are shared by every instance of this plugin in the
 * same process; only pluginActive belongs to one instance.
 */
public class FileDownloaderPlugin extends CordovaPlugin {

    /**
     * The three outcomes reported to JavaScript; getValue gives the string placed under "state" in
     * each response object.
     */
    private enum StatementResultStateEnum {
        SUCCEED ("success"),
        FAILED("failed"),
        CANCELLED("cancelled");

        private final String value;

        StatementResultStateEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Ties one pending request id to its JavaScript callback and an active flag; it is what the
     * maps store and what sends the request's answer.
     */
    private static final class FileRequestContext {
        final String id;
        final CallbackContext callbackContext;
        /**
         * Cleared when the request is cancelled or replaced; downloadFile passes this same
         * AtomicBoolean into the save helpers, which is how they can see a cancellation while they
         * run.
         */
        final AtomicBoolean active = new AtomicBoolean(true);

        FileRequestContext(String id, CallbackContext callbackContext) {
            this.id = id;
            this.callbackContext = callbackContext;
        }

        void sendResult(StatementResultStateEnum result) {
            sendResult(result, "");
        }

        /**
         * Success uses the success callback while FAILED and CANCELLED both use the error
         * callback, so JavaScript tells them apart by "state"; only FAILED carries "error", and
         * any message passed with CANCELLED is dropped.
         */
        void sendResult(StatementResultStateEnum result, String error) {
            try {
                switch (result) {
                    case SUCCEED:
                        callbackContext.success(getStatementResponse(id, result));
                        break;
                    case FAILED:
                        callbackContext.error(getStatementResponse(id, error, result));
                        break;
                    case CANCELLED:
                        callbackContext.error(getStatementResponse(id, result));
                        break;
                }
            } catch (Exception e) {
                // A JSONException from building the response is rethrown unchecked, so it surfaces
                // on whichever thread called sendResult.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs file downloads, up to four at a time.
     */
    private static final ThreadPoolExecutor DOWNLOAD_THREAD_POOL;

    static {
        // No core threads and a SynchronousQueue mean nothing waits in a queue: each task goes to
        // an idle thread or a new one up to four, a fifth concurrent task is rejected by the
        // default abort policy, and idle threads end after 30 seconds.
        DOWNLOAD_THREAD_POOL = new ThreadPoolExecutor(0, 4, 30, TimeUnit.SECONDS, new SynchronousQueue<>());
        DOWNLOAD_THREAD_POOL.allowCoreThreadTimeOut(true);
    }

    protected static final String TAG = "FileDownloaderPlugin";
    /**
     * Resource name handed to the worker for its notification icon; here it is only passed along
     * as a string.
     */
    private static final String NOTIFICATION_ICON_NAME = "ic_stat_cap";
    /**
     * Statements are stored as <uniqueFileName>.pdf in the child folder below under the external
     * cache directory; downloadStatement, shareStatementFile and removeStatementsFiles all build
     * that same path, so they must stay in step.
     */
    private static final String STATEMENTS_FILE_EXTENSION = ".pdf";
    private static final String STATEMENTS_CHILD_DIR = "statements-downloads";
    private static final String ACTION_SHARE_STATEMENT_FILE = "shareStatementFile";
    private static final String ACTION_DOWNLOAD_STATEMENT = "downloadStatement";
    private static final String ACTION_DOWNLOAD_STATEMENT_CANCEL = "cancelStatements";
    private static final String ACTION_BASE64_SHARE_DATA = "shareBase64Data";
    /**
     * Default response header the worker is told to read the size from, unless the caller supplies
     * contentLengthHeaderName.
     */
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String ACTION_DOWNLOAD_SHARE_FILE = "downloadAndShareFile";
    /**
     * An entry leaves this map when its own observer sees the work finish, when a newer request
     * with the same id replaces it, or when cancelStatements empties the map, after which that
     * observer sends nothing.
     */
    private static final Map<String, FileRequestContext> activeStatementsDownloadRequests = new ConcurrentHashMap<>();
    /**
     * downloadFile removes only its own entry on success; cancelDownloads empties the map on stop
     * or reset.
     */
    private static final Map<String, FileRequestContext> activeFilesDownloadRequests = new ConcurrentHashMap<>();
    /**
     * False until pluginInitialize and again after onDestroy; while false, nothing is written to
     * the webview console.
     */
    private final AtomicBoolean pluginActive = new AtomicBoolean();

    /**
     * Passing "" as the error means a FAILED state built through this overload reports "unknown
     * reason".
     */
    private static JSONObject getStatementResponse(String id, StatementResultStateEnum state) throws JSONException {
        return getStatementResponse(id, "", state);
    }

    /**
     * Example: state FAILED with a null or empty error gives {"id": "...", "state": "failed",
     * "error": "unknown reason"}. SUCCEED and CANCELLED give only "id" and "state".
     */
    private static JSONObject getStatementResponse(String id, String error, StatementResultStateEnum state) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", id);
        result.put("state", state.getValue());
        if (state == StatementResultStateEnum.FAILED){
            if (error != null && !error.isEmpty()){
                result.put("error", error);
            } else {
                result.put("error", "unknown reason");
            }
        }
        return result;
    }
    /**
     * Marks the plugin as active so that errors can be forwarded to the webview console.
     */
    @Override
    public void pluginInitialize() {
        Log.d(TAG, "==> initialize");
        pluginActive.set(true);
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy, so any later error path stops writing to the webview.
        pluginActive.set(false);
        super.onDestroy();
    }

    /**
     * Called when the app is not visible anymore.
     */
    @Override
    public void onStop() {
        // Going to the background stops every file download and answers each as cancelled;
        // statement downloads are WorkManager work and are left running.
        cancelDownloads(true);
    }


    /**
     * Called when the webview navigates or reloads.
     */
    @Override
    public void onReset() {
        // On reload the file downloads are stopped without answering their callbacks, and all
        // statement work, its notifications and stored statement files are removed;
        // cancelStatements gets null, so its own outcome is only logged.
        cancelDownloads(false);
        cancelStatements(null);
    }

    /**
     * Aborts all pending download requests.
     * This method is called when the app is put into background or is reset.
     * @param canceled if download must be indicated as cancelled to the caller
     */
    private void cancelDownloads(boolean canceled) {
        for (Map.Entry<String, FileRequestContext> entry : activeFilesDownloadRequests.entrySet()) {
            FileRequestContext requestContext = entry.getValue();
            // The cleared flag is what the running save helper can observe; removing the map entry
            // alone would not reach it.
            requestContext.active.set(false);
            if (canceled) {
                requestContext.sendResult(StatementResultStateEnum.CANCELLED, "Canceled by app lifecycle");
            }
        }
        // With the map empty, a download that still completes afterwards finds nothing to remove,
        // and its two-argument remove just returns false.
        activeFilesDownloadRequests.clear();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Each branch returns true once work is dispatched; the real answer arrives later through
        // callbackContext, often from another thread.
        switch (action) {
            case ACTION_SHARE_STATEMENT_FILE:
                shareStatementFile(args, callbackContext);
                return true;
            case ACTION_DOWNLOAD_STATEMENT:
                downloadStatement(args, callbackContext);
                return true;
            case ACTION_DOWNLOAD_STATEMENT_CANCEL:
                cancelStatements(callbackContext);
                return true;
            case ACTION_BASE64_SHARE_DATA:
                base64ShareData(args, callbackContext);
                return true;
            case ACTION_DOWNLOAD_SHARE_FILE:
                downloadFile(args, callbackContext);
                return true;
            default:
                // Returning false tells Cordova the action is unknown, after the error has already
                // been sent.
                callbackContext.error("Invalid action: " + action);
                return false;
        }
    }

    /**
     * Deletes each file directly inside the statements folder on Cordova's thread pool; the folder
     * itself stays.
     */
    private void removeStatementsFiles(){
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                try {

                    Context context = cordova.getContext();
                    File external = context.getExternalCacheDir();
                    File dirPath = new File(external, STATEMENTS_CHILD_DIR);

                    // listFiles returns null when the folder does not exist or cannot be read,
                    // which the null check turns into a no-op.
                    File[] files = dirPath.listFiles();

                    if(files != null) {
                        for (File file : files){
                            file.delete();
                        }
                    }

                } catch(Exception e) {
                    // No callback exists here, so failures reach only the log and, while active,
                    // the webview console.
                    handleExceptionWithoutContext(e);
                }
            }
        });
    }

    /**
     * Posted to the UI thread; callbackContext is null when reached from onReset, and then errors
     * are logged instead of answered.
     */
    private void cancelStatements(CallbackContext callbackContext){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = cordova.getContext();
                    if (context == null){
                        handleException(callbackContext, "context is null");
                        return;
                    }
                    WorkManager workManager = WorkManager.getInstance(context);
                    // Every statement request gets this tag in downloadStatement, so this one call
                    // cancels all of them.
                    workManager.cancelAllWorkByTag("FileDownloaderPluginStatementTag");

                    // Emptying the map here means the observers of the cancelled work find no
                    // entry of their own and send no CANCELLED answers; only this call's callback
                    // gets a result.
                    activeStatementsDownloadRequests.clear();
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    // Channels exist from API 26, so there the statements channel is deleted; on
                    // older versions all of the app's notifications are cancelled instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationManager.deleteNotificationChannel("FileDownloaderPluginStatementsDownloadedChannel");
                    }else{
                        notificationManager.cancelAll();
                    }

                    // Deletion runs on a background thread, so the success below can be sent
                    // before the files are gone.
                    removeStatementsFiles();

                    if (callbackContext != null){
                        callbackContext.success();
                    }
                } catch(Exception e) {
                    handleException(callbackContext, e);
                }
            }
        });
    }

    /**
     * Opens a stored statement PDF in another app through a chooser; uniqueFileName must name a
     * file the worker already wrote.
     */
    private void shareStatementFile(CordovaArgs args, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonInfo = args.getJSONObject(0);
                    String displayFileName = jsonInfo.getString("displayFileName");
                    String uniqueFileName = jsonInfo.getString("uniqueFileName");

                    Context context = cordova.getContext();
                    File external = cordova.getActivity().getExternalCacheDir();
                    File parent = new File(external , STATEMENTS_CHILD_DIR);
                    // Example: uniqueFileName "abc" resolves to <external
                    // cache>/statements-downloads/abc.pdf.
                    File file = new File(parent, uniqueFileName + STATEMENTS_FILE_EXTENSION);
                    if (!file.exists()){
                        callbackContext.error("file not found");
                        return;
                    }

                    // The authority is built the same way as authorityProviderName in
                    // downloadStatement, so both refer to one provider.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".cordova.plugin.filedownloader.provider", file);

                    Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                    shareIntent.setDataAndType(uri, "application/pdf");
                    // The read grant lets the chosen app open the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The chooser is titled with displayFileName; success is sent as soon as it
                    // starts, not after the user picks an app.
                    Intent finalIntent = Intent.createChooser(shareIntent, displayFileName);
                    cordova.getActivity().startActivity(finalIntent);
                    callbackContext.success();
                } catch (Exception e) {
                    handleExceptionWithContext(e, callbackContext);
                }
            }
        });
    }

    /**
     * Stores the given base64 content as a file and shares it
     *
     */
    private void base64ShareData(CordovaArgs args, CallbackContext callbackContext) {
        // Runs on Cordova's shared thread pool rather than DOWNLOAD_THREAD_POOL and is not kept in
        // any map, so nothing here can cancel or replace it.
        cordova.getThreadPool().execute(() -> {
            try {
                final Context context = cordova.getContext();
                final JSONObject params = args.getJSONObject(0);

                String filename = params.getString("uniqueFileName");
                // uniqueFileName is read first, so a missing name fails with a JSONException
                // before this check on "content".
                if (!params.has("content")){
                    throw new InvalidParameterException("Base64 content was null");
                }
                // The helper turns the params into a stored file's Uri; processFileUri then gets
                // true here, whereas downloadFile passes false.
                Uri uri = FileDownloaderHelper.base64ShareData(context, params);
                FileDownloaderHelper.processFileUri(context, uri, filename, true);
                callbackContext.success();
            } catch (Exception e) {
                handleExceptionWithContext(e, callbackContext);
            }
        });
    }

    /**
     * Downloads the file and shares
     *
     */
    private void downloadFile(CordovaArgs args, CallbackContext callbackContext) {
        // Arguments are parsed on the calling thread so bad input is answered at once; the final
        // copies below exist because the lambda can only capture effectively final locals.
        String fileUrl = null;
        String fileId = null;
        String fileName = null;
        JSONObject headers = null;
        try {
            final JSONObject params = args.getJSONObject(0);

            fileUrl = params.getString("url");
            fileId = params.getString("id");
            fileName = params.getString("uniqueFileName");
            if (params.has("headers")){
                headers = params.getJSONObject("headers");
            }
        } catch (Exception e) {
            handleExceptionWithContext(e, callbackContext);
            return;
        }

        final String finalFileId = fileId;
        final String finalFileName = fileName;
        final String finalFileUrl = fileUrl;
        final JSONObject finalHeaders = headers;
        // A CancellationException ends the task with no answer from here; whoever cleared the flag
        // answers, namely a replacing request, or cancelDownloads when its flag is true.
        DOWNLOAD_THREAD_POOL.execute(() -> {
            try {
                // An earlier request with the same id is stopped through its flag and answered as
                // cancelled before the new one takes its slot; the "Replaced" text is dropped
                // because CANCELLED carries only id and state.
                FileRequestContext existingRequest = activeFilesDownloadRequests.get(finalFileId);
                if (existingRequest != null) {
                    existingRequest.active.set(false);
                    existingRequest.sendResult(StatementResultStateEnum.CANCELLED, "Replaced with new request");
                }
                FileRequestContext requestContext = new FileRequestContext(finalFileId, callbackContext);
                activeFilesDownloadRequests.put(finalFileId, requestContext);

                Context context = cordova.getContext();

                Uri uri = saveFile(context, finalFileName, finalFileUrl, finalHeaders, requestContext);
                FileDownloaderHelper.processFileUri(context, uri, finalFileName, false);
                // The two-argument remove drops the entry only if it still holds this request's
                // context, so a newer request with the same id is left alone.
                activeFilesDownloadRequests.remove(finalFileId, requestContext);
                callbackContext.success();

            } catch (CancellationException e){

            } catch (Exception e) {
                handleExceptionWithContext(e, callbackContext);
            }
        });
    }

    /**
     * Chooses the save path by API level (Q is API 29); both helpers get the request's active
     * flag, and whatever they throw reaches downloadFile's catch blocks.
     */
    private Uri saveFile(Context context, String filename, String urlStr, JSONObject headers, FileRequestContext requestContext) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // do saving differently on android 10 or newer
            return FileDownloaderHelper.saveToDownloadsAndroid10(context, filename, urlStr, headers, requestContext.active);
        } else {
            return FileDownloaderHelper.saveFilePriorAndroid10(context, filename, urlStr, headers, requestContext.active);
        }
    }

    /**
     * Validates input on the calling thread, then on the UI thread enqueues a WorkManager job and
     * watches it; the callback is answered when the work finishes, is replaced, or setup fails.
     */
    private void downloadStatement(CordovaArgs args, CallbackContext callbackContext) {
        try {
            JSONObject jsonInfo = args.getJSONObject(0);
            String url = jsonInfo.getString("url");
            String id = jsonInfo.getString("id");
            String displayFileName = jsonInfo.getString("displayFileName");
            String uniqueFileName = jsonInfo.getString("uniqueFileName");
            // Unlike downloadFile, headers are required here; a missing key makes getJSONObject
            // throw, and the outer catch answers the error.
            JSONObject headers = jsonInfo.getJSONObject("headers");
            // Example: without contentLengthHeaderName the worker is told to read
            // "Content-Length".
            String headerResponseContentLength = jsonInfo.optString("contentLengthHeaderName", CONTENT_LENGTH);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created before the try so the catch below can answer through it.
                    FileRequestContext requestContext = new FileRequestContext(id, callbackContext);
                    try {
                        AppCompatActivity activity = cordova.getActivity();
                        if (activity == null){
                            callbackContext.error("activity is null");
                            return;
                        }

                        // WorkManager input Data holds only simple values, so everything is passed
                        // as strings and the headers travel as their JSON text.
                        Data.Builder builder = new Data.Builder();
                        builder.putString("url", url);
                        builder.putString("displayFileName", displayFileName);
                        builder.putString("uniqueFileName", uniqueFileName);
                        builder.putString("headers", headers.toString());

                        File external = activity.getExternalCacheDir();
                        File dirPath = new File(external, STATEMENTS_CHILD_DIR);
                        // The same statements-downloads folder that shareStatementFile and
                        // removeStatementsFiles read.
                        builder.putString("path", dirPath.getAbsolutePath());
                        builder.putString("fileExtension", STATEMENTS_FILE_EXTENSION);
                        builder.putString("fileType", "application/pdf");
                        builder.putString("authorityProviderName", activity.getPackageName() + ".cordova.plugin.filedownloader.provider");
                        builder.putString("icon", NOTIFICATION_ICON_NAME);
                        builder.putString("headerContentLength", headerResponseContentLength);

                        WorkManager workManager = WorkManager.getInstance(activity);

                        // Expedited where quota allows, otherwise run as ordinary work; the tag is
                        // what cancelStatements cancels by.
                        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWork.class)
                                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                .addTag("FileDownloaderPluginStatementTag")
                                .setInputData(builder.build())
                                .build();
                        // REPLACE cancels any unfinished work already enqueued under the same id,
                        // so a request still registered under it is answered as cancelled.
                        workManager.enqueueUniqueWork(id, ExistingWorkPolicy.REPLACE, request);
                        // put returns any request still registered under this id, which is
                        // answered as cancelled at once; its observer later finds its entry gone
                        // and stays silent.
                        FileRequestContext replacedRequest = activeStatementsDownloadRequests.put(id, requestContext);
                        if (replacedRequest != null) {
                            replacedRequest.sendResult(StatementResultStateEnum.CANCELLED);
                        }
                        // With the activity as lifecycle owner, updates arrive on the main thread
                        // only while it is started, and the observer is dropped if the activity is
                        // destroyed, so no answer then comes from it.
                        LiveData<WorkInfo> liveData =  workManager.getWorkInfoByIdLiveData(request.getId());
                        liveData.observe(activity, new Observer<WorkInfo>(){
                            @Override
                            public void onChanged(WorkInfo workInfo) {
                                // A null WorkInfo is skipped and the observer stays attached.
                                if (workInfo == null){
                                    return;
                                }
                                WorkInfo.State state = workInfo.getState();
                                // ENQUEUED, RUNNING and BLOCKED updates are ignored; only
                                // SUCCEEDED, FAILED or CANCELLED lead on.
                                if (!state.isFinished()){
                                    return;
                                }
                                // Only this request's own entry is taken, so a newer request under
                                // the same id is left alone, and one that cancelStatements cleared
                                // gets no answer here.
                                if (activeStatementsDownloadRequests.remove(id, requestContext)) {
                                    switch (state) {
                                        case SUCCEEDED:
                                            requestContext.sendResult(StatementResultStateEnum.SUCCEED);
                                            break;
                                        case FAILED:
                                            // If the worker set no "error" output this is null,
                                            // and the response reports "unknown reason".
                                            String responseError = workInfo.getOutputData().getString("error");
                                            requestContext.sendResult(StatementResultStateEnum.FAILED, responseError);
                                            break;
                                        case CANCELLED:
                                            requestContext.sendResult(StatementResultStateEnum.CANCELLED);
                                            break;
                                    }
                                }
                                // Detached after any finished state, whether or not an answer was
                                // sent, so later emissions are not handled again.
                                liveData.removeObserver(this);
                            }
                        });
                    } catch (Exception e) {
                        // Answered whether or not the request was registered yet; only this
                        // request's own entry is dropped.
                        activeStatementsDownloadRequests.remove(id, requestContext);
                        requestContext.sendResult(StatementResultStateEnum.FAILED, e.toString());
                    }
                }
            });

        } catch (Exception e) {
            handleExceptionWithContext(e, callbackContext);
        }
    }

    /**
     * Constructs an error message for the given exception and sends it to the
     * JavaScript callback as an error. The error message is also logged to the
     * Android log and to the webview console.
     *
     * @param e               the exception that the error relates to
     * @param callbackContext the JS callback context
     */
    private void handleExceptionWithContext(Exception e, CallbackContext callbackContext) {
        // toString gives the exception's class name followed by its message.
        String errMsg = e.toString();
        Log.e(TAG, errMsg);
        callbackContext.error(errMsg);
        logErrorToWebview(errMsg);
    }

    private void handleExceptionWithoutContext(Exception e) {
        handleExceptionWithoutContext(e.toString());
    }

    private void handleExceptionWithoutContext(String errMsg) {
        Log.e(TAG, errMsg);
        // The log always gets the message; the webview only while the plugin is active.
        if (pluginActive.get()) {
            logErrorToWebview(errMsg);
        }
    }

    private void handleException(CallbackContext callbackContext, Exception e) {
        handleException(callbackContext, null, e);
    }

    private void handleException(CallbackContext callbackContext, String errMsg) {
        handleException(callbackContext, errMsg, null);
    }

    /**
     * An exception wins over a message; with a callback a bare message is sent as an error without
     * being logged, and with neither value nothing happens.
     */
    private void handleException(CallbackContext callbackContext, String errMsg, Exception e) {
        if (callbackContext != null) {
            if (e != null) {
                handleExceptionWithContext(e, callbackContext);
            } else if (errMsg != null) {
                callbackContext.error(errMsg);
            }
        } else {
            if (e != null) {
                handleExceptionWithoutContext(e);
            } else if (errMsg != null) {
                handleExceptionWithoutContext(errMsg);
            }
        }
    }

    /**
     * Example: errMsg a"b becomes console.error("FileDownloaderPlugin[native]: a\"b") in the page.
     */
    private void logErrorToWebview(String errMsg) {
        Log.e(TAG, errMsg);
        executeGlobalJavascript("console.error(\"" + TAG + "[native]: " + escapeDoubleQuotes(errMsg) + "\")");
    }


    /**
     * Escapes backslashes and double quotes in the given string
     * @param text string to escape
     * @return the escaped string
     */
    private String escapeDoubleQuotes(String text) {
        // Backslashes are escaped first, so the backslashes added before quotes are not doubled
        // again.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("%22", "\\%22");
    }

    /**
     * Executes a global JavaScript statement
     *
     * @param statement the JavaScript code to run in the webview
     */
    private void executeGlobalJavascript(final String statement) {
        // Nothing runs before pluginInitialize or after onDestroy has cleared pluginActive.
        if (!pluginActive.get()) {
            return ;
        }
        // The script is posted to the UI thread and run in the current page as a javascript: URL.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + statement);
            }
        });
    }
}
