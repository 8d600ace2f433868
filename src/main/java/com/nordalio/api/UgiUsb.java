/*
 * Connects the Ugi byte protocol to a USB device through the Android USB host API, on API 12 and
 * later. The constructor registers a protocol handler whose open, close, reset and send calls lead
 * to findDevice, openConnection, closeConnection and usbSendBytes. afterCreateSingleton must run
 * afterwards to register the broadcast receiver and obtain the UsbManager that findDevice needs. A
 * device is selected by vendor id; if permission is missing it is requested, and the connection
 * then opens from the permission broadcast. While open, one thread passes received bytes to the
 * protocol and another closes completed write requests; the volatile connected flag stops both.
 */
package com.nordalio.api;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.HashMap;

class UgiUsb {
   
   public static final String ACTION_ANDROID_USB_DEVICE_ATTACHED = UsbManager.ACTION_USB_DEVICE_ATTACHED;
   public static final String ACTION_ANDROID_USB_DEVICE_DETACHED = UsbManager.ACTION_USB_DEVICE_DETACHED;
   private static final String ACTION_USB_PERMISSION = "com.nordalio.UsbSerial.USB_PERMISSION";
   
   private static final boolean TEST_MODE = false;
   
   private static final boolean LOG_USB_HANDLER = false;
   private static final boolean LOG_USB_READ_WRITE = false;
   private static final boolean LOG_USB_PROTOCOL_CONNECTION = false;
   
   private static final int GROKKER_USB_VENDOR_ID = 9491;
   
   private boolean appActive = false;
   
   public UgiUsb() {
      // The handler is registered only on API 12 and later; on older versions no handler is set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { // API 12 
         Ugi.setByteProtocolHandler(new Ugi.ByteProtocolHandler() {
            
            // Stays 0 because a send queues a USB request; there is no timed byte-by-byte output
            // whose end could be recorded.
            private final long timeFinishedSending = 0; 
           
            @Override
            public void init() {
               // noop as run loop is implicit - read is a blocking call inside run loop
            }
            
            @Override
            public void exit() {
               if (connected) {
                  closeConnection();
               }
            }
            
            @Override
            public void reset(boolean becauseOfError) {
               // The link is reported down at once on the calling thread. The background task then
               // waits 100 ms, closes, waits another 100 ms and searches again, so the caller
               // never blocks on the sleeps. An interrupt during a sleep skips the steps that
               // remain.
               Ugi.byteProtocolHandlerHelper_setConnectionState(false);
               
               Util.runInBackground(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        Thread.sleep(100);
                        closeConnection();
                        Thread.sleep(100);
                        findDevice();
                     } catch (InterruptedException e) {
                        // sleep fail
                     }
                  }
               });
               
            }
            
            @Override
            public void open() {
               // appActive is set before findDevice because the receiver and the delayed
               // connection report both check it. A permission broadcast that arrives after this
               // call is therefore acted on.
               appActive = true;
               if (connected) Ugi.log("!!!!!!!!!!!!!!!!! should not be connected here in open() ------------------------");
               findDevice();
            }
            
            @Override
            public void reopen() {
               // no op as there is nothing permanent opened for USB
               appActive = true;
            }
            
            @Override
            public void close() {
               // Clearing appActive first makes any broadcast or delayed connection report handled
               // later do nothing.
               appActive = false;
               if (connected) {
                  closeConnection();
               }
            }
            
            @Override
            public int getProtocolDelayMS() {
               return 1;
            }
            
            @Override
            public String getConnectionDesc() {
               return " USB";
            }
            
            @Override
            public void send(byte[] data) {
               // When not connected, the data is logged and dropped; it is not queued for later.
               if (connected) {
                  usbSendBytes(data);
               } else {
                  Ugi.log("USB HANDLER: SEND NOT READY: " + data.length + " bytes: " + Util.byteArrayToString(data));
               }
            }
            
            @Override
            public void abortSend() {
               // no op as there is no inter-byte wait delays or blocking send
            }
            
            @Override
            public boolean isSending() {
               return false;
            }
            
            @Override
            public int getMSForBytes(int numBytes) {
               return 1;
            }
            
            @Override
            public long getTimeFinishedSending() {
               return timeFinishedSending;
            }
            
            @Override
            public void setSubsequentReadTimeout(boolean on) {
               // no op 
            }
            
            @Override
            public long getTimeStartedReceiving() {
               return 0;
            }
         });
      }
   }
   
   /**
    * Uses the singleton's context, so the singleton must already exist. Until this runs,
    * usbManager is null and findDevice cannot work.
    */
   void afterCreateSingleton() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { // API 12 
         IntentFilter filter = new IntentFilter();
         filter.addAction(ACTION_USB_PERMISSION);
         filter.addAction(ACTION_ANDROID_USB_DEVICE_DETACHED);
         filter.addAction(ACTION_ANDROID_USB_DEVICE_ATTACHED);
            
            Context context = Ugi.getSingleton().getContext();
            context.registerReceiver(usbReceiver, filter);
            
            usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
      } else {
         Ugi.log("USB: not supported on API level 11");
      }
   }
   
   private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
      
      @Override
      @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
      public void onReceive(Context context, final Intent intent) {
         // Each broadcast is handled 10 ms later on the main thread, and only if appActive is true
         // at that point; broadcasts that arrive while inactive are discarded.
         Util.runOnMainThreadDelayed(10,new Runnable() {
          @Override
          public void run() {
             if (appActive) {
                String action = intent.getAction();
                if(ACTION_USB_PERMISSION.equals(action)) {
                   // Pairs with the appOrServiceIsActive call made in connectToDeviceIfGrokker
                   // just before permission was requested.
                   Ugi.getSingleton().appOrServiceIsNotActive();
                   Bundle extras = intent.getExtras();
                   if (extras != null) {
                      boolean granted = extras.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                      if (granted) {
                         openConnection();
                      }
                   }
                } else if (ACTION_ANDROID_USB_DEVICE_DETACHED.equals(action)) {
                   UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                   if (d != null && device != null) {
                      // Only vendor ids are compared. Detaching a different device with the same
                      // vendor id therefore also closes the current link.
                      if (d.getVendorId() == device.getVendorId()) {
                         closeConnection();
                         connectionStateChanged();
                      }
                   }
                } else if(ACTION_ANDROID_USB_DEVICE_ATTACHED.equals(action)) {
                   
                   // Attach events are ignored while connected. Otherwise the device is adopted
                   // only if its vendor id matches.
                   if (!connected) {
                      UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                      connectToDeviceIfGrokker(d);
                   }
                }
             }
          }});
         
      }};
   
   /**
    * These fields hold the state of one open link. openConnection sets them and closeConnection
    * clears them, and both methods synchronize on this object.
    */
   private UsbManager usbManager;
   private UsbDevice device;
   private UsbInterface usbInterface;
   private UsbDeviceConnection connection;
   private UsbEndpoint inEndpoint;
   private UsbEndpoint outEndpoint;
   private UsbRequest requestIN;
   private HandleRequestThread handleRequestThread;
   private ReadThread readThread;
   
   /**
    * volatile because the read and request threads poll this flag to decide when to stop, while
    * other threads change it.
    */
   private volatile boolean connected = false;
   
   private static final int DELAY_AFTER_USB_CONNECT_MSEC = 100;
   
   /**
    * Bytes go to the protocol one call per byte, in the order they were received.
    */
   private void usbBytesRead(byte[] bytes) {
      for(byte b: bytes) {
         Ugi.byteProtocolHandlerHelper_byteReceived(b);
      }
   }
   private void connectionStateChanged() {
      // An up state is reported 100 ms later on the main thread, and only if the app is still
      // active then. A down state is reported at once on the calling thread.
      if (connected) {
         // report the connection as up only after a short delay
         Util.runOnMainThreadDelayed(DELAY_AFTER_USB_CONNECT_MSEC,new Runnable() {
            @Override
            public void run() {
               if (appActive) {
                  Ugi.byteProtocolHandlerHelper_setConnectionState(true);
               }   
            }});
      } else {
         Ugi.byteProtocolHandlerHelper_setConnectionState(false);
      }
   }
   
   private class ReadThread extends Thread {
      
      /**
       * Each pass allocates a buffer sized to the IN endpoint's maximum packet size. With a
       * timeout of 0, bulkTransfer waits with no time limit. Any Throwable ends the thread
       * silently.
       */
      @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
      public void run() {  
         try {
            while (connected) {
               byte[] buf = new byte[inEndpoint.getMaxPacketSize()];
               
               int num = connection.bulkTransfer(inEndpoint, buf, buf.length, 0);
               
               // Zero or a negative count ends the loop, which happens when the connection is
               // closed; if it was not closed, the link is taken down as on a detach. The copy
               // trims the buffer to the bytes actually received, for example 5 of 64.
               if (num > 0) {
                  byte[] received = new byte[num];
                  System.arraycopy(buf, 0, received, 0, num);
                  
                  usbBytesRead(received);
               } else {
                  // If closeConnection already cleared connected, the thread exits without closing
                  // again or reporting a second state change.
                  if (connected) {
                     closeConnection();
                     connectionStateChanged();
                  }
                  break;
               }
            }
         } catch (Throwable ignored) {
         }
      }
   }
   
   private class HandleRequestThread extends Thread {
      @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
      public void run() {
         // This drains the completed requests queued by usbSendBytes: their results are
         // discarded and each request is closed. The loop runs only while connected.
         while (connected) {
            try {
               // requestWait blocks until one of the queued requests completes. Errors are
               // swallowed, and the loop retries for as long as connected stays true.
               UsbRequest r = connection.requestWait();
               
               if (r != null) {
                  r.close();
               }
            } catch(Throwable ignored) {
            }
         }
      }
   }
   
   private void testWriteLoop() {
      if (connected) {
         usbSendBytes("Hello World!".getBytes());
         Util.runOnMainThreadDelayed(5000, new Runnable() {
            @Override
            public void run() {
               testWriteLoop();   
            }
         });
      }
   }
   
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
   private synchronized int usbSendBytes(byte[] data) {
      int r = 10;
      if (connected) {
      
         final UsbRequest request = new UsbRequest();
         
         request.initialize(connection, outEndpoint);
         request.queue(ByteBuffer.wrap(data), data.length);
      } else {
         Ugi.log("USB : NOT writing " + data.length + " bytes");
      }
      
      return r;
   }
   
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
   private void findDevice() {
      // Stops at the first device that connectToDeviceIfGrokker accepts. Because the list is a
      // HashMap, which of several matching devices comes first is not fixed.
      HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
      for (UsbDevice d : usbDevices.values()) { 
         if (connectToDeviceIfGrokker(d)) {
            break;
         }
      }
   }
   
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
   private boolean connectToDeviceIfGrokker(UsbDevice d) {
      boolean found = false;
      if (d.getVendorId() == GROKKER_USB_VENDOR_ID) {
         
         // The device is stored before permission is known, because openConnection, whether called
         // here or from the permission broadcast, reads the field.
         device = d;
         
         if (usbManager.hasPermission(device)) {
            openConnection();
         } else {
            Ugi.getSingleton().appOrServiceIsActive();
            
            // open connection is called from onReceive if permission is granted 
            usbManager.requestPermission(device, PendingIntent.getBroadcast(Ugi.getSingleton().getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0));
         }
         
         // found is true even while permission is still pending, so findDevice stops searching at
         // the first matching device.
         found = true;
         
      }
      
      return found;
   }
   
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
   private synchronized void openConnection() {
      
      try {
         // If openDevice returns null, nothing is opened and connected stays false.
         connection = usbManager.openDevice(device);
         
         if (connection != null) {
            usbInterface = device.getInterface(0);
            
            // Only interface 0 is used. Passing true forces the claim, detaching a kernel driver
            // if one is bound.
            boolean claimed = connection.claimInterface(usbInterface, true);
            
            if (claimed) {
               
               inEndpoint = null;
               outEndpoint = null;
               for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                  UsbEndpoint endpoint = usbInterface.getEndpoint(i);
   
                  // the interrupt IN endpoint is read from, any other endpoint is written to
                  if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                     inEndpoint = endpoint;
                  } else {
                     outEndpoint = endpoint;
                  }
               }
               
               if (inEndpoint != null && outEndpoint != null) {
                  
                  requestIN = new UsbRequest();
                  requestIN.initialize(connection, inEndpoint);
                  
                  // connected must be true before the threads start, because both loops exit
                  // immediately when it is false.
                  connected = true;
                  
                  handleRequestThread = new HandleRequestThread();
                  handleRequestThread.start();
                  
                  readThread = new ReadThread();
                  readThread.start();
                  
                  connectionStateChanged();
               }
            }
            // A failed claim or missing endpoints leave the opened connection unused.
            if (!connected) {
               connection.close();
               connection = null;
            }
         } 
      } catch(Exception ex) {
         // Any exception is logged, and the link is not reported as connected.
         Ugi.log("UgiUsb.openConnection", ex);
      }
   }
   
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
   private synchronized void closeConnection() {
      
      // connected is cleared first so both thread loops end. Closing the connection below also
      // makes a blocked bulkTransfer return, and ReadThread then exits without closing again.
      connected = false;
      
      if (handleRequestThread != null) {
         handleRequestThread.interrupt();
         handleRequestThread = null;
      }
      
      if (readThread != null) {
         readThread.interrupt();
         readThread = null;
      }
      
      requestIN = null;
      inEndpoint = null;
      outEndpoint = null;
      
      if(connection != null) {
         // The claimed interface is released before the connection is closed.
         connection.releaseInterface(usbInterface);
         connection.close();
      }
      usbInterface = null;
      connection = null;
      // With device cleared, a later detach broadcast takes no action, because the detach handler
      // requires device to be non-null.
      device = null;
   }
}
