/*
 * Wraps a native fingerprint sensor library loaded as fps_jni_apk. InitPara records the image size
 * and the result-buffer length and configures the native side. Each start method stores a Handler,
 * clears the stopped flag and runs one blocking native operation (capture, enrol, verify or wait)
 * on a new thread. The native side calls notify, which turns events into Handler messages: image
 * data becomes an ALPHA_8 bitmap, and enrol or verify results are copied into an int array stored
 * in a Bundle under "op_result". The handler, thread, operation mark and stopped flag are static,
 * so each start replaces the handler and thread of the previous operation. abort sets the stopped
 * flag, asks the native side to exit and joins the thread.
 */
package com.ralvatra.fps.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class SensorNative
{
  /**
   * Event codes that notify receives in its msg argument and dispatches on.
   */
  private static final int FINGERPRINT_ACQUIRED = 1;
  private static final int FINGERPRINT_AUTHENTICATED = 5;
  private static final int FINGERPRINT_ERROR = -1;
  /**
   * Number of ints notify copies into each enrol or verify result: 12 when enrolTwice is set,
   * otherwise 6. The static initializer sets it to 12 before InitPara runs.
   */
  public static int FPS_MAX_RESULT_BUFFER_SIZE;
  private static final int FINGERPRINT_TEMPLATE_ENROLLING = 3;
  private static final int FINGERPRINT_WAIT_FINGER = 6;
  private static boolean IsThreadExit = true;
  private static final String LOG_TAG = "SensorNative";
  /**
   * Values placed in Message.what for the Handler.
   */
  public static final int MSG_CANCLE = 7;
  public static final int MSG_CAPTURE_SUCCESSFUL = 0;
  public static final int MSG_CAPTURE_TIMEOUT = 1;
  public static final int MSG_ENROL_OP_SUCCESSFUL = 3;
  public static final int MSG_ERROR = 6;
  public static final int MSG_VERIFY_OP_SUCCESSFUL = 4;
  public static final int MSG_WAITING_FOR_FINGER = 5;
  /**
   * Set by each start method. notify clears it when an operation ends, and later events are then
   * dropped.
   */
  private static Handler mCallback;
  private static Thread mThread;
  /**
   * Marks the running operation: 0 for capture, 1 for enrol, 2 for verify. The worker thread sets
   * it just before the native call.
   */
  private static int op_mark;
  private Bitmap bitmap;
  /**
   * While true, notify ignores every event; abort sets it, and each start method clears it.
   */
  private static boolean has_stoped;
  private int mHeight;
  private int mWidth;
  
  /**
   * SetShouldExit(true) asks the native side to stop, and join blocks until the worker thread
   * returns. The thread reference is then nulled, so a second call does nothing.
   */
  private void exitThreads()
    throws InterruptedException
  {
    if (mThread != null)
    {
      Log.d(LOG_TAG, "exitThreads  mThread != " + mThread + ", mCallback = " + mCallback);
      SetShouldExit(true);
      mThread.join();
      mThread = null;
    }
  }
  
  // Called from native code to report sensor events to the current handler.
  void notify(int msg, int ret, int reason, int[] parameterArray)
  {
    Log.d(LOG_TAG, "notify enter! msg = " + msg + ", arg1 = " + ret + ", arg2 = " + reason + ", has_stoped = " + has_stoped);
    // Events arriving after abort are discarded before anything else is done.
    if (!has_stoped)
    {
      if (mCallback == null)
      {
        Log.d(LOG_TAG, "notify enter! mCallback = null, do nothing !");
        return;
      }
      switch (msg)
      {
      case FINGERPRINT_ERROR: 
      {
        // The error code goes in arg1, and the handler is kept, so later events still arrive.
        Message errorMessage = mCallback.obtainMessage(MSG_ERROR, ret, 0);
        mCallback.sendMessage(errorMessage);
        return;
      }
      case FINGERPRINT_ACQUIRED: 
        // When ret is -255, a plain message is sent and parameterArray is not read.
        if (ret != -255)
        {
          Log.d(LOG_TAG, "FINGERPRINT_ACQUIRED arg3[3] = " + parameterArray[0] + "," + parameterArray[1] + "," + parameterArray[2] + "," + parameterArray[3] + "," + parameterArray[4]);
          // A fresh bitmap is created for each acquired image, replacing the one made in InitPara.
          this.bitmap = Bitmap.createBitmap(this.mWidth, this.mHeight, Bitmap.Config.ALPHA_8);
          // Pixels are packed row by row at index i + j*width; for width 4 and height 3, pixel
          // i=1, j=2 lands at byte 9 of 12. The byte cast keeps each int's low 8 bits. Absolute
          // put leaves the buffer position at 0, so copyPixelsFromBuffer reads from the start.
          ByteBuffer imageBuffer = ByteBuffer.allocate(this.mWidth * this.mHeight);
          int i = 0;
          while (i < this.mWidth)
          {
            int j = 0;
            while (j < this.mHeight)
            {
              imageBuffer.put(i + j * this.mWidth, (byte)parameterArray[(i + j * this.mWidth)]);
              j += 1;
            }
            i += 1;
          }
          this.bitmap.copyPixelsFromBuffer(imageBuffer);
          Message imageMessage = mCallback.obtainMessage(MSG_CAPTURE_SUCCESSFUL, ret, 0, this.bitmap);
          mCallback.sendMessage(imageMessage);
        }
        else
        {
          Message captureMessage = mCallback.obtainMessage(MSG_CAPTURE_SUCCESSFUL, ret, 0);
          mCallback.sendMessage(captureMessage);
        }
        // A non-negative ret ends the capture: the handler is cleared and op_mark reset to 0. A
        // negative ret keeps the handler for further events.
        if (ret >= 0)
        {
          mCallback = null;
          op_mark = 0;
        }
        return;
      case FINGERPRINT_TEMPLATE_ENROLLING: 
      {
        // A new Message is built here rather than obtained from the handler; sendMessage sets its
        // target.
        Message enrolMessage = new Message();
        enrolMessage.what = MSG_ENROL_OP_SUCCESSFUL;
        Bundle enrolBundle = new Bundle();
        // Copies the first FPS_MAX_RESULT_BUFFER_SIZE ints, so parameterArray must hold at least
        // that many.
        int[] enrolResult = new int[FPS_MAX_RESULT_BUFFER_SIZE];
        int i = 0;
        while (i < FPS_MAX_RESULT_BUFFER_SIZE)
        {
          enrolResult[i] = parameterArray[i];
          i += 1;
        }
        enrolBundle.putIntArray("op_result", enrolResult);
        enrolMessage.setData(enrolBundle);
        enrolMessage.arg1 = ret;
        enrolMessage.arg2 = reason;
        mCallback.sendMessage(enrolMessage);
        // A non-zero reason keeps the handler for further enrol events; reason 0 falls through to
        // clear it.
        if (reason != 0) {
          return;
        }
        break;
      }
      case FINGERPRINT_AUTHENTICATED: 
      {
        Message verifyMessage = new Message();
        verifyMessage.what = MSG_VERIFY_OP_SUCCESSFUL;
        Bundle verifyBundle = new Bundle();
        int[] verifyResult = new int[FPS_MAX_RESULT_BUFFER_SIZE];
        int i = 0;
        while (i < FPS_MAX_RESULT_BUFFER_SIZE)
        {
          verifyResult[i] = parameterArray[i];
          i += 1;
        }
        verifyBundle.putIntArray("op_result", verifyResult);
        verifyMessage.setData(verifyBundle);
        verifyMessage.arg1 = ret;
        mCallback.sendMessage(verifyMessage);
        // A ret of 0 keeps the handler; any other ret falls through and ends the operation.
        if (ret == 0) {
          return;
        }
        break;
      }
      case FINGERPRINT_WAIT_FINGER: 
      {
        // arg1 carries the op_mark of the running operation: 0 for capture, 1 for enrol, 2 for
        // verify. Afterwards it is set to 2. The handler is kept for the operation's later events.
        Message waitMessage = mCallback.obtainMessage(MSG_WAITING_FOR_FINGER, op_mark, 0);
        mCallback.sendMessage(waitMessage);
        op_mark = 2;
        return;
      }
      // An unknown event code is logged and also ends the operation.
      default: 
        Log.d(LOG_TAG, "fingerprint: invalid msg = " + msg);
        break;
      }
      // Reached only after enrol with reason 0, verify with a non-zero ret, or an unknown event;
      // errors, captures and waits return earlier.
      mCallback = null;
    }
  }
  
  public native int CaptureNative(int num)
    throws IOException, InterruptedException;
  
  public native int EnrolNative(int userId, int fingerId)
    throws IOException, InterruptedException;
  
  public native int FpsDelTemplate(int fingerId);
  
  public native void Init(char[] devicePath, int pathLength, boolean enrolTwice, int width, int height, int fingerNum, int enrollCount, int maxRetry);
  
  public native void InitJni(SensorNative sensorNative);
  
  public native int IsFingerExist(int fingerId);
  
  public native void ReadResult(int[] bufferResult);
  
  public native void SendCmd(int cmd, int data);
  
  public native void SetCutbit(int bitFlag);
  
  public native void SetFingerWakeup(int wakeup);
  
  public native void SetShouldExit(boolean shouldExit);
  
  /**
   * Synchronized together with the start methods, so an abort cannot interleave with a start.
   * has_stoped is set first, so events raised while the native call unwinds are ignored.
   */
  public synchronized void abort()
  {
    try
    {
      has_stoped = true;
      exitThreads();
    }
    catch (InterruptedException e)
    {
      // When the wait is interrupted, mThread is left set.
      Log.e(LOG_TAG, "interrupted while waiting for threads to finish.");
      e.printStackTrace();
    }
  }
  
  public void FaeSetCutbit(int bitFlag)
  {
    Log.d(LOG_TAG, "byd FaeSetCutbit=" + bitFlag);
    SetCutbit(bitFlag);
  }
  
  public void InitPara(char[] devicePath, int pathLength, boolean enrolTwice, int width, int height, int fingerNum, int enrollCount, int maxRetry)
  {
    Log.d(LOG_TAG, "InitPara");
    // Must run before any capture, because notify sizes bitmaps and buffers from mWidth and
    // mHeight.
    if (enrolTwice) {
      FPS_MAX_RESULT_BUFFER_SIZE = 12;
    } else {
      FPS_MAX_RESULT_BUFFER_SIZE = 6;
    }
    this.mWidth = width;
    this.mHeight = height;
    this.bitmap = Bitmap.createBitmap(this.mWidth, this.mHeight, Bitmap.Config.ALPHA_8);
    Init(devicePath, pathLength, enrolTwice, this.mWidth, this.mHeight, fingerNum, enrollCount, maxRetry);
  }
  
  public synchronized void startCapture(Handler callback, final int num)
  {
    Log.d(LOG_TAG, "startCapture() enter!");
    // The handler and the stopped flag are set before the thread starts, so the first native event
    // is delivered.
    mCallback = callback;
    has_stoped = false;
    Log.d(LOG_TAG, "startCapture() enter SetShouldExit after");
    mThread = new Thread(new Runnable()
    {
      public void run()
      {
        int result = -1;
        try
        {
          SensorNative.IsThreadExit = false;
          SensorNative.op_mark = 0;
          // Blocks on the worker thread until the native capture returns; the result is only
          // logged.
          result = SensorNative.this.CaptureNative(num);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (InterruptedException e)
        {
          // An interrupt ends the thread without logging.
          return;
        }
        Log.d(LOG_TAG, "startCapture return result = " + result);
      }
    });
    mThread.start();
  }
  
  public synchronized void startEnrol(Handler callback, final int userId, final int fingerId)
  {
    mCallback = callback;
    has_stoped = false;
    Log.d(LOG_TAG, "startEnrol  user_id = " + userId + ", FPS_MAX_RESULT_BUFFER_SIZE = " + FPS_MAX_RESULT_BUFFER_SIZE);
    mThread = new Thread(new Runnable()
    {
      public void run()
      {
        int result = -1;
        try
        {
          SensorNative.IsThreadExit = false;
          SensorNative.op_mark = 1;
          result = SensorNative.this.EnrolNative(userId, fingerId);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (InterruptedException e)
        {
          return;
        }
        Log.d(LOG_TAG, "startEnrol return from EnrolNative result = " + result + ", user_id = " + userId + "\n, op_mark = " + SensorNative.op_mark);
      }
    });
    mThread.start();
  }
  
  public void StartReadResult(int[] bufferResult)
  {
    Log.d(LOG_TAG, "StartReadResult");
    ReadResult(bufferResult);
  }
  
  public void StartSendCmd(int cmd, int data)
  {
    Log.d(LOG_TAG, "StartSendCmd cmd = " + cmd + ", data = " + data);
    SendCmd(cmd, data);
    Log.d(LOG_TAG, "StartSendCmd exit");
  }
  
  public synchronized void startVerify(Handler callback, final int opFlag)
  {
    mCallback = callback;
    has_stoped = false;
    mThread = new Thread(new Runnable()
    {
      public void run()
      {
        Log.d(LOG_TAG, "startVerify mThread.run() FPS_MAX_RESULT_BUFFER_SIZE = " + SensorNative.FPS_MAX_RESULT_BUFFER_SIZE + ", op_flag = " + opFlag);
        int result = -1;
        try
        {
          SensorNative.IsThreadExit = false;
          Log.d(LOG_TAG, "startVerify mThread.run() IsThreadExit = " + SensorNative.IsThreadExit);
          SensorNative.op_mark = 2;
          result = SensorNative.this.VerifyNative(opFlag);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (InterruptedException e)
        {
          return;
        }
        Log.d(LOG_TAG, "startVerify return from VerifyNative result = " + result + ", IsThreadExit = " + SensorNative.IsThreadExit);
      }
    });
    mThread.start();
  }
  
  public synchronized void startWait(Handler callback, final boolean isFingerOn)
  {
    Log.d(LOG_TAG, "startWait() enter!");
    mCallback = callback;
    has_stoped = false;
    mThread = new Thread(new Runnable()
    {
      public void run()
      {
        SensorNative.IsThreadExit = false;
        // No op_mark is set here, so a wait-finger event reports whatever mark the previous
        // operation left.
        int result = SensorNative.this.WaitForFingerState(isFingerOn);
        Log.d(LOG_TAG, "startWait() result = " + result);
      }
    });
    mThread.start();
  }
  
  public native int VerifyNative(int opFlag)
    throws IOException, InterruptedException;
  
  public native int WaitForFingerState(boolean isFingerOn);
  
  static
  {
    Log.d(LOG_TAG, "SensorNative static");
    // Loads the library before any native method can be called. If it cannot be loaded, class
    // initialization fails with an UnsatisfiedLinkError.
    System.loadLibrary("fps_jni_apk");
    Log.d(LOG_TAG, "loadlibrary success");
    FPS_MAX_RESULT_BUFFER_SIZE = 12;
    op_mark = 2;
    has_stoped = false;
    IsThreadExit = true;
  }
  
  public SensorNative()
  {
    Log.d(LOG_TAG, " public SensorNative ");
    // Passes this instance to the native side. notify reads this instance's mWidth and mHeight.
    InitJni(this);
  }
}
