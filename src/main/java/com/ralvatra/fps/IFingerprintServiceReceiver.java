package com.ralvatra.fps;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface delivered over Binder. Stub is the receiving side and Proxy is the sending
 * side; both must agree on the descriptor, the codes and the argument order.
 */
public abstract interface IFingerprintServiceReceiver
  extends IInterface
{
  public abstract void onAcquired(long deviceId, int acquiredInfo)
    throws RemoteException;
  
  public abstract void onAuthenticated(long deviceId, int fingerId)
    throws RemoteException;
  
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
     * enforceInterface checks this string against the token that Proxy writes with
     * writeInterfaceToken, so both sides must use the same text.
     */
    private static final String DESCRIPTOR = "com.ralvatra.fps.IFingerprintServiceReceiver";
    /**
     * These codes must equal the literals each Proxy method passes to transact. They do not follow
     * declaration order; for example, onEnrollResult is 1.
     */
    static final int TRANSACTION_onAcquired = 2;
    static final int TRANSACTION_onAuthenticated = 3;
    static final int TRANSACTION_onCaptureImage = 6;
    static final int TRANSACTION_onEnrollResult = 1;
    static final int TRANSACTION_onError = 4;
    static final int TRANSACTION_onRemoved = 5;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IFingerprintServiceReceiver asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      // In the same process, this returns the Stub itself, so calls skip parceling. Otherwise a
      // Proxy wraps the remote binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IFingerprintServiceReceiver))) {
        return (IFingerprintServiceReceiver)iin;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      // Reads must follow the Proxy's write order exactly. Here the third int, remaining, is read
      // inline as the last argument.
      case 1:
      {
        data.enforceInterface(DESCRIPTOR);
        int fingerId = data.readInt();
        int reason = data.readInt();
        onEnrollResult(fingerId, reason, data.readInt());
        break;
      }
      case 2:
      {
        data.enforceInterface(DESCRIPTOR);
        long deviceId = data.readLong();
        int acquiredInfo = data.readInt();
        onAcquired(deviceId, acquiredInfo);
        break;
      }
      case 3:
      {
        data.enforceInterface(DESCRIPTOR);
        long deviceId = data.readLong();
        int fingerId = data.readInt();
        onAuthenticated(deviceId, fingerId);
        break;
      }
      case 4:
      {
        data.enforceInterface(DESCRIPTOR);
        int error = data.readInt();
        onError(error);
        break;
      }
      case 5:
      {
        data.enforceInterface(DESCRIPTOR);
        int fingerId = data.readInt();
        onRemoved(fingerId);
        break;
      }
      case 6:
      {
        data.enforceInterface(DESCRIPTOR);
        Bitmap bitmap = null;
        // A leading int marks whether a bitmap follows. Zero means the receiver gets a null
        // bitmap, which mirrors the 1 or 0 the Proxy writes.
        if (data.readInt() != 0) {
          bitmap = (Bitmap)Bitmap.CREATOR.createFromParcel(data);
        }
        int op = data.readInt();
        onCaptureImage(bitmap, op);
        break;
      }
      // This is the value of IBinder.INTERFACE_TRANSACTION: the caller asks for the descriptor,
      // which goes into the reply.
      case 1598968902:
        reply.writeString(DESCRIPTOR);
        break;
      default: 
        // Unknown codes fall back to Binder's default handling, which reports them as not handled.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }
    
    private static class Proxy
      implements IFingerprintServiceReceiver
    {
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
        return "com.ralvatra.fps.IFingerprintServiceReceiver";
      }
      
      public void onAcquired(long deviceId, int acquiredInfo)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.ralvatra.fps.IFingerprintServiceReceiver");
          data.writeLong(deviceId);
          data.writeInt(acquiredInfo);
          // Flag 1 is FLAG_ONEWAY. The call returns without waiting and passes no reply parcel, so
          // receiver-side exceptions never come back to the sender.
          this.mRemote.transact(2, data, null, 1);
          return;
        }
        finally
        {
          // The finally block returns the parcel to the pool even when transact throws.
          data.recycle();
        }
      }
      
      public void onAuthenticated(long deviceId, int fingerId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.ralvatra.fps.IFingerprintServiceReceiver");
          data.writeLong(deviceId);
          data.writeInt(fingerId);
          this.mRemote.transact(3, data, null, 1);
          return;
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
          data.writeInterfaceToken("com.ralvatra.fps.IFingerprintServiceReceiver");
          if (bitmap != null)
          {
            // The presence flag must come before the bitmap data, because onTransact reads the
            // flag first to decide whether to unparcel a bitmap.
            data.writeInt(1);
            bitmap.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(op);
          this.mRemote.transact(6, data, null, 1);
          return;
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
          data.writeInterfaceToken("com.ralvatra.fps.IFingerprintServiceReceiver");
          data.writeInt(fingerId);
          data.writeInt(reason);
          data.writeInt(remaining);
          this.mRemote.transact(1, data, null, 1);
          return;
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
          data.writeInterfaceToken("com.ralvatra.fps.IFingerprintServiceReceiver");
          data.writeInt(error);
          this.mRemote.transact(4, data, null, 1);
          return;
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
          data.writeInterfaceToken("com.ralvatra.fps.IFingerprintServiceReceiver");
          data.writeInt(fingerId);
          this.mRemote.transact(5, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
