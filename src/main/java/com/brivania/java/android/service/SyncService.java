/*
 * Runs server sync requests in the background as an Android service and reports outcomes to
 * listeners. Static runSyncTask helpers build an intent whose action names the request and whose
 * extras carry its data, then start the service. onStartCommand checks connectivity and the
 * action, wraps the work in a Runnable and queues it on a single-thread executor created in
 * onCreate, so requests run one at a time in arrival order. Tasks show a foreground notification
 * and report back by calling registered SyncServiceListeners with a boolean result and, for some
 * actions, a payload. The listener list, the Connector and the executor are static and shared by
 * all callers.
 */
package com.brivania.java.android.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.core.AttachmentManager;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.CurrencyrateDb;
import com.brivania.java.android.provider.CustomerProjectSearchableProvider;
import com.brivania.java.android.ui.list.StringListRecord;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncService extends Service implements SyncServiceNotificationListener {

    /**
     * Set to the app context by runSyncTask; the private handleNotification shows nothing until
     * some runSyncTask call has set it.
     */
    private static Context _packageContext = null;
    /**
     * Guarded by synchronizing on the list itself; callbacks always iterate over a copy.
     */
    private static ArrayList<SyncServiceListener> _serviceListeners = new ArrayList<SyncServiceListener>();
    /**
     * Replaced with a new Connector on every start command; isServiceBlockingUI reads it.
     */
    private static Connector con = null;
    /**
     * Created in onCreate; while it is null, executeThreadPool refuses tasks.
     */
    private static ExecutorService executorService = null;

    /**
     * Class for clients to access. Because we know this service always runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class SyncBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    public static void addServiceListener(final SyncServiceListener listener) {
        synchronized (_serviceListeners) {
            // Null and already registered listeners are ignored, so each listener gets a given
            // callback once.
            if (listener != null && !_serviceListeners.contains(listener)) {
                _serviceListeners.add(listener);
            }
        }
    }

    public static void removeServiceListener(final SyncServiceListener listener) {
        synchronized (_serviceListeners) {
            _serviceListeners.remove(listener);
        }
    }

    public static void removeAllServiceListeners() {
        synchronized (_serviceListeners) {
            _serviceListeners.clear();
        }
    }

    /**
     * Broadcasts to every registered listener, not only the one that asked for this task.
     */
    private static void notifyListeners(final boolean resultOfOperation) {
        for (SyncServiceListener l : snapshotListeners()) {
            if (l != null) {
                l.syncTaskFinished(resultOfOperation);
            }
        }
    }

    /**
     * Copies under the lock so callbacks run without holding it and may remove themselves via
     * removeServiceListener without a ConcurrentModificationException.
     */
    private static ArrayList<SyncServiceListener> snapshotListeners() {
        synchronized (_serviceListeners) {
            return new ArrayList<SyncServiceListener>(_serviceListeners);
        }
    }

    private static void notifyListeners(final boolean resultOfOperation, final Serializable objectToTransfer) {
        for (SyncServiceListener l : snapshotListeners()) {
            if (l != null) {
                l.syncTaskFinished(resultOfOperation, objectToTransfer);
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d("SyncService", "onCreate invoked");
        super.onCreate();

        // Registers as the receiver of ServiceNotificationManager.handleNotification, which routes
        // those notifications into startForeground here.
        ServiceNotificationManager.addListener(this);

        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        Log.d("SyncService", "onDestroy invoked");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncBinder;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mSyncBinder = new SyncBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent action names the request. A null intent, which a sticky restart can deliver,
        // gives a null name, and isMethodSupported rejects it.
        final String methodName = (intent != null) ? intent.getAction() : null;
        // These masks are applied to the intent's own flags and only feed the log line below.
        final int redeliver = (intent != null ? intent.getFlags() : 0) & Service.START_FLAG_REDELIVERY;
        final int retry = (intent != null ? intent.getFlags() : 0) & Service.START_FLAG_RETRY;
        Bundle data = (intent != null) ? intent.getExtras() : null;

        Log.d("SyncService", "onStartCommand invoked with intent: " + ((intent != null) ? intent.toString() : "null") + " redeliver: " + redeliver
                + " retry: " + retry + " flags: " + flags + " startId: " + startId);
        super.onStartCommand(intent, flags, startId);

        // The queued Runnables read this static field when they run, so each uses the Connector
        // that is current at that moment.
        con = new Connector();

        // The connectivity check comes before the action check, so while offline even unsupported
        // or null requests notify listeners with false.
        if (Connector.isOnline() == false) {
            NotificationCenter.notifyNoInternet();
            notifyListeners(false);
            return Service.START_STICKY;
        }

        // Unsupported actions return without notifying any listener.
        if (isMethodSupported(methodName) == false) {
            return Service.START_STICKY;
        }

        Runnable runnable = null;

        if ("runUpdate".equals(methodName)) {
            // runSyncTask stores the enum as its ordinal; for example, ordinal 2 maps back to the
            // third UpdateType constant.
            final int updateTypeOrdinal = intent.getExtras().getInt("updateType");
            final Connector.UpdateType updateType = Connector.UpdateType.values()[updateTypeOrdinal];
            final Connector.UpdateRequestData updateData = (Connector.UpdateRequestData) intent.getExtras().getSerializable("updateData");

            // Unlike the other actions, this path calls no SyncServiceListener; a failure only
            // posts an error status.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        displayNotification(ServiceNotificationManager.SYNC_START, con);
                        con.runUpdate(updateType, false, updateData);
                    } catch (Exception e) {
                        NotificationCenter.notifyStatus("Synchronization error", Connector.oaError);
                    }
                }
            };
        } else {
            final String s = methodName;
            final Bundle bundle = data;
            runnable = new Runnable() {
                @Override
                public void run() {
                    displayNotification(ServiceNotificationManager.SYNC_START, con);
                    boolean result = false;
                    try {
                        if ("updateCurrencyRate".equals(s)) {
                            CurrencyrateDb crate = (CurrencyrateDb) bundle.getSerializable("object");
                            result = con.updateCurrencyRate(crate.getCname(), crate.getDate());
                            notifyListeners(result, crate);
                        } else if ("updateCurrencyRates".equals(s) || "updateUserCompany".equals(s) || "updateListData".equals(s)
                                || "updateCPT".equals(s) || "updateProjectTasks".equals(s)) {
                            // The action name doubles as the name of a public no-argument
                            // Connector method, so "updateCPT" invokes con.updateCPT().
                            result = runConnectorMethod(methodName, con);
                            notifyListeners(result);
                        } else if ("updateRegisterListRecords".equals(s)) {
                            // With no extras, nothing runs and no listener is called.
                            if (bundle != null) {
                                String str = (String) bundle.getSerializable("object");
                                result = updateRegisterListRecords(str, con);
                                notifyListeners(result);
                            }
                        } else if ("doSearch".equals(s)) {
                            if (bundle != null) {
                                String str = (String) bundle.getSerializable("object");
                                ArrayList<StringListRecord> st = CustomerProjectSearchableProvider.doSearch(str);

                                // True when the search found at least one record; the list itself
                                // is sent as the payload.
                                result = st.size() > 0;
                                notifyListeners(result, st);
                            }
                        } else if ("startDownload".equals(s)) {
                            // Only the first listener that is a DownloadAttachement does the
                            // download; result stays false if none is registered.
                            for (SyncServiceListener listener : snapshotListeners()) {
                                AttachmentManager.DownloadAttachement ds = listener instanceof AttachmentManager.DownloadAttachement ? (AttachmentManager.DownloadAttachement) listener : null;

                                if (ds != null) {
                                    result = ds.startDownload();
                                    break;
                                }
                            }

                            notifyListeners(result);
                        } else if ("updateHistoryNotes".equals(s)) {
                            Connector.UpdateRequestData requestData = (Connector.UpdateRequestData) bundle.getSerializable("object");
                            result = con.updateHistoryNotesForSingleEntitiy(requestData.getString(), con.getParser(), requestData.getNumber());

                            notifyListeners(result);
                        } else {
                            // unknown command
                            NotificationCenter.notifyStatus("Synchronization error: unknown command '" + s + "'", Connector.oaError);
                            notifyListeners(result);
                        }
                    } catch (Exception e) {
                        // Any failure here, including a failed cast or missing extras, reports
                        // false to the listeners.
                        NotificationCenter.notifyStatus("Synchronization error: exception", Connector.oaError);
                        notifyListeners(result);
                    }
                }
            };

            Log.d("SyncService", "onStartCommand finished");
        }

        if (runnable != null) {
            executeThreadPool(runnable);
        }

        return Service.START_STICKY;
    }

    /**
     * Checks for null first, because switching on a null String throws NullPointerException.
     */
    public static boolean isMethodSupported(final String methodName) {
        boolean supported = false;

        if (methodName != null) {
            switch (methodName) {
                case "runUpdate":
                case "startDownload":
                case "doSearch":
                case "updateCPT":
                case "updateListData":
                case "updateUserCompany":
                case "updateCurrencyRates":
                case "updateCurrencyRate":
                case "updateRegisterListRecords":
                case "updateProjectTasks":
                case "updateHistoryNotes":
                    supported = true;
                    break;
                default:
                    supported = false;
                    break;
            }
        }

        return supported;
    }

    public static void runSyncTask(final Connector.UpdateType updateType) {
        runSyncTask(updateType, null);
    }

    /**
     * updateType goes into the intent as its ordinal int, and updateData may be null. Nothing
     * happens if the app context is unavailable.
     */
    public static void runSyncTask(final Connector.UpdateType updateType, final Connector.UpdateRequestData updateData) {
        _packageContext = OpenAirApplication.getAppContext();

        if (_packageContext != null) {
            Intent intent = new Intent(_packageContext, SyncService.class);
            intent.setAction("runUpdate");
            intent.putExtra("updateType", updateType.ordinal());
            intent.putExtra("updateData", updateData);

            _packageContext.startService(intent);
        }
    }

    public static void runSyncTask(final SyncServiceListener listener, final String action, final Serializable objectToTransfer) {
        // Note: remember to remove the listener, when the required function call is finished!

        _packageContext = OpenAirApplication.getAppContext();

        if (_packageContext != null) {
            // The listener is added before the service starts and stays registered until it is
            // removed, so it also receives the results of later tasks.
            addServiceListener(listener);

            Intent intent = new Intent(_packageContext, SyncService.class);
            intent.setAction(action);
            intent.putExtra("object", objectToTransfer);

            _packageContext.startService(intent);
        }
    }

    protected boolean updateRegisterListRecords(String mName, Connector con) {
        boolean result;

        Log.d("SyncService", "updateRegisterListRecords started");
        result = con.updateRegister(mName);
        Log.d("SyncService", "updateRegisterListRecords finished");

        return result;
    }

    /**
     * Returns false when the method is missing, not public or throws; otherwise it returns the
     * method's result, which must be a Boolean.
     */
    private boolean runConnectorMethod(final String name, final Connector con) {
        boolean result = false;

        try {
            Log.d("SyncService", name + " started");

            Method method = con.getClass().getMethod(name);
            Object retVal = method.invoke(con);

            Log.d("SyncService", name + " finished");

            result = (Boolean) retVal;
        } catch (NoSuchMethodException e) {
            Log.d("SyncService", "Method either doesn't exist or is not public");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void displayNotification(final int syncState, final Connector con) {
        String message = "";

        if (NotificationCenter.getLastNotifiedStatusMessage() != null) {
            message = NotificationCenter.getLastNotifiedStatusMessage();
        }

        // Goes through the private overload, which needs _packageContext, rather than through
        // ServiceNotificationManager's listener fan-out.
        handleNotification(message, syncState);
    }

    private void handleNotification(final String message, final int syncState) {
        if (_packageContext != null) {
            Notification notification = ServiceNotificationManager.getNotification(_packageContext, message, syncState);
            displayNotification(notification, syncState);
        }
    }

    @Override
    public void handleSyncServiceNotification(final Notification notification, final int syncState) {
        displayNotification(notification, syncState);
    }

    private void displayNotification(final Notification notification, final int syncState) {
        try {
            // Each call uses the same id, so it replaces the shown notification. At SYNC_END,
            // stopForeground(false) takes the service out of the foreground but leaves the
            // notification visible.
            startForeground(ServiceNotificationManager.SYNC_SERVICE_NOTIFICATION_ID, notification);

            if (syncState == ServiceNotificationManager.SYNC_END) {
                stopForeground(false);
            }
        } catch (Exception e) {
            Log.d("SyncService", "Service failed to start/stop. " + e.getMessage());
        }
    }

    public static boolean isServiceBlockingUI() {
        boolean result = false;

        // Before the first start command there is no Connector, so this reports false.
        if (con != null) {
            result = con.is_isUIBlocking();
        }

        return result;
    }

    public static void executeThreadPool(final Runnable runnable) {
        if (executorService != null) {
            // On the single worker thread, each new task waits behind the one that is running.
            executorService.execute(runnable);

            NotificationCenter.sendMessage("New sync request has been added into queue", Connector.oaInfo, false);
        } else {
            Log.d("Sync service", "Can not add task into thread pool executor");
            NotificationCenter.notifyStatus("Synchronization error", Connector.oaError);
        }
    }
}
