/*
 * Defines a Binder callback interface that carries fingerprint events from one process to another:
 * acquisition, authentication, a captured image, enrolment progress, errors and removals. A sender
 * gets an implementation through Stub.asInterface. In the same process that is the local Stub
 * object itself; otherwise it is a Proxy that writes each call's arguments into a Parcel and sends
 * it one-way. On the receiving side, Stub.onTransact checks the interface token, reads the
 * arguments back and calls the matching abstract method, which the receiver supplies by
 * subclassing Stub. Each Proxy method's write order must match the read order in onTransact for
 * the same code.
 */
package com.ralvatra.fps;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy sends all six callbacks one-way, so none of them can return a value, and an exception
 * thrown by the receiver does not reach the sender.
 */
public abstract interface IFingerprintServiceReceiver
  extends IInterface
{
  public abstract void onAcquired(long deviceId, int acquiredInfo)
    throws RemoteException;
  
  public abstract void onAuthenticated(long deviceId, int fingerId)
    throws RemoteException;
  
  /**
   * The bitmap may be null; a presence flag written ahead of it lets null survive the trip across
   * processes.
   */
  public abstract void onCaptureImage(Bitmap bitmap, int op)
    throws RemoteException;
  
  public abstract void onEnrollResult(int fingerId, int reason, int remaining)
    throws RemoteException;
  
  public abstract void onError(int error)
    throws RemoteException;
  
  public abstract void onRemoved(int fingerId)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IFingerprintServiceReceiver
  {
    /**
     * Every Proxy call writes this string as its interface token, and onTransact checks it with
     * enforceInterface, so both sides must use the identical string. attachInterface also
     * registers it so that queryLocalInterface can find the local object.
     */
    private static final String DESCRIPTOR = "com.ralvatra.fps.IFingerprintServiceReceiver";
    /**
     * Each Proxy method passes its code to transact, and onTransact dispatches on it. They do not
     * follow declaration order; for example, onEnrollResult is 1.
     */
    static final int TRANSACTION_onAcquired = 2;
    static final int TRANSACTION_onAuthenticated = 3;
    static final int TRANSACTION_onCaptureImage = 6;
    static final int TRANSACTION_onEnrollResult = 1;
    static final int TRANSACTION_onError = 4;
    static final int TRANSACTION_onRemoved = 5;
    
    public Stub()
    {
      // Registering this object under DESCRIPTOR lets asInterface in the same process return it
      // directly, with no Parcel marshalling.
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IFingerprintServiceReceiver asInterface(IBinder obj)
    {
      // A null binder yields a null interface rather than a Proxy wrapping nothing.
      if (obj == null) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check makes sure an object registered under the same descriptor really
      // implements this interface before it is cast.
      if ((iin != null) && ((iin instanceof IFingerprintServiceReceiver))) {
        return (IFingerprintServiceReceiver)iin;
      }
      // The object lives in another process, so calls must go through a Proxy that marshals them.
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Returns true for the six callback codes and for the descriptor query; any other code goes to
     * Binder, and its result is returned.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      case TRANSACTION_onEnrollResult:
      {
        // enforceInterface rejects the call with an exception when the token the sender wrote
        // differs from DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
        int fingerId = data.readInt();
        int reason = data.readInt();
        // Java evaluates arguments left to right, so the inline readInt still reads the third int
        // (remaining) after fingerId and reason.
        onEnrollResult(fingerId, reason, data.readInt());
        break;
      }
      case TRANSACTION_onAcquired:
      {
        data.enforceInterface(DESCRIPTOR);
        long deviceId = data.readLong();
        int acquiredInfo = data.readInt();
        onAcquired(deviceId, acquiredInfo);
        break;
      }
      case TRANSACTION_onAuthenticated:
      {
        data.enforceInterface(DESCRIPTOR);
        long deviceId = data.readLong();
        int fingerId = data.readInt();
        onAuthenticated(deviceId, fingerId);
        break;
      }
      case TRANSACTION_onError:
      {
        data.enforceInterface(DESCRIPTOR);
        int error = data.readInt();
        onError(error);
        break;
      }
      case TRANSACTION_onRemoved:
      {
        data.enforceInterface(DESCRIPTOR);
        int fingerId = data.readInt();
        onRemoved(fingerId);
        break;
      }
      case TRANSACTION_onCaptureImage:
      {
        data.enforceInterface(DESCRIPTOR);
        // The int flag is 0 when the sender passed null. Otherwise a Bitmap follows, and it must
        // be read before op because Proxy writes it first.
        Bitmap bitmap = null;
        if (data.readInt() != 0) {
          bitmap = Bitmap.CREATOR.createFromParcel(data);
        }
        int op = data.readInt();
        onCaptureImage(bitmap, op);
        break;
      }
      // The caller asks for the descriptor, which goes into the reply.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        break;
      default: 
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }
    
    private static class Proxy
      implements IFingerprintServiceReceiver
    {
      /**
       * The remote binder that every transact call in this Proxy goes through; asBinder also
       * returns it.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public void onAcquired(long deviceId, int acquiredInfo)
        throws RemoteException
      {
        // Parcel.obtain takes a Parcel from a pool. The recycle in finally returns it even when
        // transact throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(deviceId);
          data.writeInt(acquiredInfo);
          // FLAG_ONEWAY: the call returns without waiting and passes no reply parcel, so
          // receiver-side exceptions never come back to the sender.
          this.mRemote.transact(TRANSACTION_onAcquired, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onAuthenticated(long deviceId, int fingerId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(deviceId);
          data.writeInt(fingerId);
          this.mRemote.transact(TRANSACTION_onAuthenticated, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onCaptureImage(Bitmap bitmap, int op)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // The flag written here is what onTransact checks before it decides whether to unparcel
          // a Bitmap.
          if (bitmap != null)
          {
            data.writeInt(1);
            // Flags 0 writes the bitmap with no special write flags.
            bitmap.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(op);
          this.mRemote.transact(TRANSACTION_onCaptureImage, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onEnrollResult(int fingerId, int reason, int remaining)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(fingerId);
          data.writeInt(reason);
          data.writeInt(remaining);
          this.mRemote.transact(TRANSACTION_onEnrollResult, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onError(int error)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(error);
          this.mRemote.transact(TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onRemoved(int fingerId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(fingerId);
          this.mRemote.transact(TRANSACTION_onRemoved, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
