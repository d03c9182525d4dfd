/*
 * Runs a bound service that exposes an IFingerprintService binder, which forwards enrollment,
 * verification, query, delete and sensor-mode calls to SensorNative. Each start call first cancels
 * running work through stopPendingOperations. It then records the caller in a ClientMonitor held
 * in mEnrollClient or mAuthClient and hands mHandler to the native layer. Results come back as
 * Messages on mHandler, which routes them to the current client and removes it when an enrollment
 * finishes. mBeCanceled, mFingerId and the counts are static state shared by the binder methods
 * and the handler, and init must run first so that the counts and native parameters are set.
 */
package com.ralvatra.fps;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.ralvatra.fps.activity.SensorNative;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

@SuppressLint("HandlerLeak")
public class FingerprintService extends Service {
    private static final String TAG = "FingerprintService";
    private static final boolean DEBUG = true;

    /**
     * Both are set only by init. mFingerCount bounds the slot range in startEnroll and the
     * query-all loop, and mTemplatesCount is reported as remaining when an enrollment fails.
     */
    private static int mTemplatesCount;
    private static int mFingerCount;
    
    /**
     * Base directory; init and the enrollment handler append files/template/ to it, so the string
     * must keep its trailing slash.
     */
    private static String templateString = "/data/data/com.ralvatra.fps/";
    /**
     * FINGER_NEED_FINGER_DETECTED and FINGER_ENROLLED share bit 1 and FINGER_VERIFIED is bit 2.
     * stopPendingOperations tests these bits, so passing 3 stops both kinds of operation.
     */
    private static final int FINGER_NEED_FINGER_DETECTED = 1;
    private static final int FINGER_ENROLLED = 1;
    private static final int FINGER_VERIFIED = 2;
    /**
     * Appears only in a log line.
     */
    private static final int FINGER_NEED_UP_FIRST = 2+1;
    /**
     * Delay after which mLockoutReset clears the failure count; 7 is the error sent when a verify
     * starts while locked out.
     */
    private static final long FAIL_LOCKOUT_TIMEOUT_MS = 30*1000;
    private static final int FINGERPRINT_ERROR_LOCKOUT = 7;
    /**
     * mNeedFDetect mirrors bit 1 of the last verify op_flag. mBeCanceled makes mHandler drop every
     * message except verify results. mFingerId holds the slot id of the current enrollment in the
     * form 100 * slot + 1.
     */
    private static boolean mNeedFDetect = false;
    private static boolean mBeCanceled = false;
    private static int mFingerId = 0;    

    // Message Id
    private static final int MSG_CAPTURE_SUCCESSFUL = 0;
    private static final int MSG_ENROL_OP_SUCCESSFUL = 3; 
    private static final int MSG_VERIFY_OP_SUCCESSFUL = 4;
    private static final int MSG_ENROL_OP_FAIL = 6; 
    
    private SensorNative sensornative;    
    private static ClientMonitor mAuthClient = null;
    private static ClientMonitor mEnrollClient = null;

    /**
     * Count of consecutive failed verifies; it is reset on a match or by mLockoutReset, and a
     * value above five blocks new verifies.
     */
    private int mFailedAttempts;
     
    /**
     * Binder stub returned by onBind and registered with ServiceManager in onCreate; its
     * synchronized methods lock the stub object, not the service.
     */
    private IFingerprintService.Stub mService = new IFingerprintService.Stub() {

        @Override
        public synchronized void startVerify(IBinder token, int op_flag,
                IFingerprintServiceReceiver receiver) throws RemoteException {
            if (DEBUG)
                Log.d(TAG, "startVerify op_flag = " + op_flag);
            startAuthentication(token, op_flag, receiver);
        }

        @Override
        public void stopVerify(IBinder token) throws RemoteException {
            if (DEBUG)
                Log.d(TAG, "stopVerify");
            // Mask 2 stops only a running authentication; mBeCanceled is set afterwards so that
            // late sensor messages other than verify results are ignored.
            stopPendingOperations(true, FINGER_VERIFIED);
            mBeCanceled = true;
            if (DEBUG)
                Log.d(TAG, "stopVerify, mBeCanceled = " + mBeCanceled);
        }

        @Override
        public void init(char[] device_path, int path_length, int width,
                int height, int finger_num, int enroll_count, int max_retry)
                throws RemoteException {
            if (DEBUG)
                Log.d(TAG, "init");
            // Permissions are restricted only when a directory is created here, so an existing
            // directory keeps its current modes.
            String templateDir = new String(templateString + "files/");
            File destDir = new File(templateDir);
            if (!destDir.exists()) {
                destDir.mkdirs();
                restrictToOwner(destDir);
            }
            templateDir += "template/";
            File template = new File(templateDir);
            if (!template.exists()) {
                template.mkdirs();
                restrictToOwner(template);
            }

            // Until init runs both stay 0. That leaves startEnroll with only its auto-select path
            // and limits the query-all loop to slot 1.
            mTemplatesCount = enroll_count;
            mFingerCount = finger_num;
            
            sensornative.InitPara(device_path, path_length, true, width, height,
                    finger_num, enroll_count, max_retry);
        }

        @Override
        public synchronized void startEnroll(IBinder token, int userid,
                IFingerprintServiceReceiver receiver) throws RemoteException {
            if (DEBUG)
                Log.d(TAG, "startEnroll userid = " + userid + ", mBeCanceled = "
                        + mBeCanceled);

            // Only the low four bits select the slot. For example, userid 0x23 gives i = 3, which
            // with mFingerCount >= 3 yields mFingerId 301; values above mFingerCount are rejected.
            int i = (userid & 0x0f);

            if (i > 0 && i <= mFingerCount) {
                mFingerId = 100 * i + 1;
            } else if (i == 0) {
                // Slot 0 picks the first slot from 1 to 5 for which query returns 0, and each
                // query also stops pending operations. If all five are non-zero, nothing starts
                // and the receiver gets no callback.
                if (query(token, 1) == 0) {
                    mFingerId = 101; // id1
                } else if (query(token, 2) == 0) {
                    mFingerId = 201; // id2
                } else if (query(token, 3) == 0) {
                    mFingerId = 301; // id3
                } else if (query(token, 4) == 0) {
                    mFingerId = 401; // id4
                } else if (query(token, 5) == 0) {
                    mFingerId = 501; // id5
                } else {
                    if (DEBUG)
                        Log.d(TAG, "startEnroll userid error, returned !");
                    return;
                }
            } else {
                if (DEBUG)
                    Log.d(TAG, "startEnroll userid error, returned !");
                return;
            }
            
            startEnrollment(token, mFingerId, receiver);
        }

        @Override
        public void stopEnroll(IBinder token) throws RemoteException {
            if (DEBUG)
                Log.d(TAG, "stopEnroll mFingerId = " + mFingerId);
            // Mask 1 stops only a running enrollment.
            stopPendingOperations(true, FINGER_ENROLLED);
            mBeCanceled = true;
            if (DEBUG)
                Log.d(TAG, "stopEnroll, mBeCanceled = " + mBeCanceled);
        }

        @Override
        public void delete(IBinder token, int fingerId,
                IFingerprintServiceReceiver receiver) throws RemoteException {
            if (DEBUG)
                Log.d(TAG, "delete fingerId = " + fingerId);
            // The id is passed straight to the native layer; the receiver is never called.
            sensornative.FpsDelTemplate(fingerId);
        }

        @Override
        public int query(IBinder token, int fingerid) throws RemoteException {
            if (DEBUG) 
                Log.d(TAG, "query fingerid = " + fingerid);
            // Mask 3 sets both bits, so a query cancels any enrollment or verification first.
            stopPendingOperations(true, 3);
            int status;
            int queryall = 0;
            
            // Id 0 means query all slots, starting with slot 1.
            if (fingerid == 0) {
                queryall = 1;
                fingerid = 1;
            }           
            status = sensornative.IsFingerExist(fingerid);
            
            // A status of 3 is returned as 0. For a query-all, a non-zero status from slot 1 is
            // returned at once. Otherwise slots 2..mFingerCount are checked and the first that
            // reports 1 is returned, else the last slot's status. Example: with mFingerCount 3,
            // slot 1 gives 0 and slot 2 gives 1, so the result is 1.
            if (status != 3) {
                if (queryall == 1) {
                    if (status != 0) {
                        return status;
                    } else {
                        for (int i = 2; i<= mFingerCount; i++) {
                            status = sensornative.IsFingerExist(i);
                            if (DEBUG)
                                Log.d(TAG, "query fingerid = " + i + ", status = " + status);
                            if (status == 1) {
                                return status;
                            } 
                        }
                        return status;
                    }         
                } else {
                    return status; 
                }
            } else {
                return 0;
            }
        }
        
        @Override
        public void setSensorMode(IBinder token, int mode, int status) throws RemoteException {
            if (DEBUG)
                Log.d(TAG, "sendCmd cmd = " + mode + ", data = " + status);
            // The log labels differ from the parameter names; mode and status are passed
            // unchanged.
            sensornative.StartSendCmd(mode, status);           
        }       
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before registration so binder calls arriving through ServiceManager find it set.
        sensornative = new SensorNative();
        Log.v(TAG, "application start");
        try {
            // ServiceManager is reached by reflection. addService is static, so the Object passed
            // to invoke is ignored. Any failure is only logged, which leaves the service reachable
            // through onBind alone.
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Object object = new Object();
            Method method = serviceManager.getMethod("addService", String.class,
                    IBinder.class);
            Log.v(TAG, "start fpservice");
            method.invoke(object, "FingerprintService", mService);
            Log.v(TAG, "add service");
        }

        catch (ClassNotFoundException e) {
            Log.v(TAG, "ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.v(TAG, "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.v(TAG, "IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.v(TAG, "InvocationTargetException");
        }
        Log.v("fpservice", "application finish");
    }

    /**
     * Ties one caller's token and receiver to a death notification so the client is dropped if the
     * calling process dies.
     */
    private class ClientMonitor implements IBinder.DeathRecipient {

        IBinder token;
        IFingerprintServiceReceiver receiver;

        public ClientMonitor(IBinder token,
                IFingerprintServiceReceiver receiver) {
            this.token = token;
            this.receiver = receiver;

            try {
                // If linking fails, the monitor is still used but is not removed when the caller
                // dies.
                token.linkToDeath(this, 0);
            } catch (RemoteException e) {
                Log.w(TAG, "caught remote exception in linkToDeath: ", e);
            }
        }

        public void destroy() {
            if (token != null) {
                try {
                    // unlinkToDeath throws NoSuchElementException when no link exists, for example
                    // after linkToDeath failed; that case is logged with a stack trace.
                    token.unlinkToDeath(this, 0);
                } catch (NoSuchElementException e) {
                    Log.e(TAG, "destroy(): " + this + ":", new Exception(
                            "here"));
                }
                token = null;
            }
            receiver = null;
        }

        @Override
        public void binderDied() {
            // The token is cleared first so that destroy, called by removeClient, skips the unlink
            // for a dead binder.
            token = null;
            removeClient(this);
            receiver = null;
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                // A token still set at finalization means the monitor was never removed;
                // removeClient clears a service field only if it still points to this monitor.
                if (token != null) {
                    Log.w(TAG, "removing leaked reference: " + token);
                    removeClient(this);
                }
            } finally {
                super.finalize();
            }
        }

        // Send the res to the receiver
        private boolean sendEnrollResult(int fpId, int reason, int remaining) {
            final IFingerprintServiceReceiver receiver = this.receiver;
            boolean result = true;
            if (DEBUG)
                Log.d(TAG, "sendEnrollResult enter fpId = " + fpId
                        + ", reason = " + reason + ", remaining = " + remaining);
            if (receiver != null) {
                try {
                    receiver.onEnrollResult(fpId, reason, remaining);
                    // Returns true when enrollment is complete (remaining 0), when the callback
                    // throws, or when there is no receiver.
                    result = (remaining == 0);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to notify EnrollResult:", e);
                    result = true;
                }
            }
            return result;
        }

        private boolean sendAuthenticated(int fpId) {
            final IFingerprintServiceReceiver receiver = this.receiver;
            boolean result = false;
            // An fpId of 0 counts as a failed match; the receiver is still called with that id.
            boolean authenticated = (fpId != 0);
            if (authenticated) {
                mFailedAttempts = 0;
            } else {
                mFailedAttempts++;
            }
            if (DEBUG)
                Log.d(TAG, "sendAuthenticated authenticated = "
                        + authenticated + ", fpId = " + fpId);
            if (receiver != null) {
                try {
                    receiver.onAuthenticated(0, fpId);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to notify Authenticated:", e);
                    result = true;
                }
            } else {
                if (DEBUG)
                    Log.d(TAG, "sendAuthenticated receiver = null");
                result = true;
            }
            // Every failure past the fifth posts another reset after FAIL_LOCKOUT_TIMEOUT_MS, and
            // startAuthentication refuses new verifies until one has run. The method returns true
            // when the receiver is missing, the callback failed, or the count is over five.
            if (mFailedAttempts > 5) {
                mHandler.postDelayed(mLockoutReset, FAIL_LOCKOUT_TIMEOUT_MS);
                result = true;
            }
            return result;
        }

        private boolean sendError(int err) {
            final IFingerprintServiceReceiver receiver = this.receiver;
            // Always returns true; a failed callback is only logged.
            boolean result = true;
            if (receiver != null) {
                try {
                    receiver.onError(err);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to invoke sendError:", e);
                }
            }
            return result;
        }

        private boolean sendCaputred(Bitmap bitmap, int err) {
            final IFingerprintServiceReceiver receiver = this.receiver;
            boolean result = true;
            // The bitmap is null when the handler receives arg1 -255 for an authentication.
            if (receiver != null) {
                try {
                    receiver.onCaptureImage(bitmap, err);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to invoke sendError:", e);
                }
            }
            return result;
        }

        /**
         * Posted on mHandler. It clears the outer service's mFailedAttempts, so it affects every
         * later verify, not just this client.
         */
        private final Runnable mLockoutReset = new Runnable() {
            @Override
            public void run() {
                mFailedAttempts = 0;
            }
        };

    }

    /**
     * Clears each permission for everyone, then grants it to the owner only. Execute is granted
     * only to directories, which need it for traversal, and the results of the set calls are
     * ignored.
     */
    private static void restrictToOwner(File file) {
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
        file.setExecutable(false, false);
        if (file.isDirectory()) {
            file.setExecutable(true, true);
        }
    }

    /**
     * Called from binder threads, the handler and binderDied, with the lock held on the service.
     * destroy always runs, but a field is cleared only if it still refers to this client, so
     * removing a superseded monitor leaves the current one in place.
     */
    private synchronized void removeClient(ClientMonitor client) {
        if (DEBUG)
            Log.d(TAG, "removeClient enter client = " + client);
        if (client == null)
            return;
        client.destroy();
        if (client == mAuthClient) {
            mAuthClient = null;
        } else if (client == mEnrollClient) {
            mEnrollClient = null;
        }
    }

    void stopEnrollment(IBinder token, boolean initiatedByClient) {
        final ClientMonitor client = mEnrollClient;
        // Tokens are compared by reference, so only the token of the running enrollment matches.
        // The native abort is issued only for client-initiated stops.
        if (client != null && client.token == token) {
            removeClient(mEnrollClient);
            if (initiatedByClient) {
                sensornative.abort();
            }
        }
    }

    void stopAuthentication(IBinder token, boolean initiatedByClient) {
        if (DEBUG)
            Log.d(TAG, "stopAuthentication entered!");
        final ClientMonitor client = mAuthClient;
        if (client != null && client.token == token) {
            removeClient(mAuthClient);
            if (initiatedByClient) {
                sensornative.abort();
            }
        }
    }

    private void stopPendingOperations(boolean initiatedByClient, int op_flag) {
        if (DEBUG)
            Log.d(TAG, "stopPendingOperations entered! mAuthClient = "
                    + mAuthClient + ", mEnrollClient = " + mEnrollClient
                    + ", op_flag = " + op_flag);

        // Bit 1 selects enrollment and bit 2 authentication: op_flag 3 stops both, 1 only
        // enrollment, 2 only authentication.
        if (mEnrollClient != null
                && ((op_flag & FINGER_NEED_FINGER_DETECTED) == FINGER_NEED_FINGER_DETECTED)) {
            stopEnrollment(mEnrollClient.token, initiatedByClient);
        }
        if (mAuthClient != null
                && ((op_flag & FINGER_VERIFIED) == FINGER_VERIFIED)) {
            stopAuthentication(mAuthClient.token, initiatedByClient);
        }
    }

    void startAuthentication(IBinder token, int op_flag,
            IFingerprintServiceReceiver receiver) {

        // 1 + 2 = 3 cancels both kinds of operation, so after this at most the new client is
        // active.
        stopPendingOperations(true, FINGER_ENROLLED + FINGER_VERIFIED);

        // The client is created before the lockout check so that the lockout error reaches its
        // receiver before it is removed.
        mAuthClient = new ClientMonitor(token, receiver);
        // after more than five failures, verification waits until mLockoutReset clears the count
        if (mFailedAttempts > 5) {
            mAuthClient.sendError(FINGERPRINT_ERROR_LOCKOUT);
            removeClient(mAuthClient);
            return;
        }
        // Bit 1 of op_flag; the whole op_flag is also passed to the native verify.
        mNeedFDetect = ((op_flag & FINGER_NEED_FINGER_DETECTED) == FINGER_NEED_FINGER_DETECTED);

        if (DEBUG)
            Log.d(TAG, "startAuthentication new mAuthClient = " + mAuthClient
                    + ", mNeedFDetect = " + mNeedFDetect + ", op_flag = "
                    + op_flag + ", FINGER_NEED_UP_FIRST = "
                    + FINGER_NEED_UP_FIRST);
        sensornative.startVerify(mHandler, op_flag);
        // Cleared after the native start so that mHandler delivers the results of this operation.
        mBeCanceled = false;
        if (DEBUG)
            Log.d(TAG, "startVerify, mBeCanceled = " + mBeCanceled);
    }

    void startEnrollment(IBinder token, int fingerId,
            IFingerprintServiceReceiver receiver) {
        if (DEBUG)
            Log.d(TAG, "fpdev startEnrollment: fingerId = " + fingerId);

        stopPendingOperations(true, FINGER_ENROLLED + FINGER_VERIFIED);

        // Done after stopPendingOperations so the old client is already removed and cannot clear
        // this field.
        mEnrollClient = new ClientMonitor(token, receiver);
        // When called from startEnroll, fingerId and mFingerId carry the same value.
        sensornative.startEnrol(mHandler, fingerId, mFingerId);
        mBeCanceled = false;
        if (DEBUG)
            Log.d(TAG, "startEnrollment, mBeCanceled = " + mBeCanceled
                    + ", mFingerId = " + mFingerId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG)
            Log.d(TAG, "fingerprints onBind");
        return mService;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (DEBUG)
            Log.d(TAG, "fingerprints onUnbind");
        // Any native operation is aborted when clients unbind; the client fields are not cleared
        // here.
        sensornative.abort();
        return super.onUnbind(intent);
    }

    /**
     * Created on the thread that constructs the service, so results are processed there one at a
     * time. It is passed to the native verify and enrol calls, which post the result messages to
     * it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "handled message: " + msg.what + ", arg1 = " + msg.arg1
                    + ", agr2 = " + msg.arg2);

            // After a stop call, every message except verify results is dropped until the next
            // start clears mBeCanceled.
            if (mBeCanceled && msg.what != MSG_VERIFY_OP_SUCCESSFUL) {
                if (DEBUG)
                    Log.d(TAG, "handleMessge(): mBeCanceled == true");
                return;
            }

            switch (msg.what) {
            case MSG_ENROL_OP_FAIL: {
                final ClientMonitor client = mEnrollClient;
                if (client == null) {
                    Log.d(TAG, " mEnrollClient is null ");
                    break;
                }
                int error = msg.arg1;
                // A failure reports mFingerId, with the error as the reason and mTemplatesCount as
                // remaining, so the client stays registered.
                client.sendEnrollResult(mFingerId, error, mTemplatesCount);
                break;
            }

            case MSG_ENROL_OP_SUCCESSFUL: {
                final ClientMonitor client = mEnrollClient;
                if (client == null) {
                    Log.d(TAG, " mEnrollClient is null ");
                    break;
                }
                int remaining = msg.arg2;
                // arg1 is the finger id and arg2 the remaining captures. The id overwrites
                // mFingerId and is sent as both fpId and reason.
                mFingerId = msg.arg1;
                if (DEBUG)
                    Log.d(TAG, "MSG_ENROL_OP_SUCCESSFUL(): remaining = " + remaining
                            + ", mFingerId = " + mFingerId);
                client.sendEnrollResult(mFingerId, mFingerId, remaining);

                if (remaining == 0) {
                    removeClient(client);

                    String[] templates = new String[mFingerCount * mTemplatesCount];
                    String templateFilePath = null;
                    File templateFile = null;
                    File destDir1 = new File(templateString + "files/" + "template/");
                    // The preallocated array is replaced by list(), which returns null if the
                    // directory is missing; the null check below covers that.
                    templates = destDir1.list();

                    // make the stored templates accessible to the owner only
                    if (templates != null && templates.length > 0) {
                        Log.d(TAG, "HandleMsgFromEnrol files = " + templates[0]
                                + ", length = " + templates.length);
                        for (int i = 0; i < templates.length; i++) {
                            templateFilePath = new String(templateString + "files/"
                                    + "template/" + templates[i]);
                            templateFile = new File(templateFilePath);
                            if (templateFile.exists()) {
                                restrictToOwner(templateFile);
                            }
                        }
                    }
                }
                break;
            }

            case MSG_VERIFY_OP_SUCCESSFUL: {
                final ClientMonitor client = mAuthClient;
                if (client == null) {
                    Log.d(TAG, " mAuthClient is null ");
                    break;
                }
                int fingerId = msg.arg1;
                if (DEBUG)
                    Log.d(TAG, "handleMessge(): SensorNative.MSG_VERIFY_OP_SUCCESSFUL. fingerId = "
                            + fingerId);
                // mAuthClient is not removed here, so each further verify message for it also
                // updates the failure count.
                client.sendAuthenticated(fingerId);
                break;
            }
            case MSG_CAPTURE_SUCCESSFUL:
                final ClientMonitor authClient = mAuthClient;
                final ClientMonitor enrollClient = mEnrollClient;
                // An arg1 of -255 sends a null bitmap instead of msg.obj. A running authentication
                // takes priority over an enrollment, and a capture with no client is dropped.
                if (msg.arg1 == -255 && authClient != null) {
                    Log.d(TAG, " mAuthClient is MSG_CAPTURE_SUCCESSFUL ! msg.arg1 = "
                            + msg.arg1);
                    authClient.sendCaputred(null, msg.arg1);
                } else if (authClient != null) {
                    Log.d(TAG, " mAuthClient is MSG_CAPTURE_SUCCESSFUL ! msg.arg1 = "
                            + msg.arg1);
                    authClient.sendCaputred((Bitmap) msg.obj, msg.arg1);
                } else if (enrollClient != null) {
                    Log.d(TAG, " mEnrollClient is MSG_CAPTURE_SUCCESSFUL ! msg.arg1 ="
                            + msg.arg1);
                    enrollClient.sendCaputred((Bitmap) msg.obj, msg.arg1);
                }
                break;
            default:
                Log.e(TAG, "unhandled message: " + msg.what);
                break;
            }
        }
    };
}
