/*
 * Defines the fingerprint service's remote calls and how they travel over Binder. A client gets an
 * IFingerprintService from Stub.asInterface, which returns the local Stub when the binder lives in
 * this process and otherwise wraps the binder in Proxy. Proxy writes the interface token, then the
 * caller's token binder, then the remaining arguments in declaration order, and sends them under a
 * transaction code. Stub.onTransact checks the token, reads the same fields in the same order and
 * calls the matching abstract method. Every call is synchronous; the reply carries only an
 * exception status, plus an int for query.
 */
package com.ralvatra.fps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The fingerprint service's interface over Binder. Stub is the service side and Proxy is the
 * client side; both must agree on the descriptor, the codes and the argument order.
 */
public abstract interface IFingerprintService
  extends IInterface
{
  public abstract void startVerify(IBinder token, int op_flag, IFingerprintServiceReceiver receiver)
    throws RemoteException;
  
  public abstract void stopVerify(IBinder token)
    throws RemoteException;
  
  /**
   * init is the only call whose parcel holds no caller token; device_path and path_length travel
   * as separate fields, so the service receives the length exactly as the client sent it,
   * unchecked against the array.
   */
  public abstract void init(char[] device_path, int path_length, int width, int height, int finger_num, int enroll_count, int max_retry)
    throws RemoteException;
  
  public abstract void startEnroll(IBinder token, int userid, IFingerprintServiceReceiver receiver)
    throws RemoteException;
  
  public abstract void stopEnroll(IBinder token)
    throws RemoteException;
  
  public abstract void delete(IBinder token, int fingerId, IFingerprintServiceReceiver receiver)
    throws RemoteException;
  
  /**
   * The only call whose reply holds a value: Proxy reads the service's int result after the
   * status.
   */
  public abstract int query(IBinder token, int fingerid)
    throws RemoteException;
  
  public abstract void setSensorMode(IBinder token, int mode, int status)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IFingerprintService
  {
    /**
     * Written first in every request and checked by enforceInterface; queryLocalInterface also
     * finds the local object by it, so client and service must use the same string.
     */
    private static final String DESCRIPTOR = "com.ralvatra.fps.IFingerprintService";
    /**
     * The codes run contiguously from 1 to 8, and onTransact relies on that range to hand any
     * other code to Binder, so a new call needs the next number and a moved upper bound.
     */
    static final int TRANSACTION_startVerify = 1;
    static final int TRANSACTION_stopVerify = 2;
    static final int TRANSACTION_init = 3;
    static final int TRANSACTION_startEnroll = 4;
    static final int TRANSACTION_stopEnroll = 5;
    static final int TRANSACTION_delete = 6;
    static final int TRANSACTION_query = 7;
    static final int TRANSACTION_setSensorMode = 8;
    
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which lets
      // asInterface skip Proxy for callers in the same process.
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IFingerprintService asInterface(IBinder obj)
    {
      // A null binder gives a null service rather than a Proxy around nothing.
      if (obj == null) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A local object matching the descriptor is used directly, so calls reach the implementation
      // without parcels; any other binder is treated as remote.
      if ((iin != null) && ((iin instanceof IFingerprintService))) {
        return (IFingerprintService)iin;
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
      // INTERFACE_TRANSACTION asks which interface this binder implements; the answer is just the
      // descriptor, with no status written before it.
      if (code == INTERFACE_TRANSACTION)
      {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Codes outside 1..8 go to Binder's default handling before the interface check, so they
      // never reach the switch.
      if (code < TRANSACTION_startVerify || code > TRANSACTION_setSensorMode) {
        return super.onTransact(code, data, reply, flags);
      }
      // Throws SecurityException when the parcel does not begin with this descriptor, so a parcel
      // meant for another interface never reaches the methods.
      data.enforceInterface(DESCRIPTOR);
      switch (code)
      {
      case TRANSACTION_startVerify:
      {
        IBinder token = data.readStrongBinder();
        int op_flag = data.readInt();
        // Reads in the order Proxy wrote: token, flag, then the receiver binder, which the
        // receiver's Stub.asInterface turns into a receiver object.
        startVerify(token, op_flag, IFingerprintServiceReceiver.Stub.asInterface(data.readStrongBinder()));
        break;
      }
      case TRANSACTION_stopVerify:
        stopVerify(data.readStrongBinder());
        break;
      case TRANSACTION_init:
      {
        // createCharArray allocates an array of the length writeCharArray recorded, or returns
        // null when the client wrote a null array.
        char[] device_path = data.createCharArray();
        int path_length = data.readInt();
        int width = data.readInt();
        int height = data.readInt();
        int finger_num = data.readInt();
        int enroll_count = data.readInt();
        // max_retry is read inline as the last argument; Java evaluates arguments left to right,
        // so it is still read after enroll_count.
        init(device_path, path_length, width, height, finger_num, enroll_count, data.readInt());
        break;
      }
      case TRANSACTION_startEnroll:
      {
        IBinder token = data.readStrongBinder();
        int userid = data.readInt();
        startEnroll(token, userid, IFingerprintServiceReceiver.Stub.asInterface(data.readStrongBinder()));
        break;
      }
      case TRANSACTION_stopEnroll:
        stopEnroll(data.readStrongBinder());
        break;
      case TRANSACTION_delete:
      {
        IBinder token = data.readStrongBinder();
        int fingerId = data.readInt();
        delete(token, fingerId, IFingerprintServiceReceiver.Stub.asInterface(data.readStrongBinder()));
        break;
      }
      case TRANSACTION_query:
      {
        IBinder token = data.readStrongBinder();
        int result = query(token, data.readInt());
        // query writes its own status and result and returns early, skipping the shared status
        // write below; writing the status after the int would break Proxy's readException.
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_setSensorMode:
      {
        IBinder token = data.readStrongBinder();
        int mode = data.readInt();
        setSensorMode(token, mode, data.readInt());
        break;
      }
      }
      // Every other call answers with an empty status, which Proxy's readException consumes.
      reply.writeNoException();
      return true;
    }
    
    private static class Proxy
      implements IFingerprintService
    {
      /**
       * The remote binder every call transacts on; asBinder returns it, so callers can compare it
       * with the binder they started from.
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
      
      // Runs the call whose token and arguments data holds, and returns the reply past its status.
      private Parcel call(int code, Parcel data)
        throws RemoteException
      {
        Parcel reply = Parcel.obtain();
        try
        {
          // Flags 0 make the call synchronous, so the reply is filled when transact returns;
          // readException then rethrows any exception the service reported in the status.
          this.mRemote.transact(code, data, reply, 0);
          reply.readException();
          return reply;
        }
        catch (RemoteException | RuntimeException e)
        {
          // On failure the reply is recycled here because the caller never receives it; on success
          // the caller owns it and must recycle it.
          reply.recycle();
          throw e;
        }
        finally
        {
          // data is recycled on every path, so callers must not touch their request parcel after
          // passing it to call.
          data.recycle();
        }
      }
      
      /**
       * Starts every request that carries a token: descriptor first, then the token, matching the
       * first two reads in onTransact.
       */
      private static Parcel start(IBinder token)
      {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeStrongBinder(token);
        return data;
      }
      
      private static IBinder binderOf(IFingerprintServiceReceiver receiver)
      {
        // A null receiver is sent as a null binder instead of failing on asBinder.
        return receiver != null ? receiver.asBinder() : null;
      }
      
      public void startVerify(IBinder token, int op_flag, IFingerprintServiceReceiver receiver)
        throws RemoteException
      {
        Parcel data = start(token);
        data.writeInt(op_flag);
        data.writeStrongBinder(binderOf(receiver));
        call(TRANSACTION_startVerify, data).recycle();
      }
      
      public void stopVerify(IBinder token)
        throws RemoteException
      {
        call(TRANSACTION_stopVerify, start(token)).recycle();
      }
      
      public void init(char[] device_path, int path_length, int width, int height, int finger_num, int enroll_count, int max_retry)
        throws RemoteException
      {
        // init builds its parcel by hand because it sends no token; using start here would shift
        // every field by one binder.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeCharArray(device_path);
        data.writeInt(path_length);
        data.writeInt(width);
        data.writeInt(height);
        data.writeInt(finger_num);
        data.writeInt(enroll_count);
        data.writeInt(max_retry);
        call(TRANSACTION_init, data).recycle();
      }
      
      public void startEnroll(IBinder token, int userid, IFingerprintServiceReceiver receiver)
        throws RemoteException
      {
        Parcel data = start(token);
        data.writeInt(userid);
        data.writeStrongBinder(binderOf(receiver));
        call(TRANSACTION_startEnroll, data).recycle();
      }
      
      public void stopEnroll(IBinder token)
        throws RemoteException
      {
        call(TRANSACTION_stopEnroll, start(token)).recycle();
      }
      
      public void delete(IBinder token, int fingerId, IFingerprintServiceReceiver receiver)
        throws RemoteException
      {
        Parcel data = start(token);
        data.writeInt(fingerId);
        data.writeStrongBinder(binderOf(receiver));
        call(TRANSACTION_delete, data).recycle();
      }
      
      public int query(IBinder token, int fingerid)
        throws RemoteException
      {
        Parcel data = start(token);
        data.writeInt(fingerid);
        Parcel reply = call(TRANSACTION_query, data);
        try
        {
          // The reply is already past the status, so this int is the service's result; the finally
          // recycles the reply whether the read succeeds or throws.
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
        }
      }
      
      public void setSensorMode(IBinder token, int mode, int status)
        throws RemoteException
      {
        Parcel data = start(token);
        data.writeInt(mode);
        data.writeInt(status);
        call(TRANSACTION_setSensorMode, data).recycle();
      }
    }
  }
}
