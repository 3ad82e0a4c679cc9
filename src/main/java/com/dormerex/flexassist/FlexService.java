/*
 * Runs as a started and bound Android service that owns the USB serial link to a controller
 * matched by vendor and product id, polls it for events and passes results on as broadcasts or
 * listener callbacks. A Timer fires once a second and posts work to a HandlerThread. Once a USB
 * device is attached and permission is marked granted, that work opens the port and then sends
 * get_events requests. Their framed replies are CRC16-checked, cut down to their JSON and
 * broadcast event by event. Each user-triggered command (test connection, clock sync, debug
 * logging, echo, input, file upload and download) runs on a new thread that clears pending input,
 * writes one framed JSON request and checks the reply, and several then poll get_events for an
 * expected event. The port, the permission flag, the software-update flag and the poll attempt
 * counter are shared by the timer ticks, the broadcast receiver and these worker threads.
 */
package com.dormerex.flexassist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.dormerex.cyberlib.common.Util;
import com.dormerex.cyberlib.hid.HIDConnector;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.Input;
import com.dormerex.flexassist.common.helpers.SupportLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one USB serial port in use and shares it between the polling handler thread,
 * per-command worker threads and the broadcast receiver. The flags below are plain fields that
 * several of these threads write.
 */
public class FlexService extends Service {

    /**
     * startGetEventsBackgroundTask replaces all three, because a cancelled Timer cannot schedule
     * again and a quit HandlerThread accepts no new work.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private Timer timer;

    /**
     * Set while a poll runnable is in progress; a tick that finds it set does nothing.
     */
    private boolean isLocked;
    /**
     * Reported by isGetEventsBackgroundTaskRunning. startGetEventsBackgroundTask and every tick
     * set it, and stopGetEventsBackgroundTask clears it.
     */
    private boolean isGetEventsRunning;
    /**
     * While true, broadcastError only logs, so errors during a software update neither reach the
     * UI nor stop polling. The receiver sets it from an intent extra, and the timer clears it
     * after more than 60 ticks.
     */
    private boolean isSoftwareUpdating;
    /**
     * Counts ticks spent with isSoftwareUpdating set; any tick that sees the flag clear resets it
     * to zero.
     */
    private int softwareUpdateAttemptCount;
    /**
     * Poll failures since the last good poll; getEvents raises a timeout error once this reaches
     * 5.
     */
    private int getEventsAttemptCount;

    private final IBinder binder = new FlexBinder();

    /**
     * The system sends this broadcast back with the user's answer to requestPermission; it carries
     * the same action the receiver listens for.
     */
    private PendingIntent permissionIntent;
    private Intent intent;
    /**
     * The single port in use. openUsbSerialPort may replace it, and writeMessage, readMessage and
     * clearBuffer reopen it on demand when it is closed.
     */
    private UsbSerialPort usbSerialPort;
    /**
     * Cleared in onCreate and set true by the receiver's permission branch; openUsbSerialPort and
     * every command require it in addition to UsbManager.hasPermission.
     */
    private boolean isGranted;
    private BroadcastReceiver usbReceiver;
    private IntentFilter usbFilter;
    private UsbManager usbManager;

    public FlexService() {
    }

    /**
     * Calls startForeground first (API 26 and later), then starts polling with a zero delay and a
     * one second period. Only after that does it fetch UsbManager and register the receiver. Early
     * ticks return harmlessly because isUSBDeviceAttached answers false while usbManager is still
     * null.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        startChannel();

        isGranted = false;
        isLocked = false;
        isSoftwareUpdating = false;
        softwareUpdateAttemptCount = 0;
        getEventsAttemptCount = 0;

        // Polling starts here without startGetEventsBackgroundTask, so isGetEventsRunning stays
        // false until the first tick sets it.
        this.handlerThread = new HandlerThread("HandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.timer = new Timer();

        TimerTask doAsynchronousTask = new GetEventsTimerTask();
        this.timer.scheduleAtFixedRate(doAsynchronousTask, 0, 1000);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        usbReceiver = getNewBroadcastReceiver();

        usbFilter =  new IntentFilter();
        usbFilter.setPriority(100);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // This action string must match the one in permissionIntent and the one
        // requestFlexPermission sends, or the grant never reaches the receiver.
        usbFilter.addAction("com.android.example.USB_PERMISSION");
        usbFilter.addAction(Constants.FLEX_SERVICE_ACTION_RESPONSE);

        // Android 13 added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED keeps
        // other apps' broadcasts out, while system USB broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);

        } else {

            registerReceiver(usbReceiver, usbFilter);
        }

        // Request code 0 and a fixed action mean repeated calls resolve to the same PendingIntent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), flags);

    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; on such a restart
     * the intent passed in may be null, and it is simply stored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            this.intent = intent;

        } catch (NullPointerException e) {

            SupportLog.log(e);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return this.binder;
    }

    /**
     * Binding clients call getService() to reach this instance directly. getService is
     * package-private, so only classes in this package can use it.
     */
    public class FlexBinder extends Binder {

        FlexService getService() {

            return FlexService.this;
        }
    }

    /**
     * Stops polling first, then drops the receiver and closes the port if it is open; close errors
     * are only logged.
     */
    @Override
    public void onDestroy() {

        stopGetEventsBackgroundTask();
        unregisterReceiver(usbReceiver);

        if (usbSerialPort != null && usbSerialPort.isOpen()) {

            try {

                usbSerialPort.close();

            } catch (IOException e) {

                SupportLog.log(e);
            }
        }

        stopSelf();
    }

    /**
     * Only on API 26 and later does it create an IMPORTANCE_NONE channel and promote the service
     * to foreground with an empty notification (id 1). On older versions the service stays an
     * ordinary background service.
     */
    private void startChannel() {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel chan = new NotificationChannel("flex_assistant_channel", "Flex Assistant Channel", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FlexService.this, "flex_assistant_channel");
            Notification notification = notificationBuilder.setContentTitle("")
                    .setContentText("")
                    .build();

            startForeground(1, notification);
        }
    }

    /**
     * Returns a new receiver on each call. onCreate registers one, and onDestroy unregisters that
     * same instance through usbReceiver. Every branch except the software-update response forwards
     * a matching MAIN_ACT_* broadcast.
     */
    public BroadcastReceiver getNewBroadcastReceiver() {

        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Locks the receiver object itself, so it orders only this receiver's callbacks,
                // not the worker threads that touch the same fields.
                synchronized (this) {

                    String action = intent.getAction();

                    if (action.equals("com.android.example.USB_PERMISSION")) {

                        isGranted = true;

                        // On the first grant usbSerialPort is still null, so this does nothing and
                        // the next timer tick opens the port instead. This only reopens a port
                        // object that exists but is closed, such as after a detach.
                        if (isUSBDeviceAttached() && usbSerialPort != null && !usbSerialPort.isOpen()) {

                            openUsbSerialPort();
                        }

                        // Forward to MainActivity...
                        Intent messageIntent = new Intent(Constants.MAIN_ACT_USB_PERMISSION);
                        FlexService.this.sendBroadcast(messageIntent);

                    } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {

                        // Forward to MainActivity...
                        Intent messageIntent = new Intent(Constants.MAIN_ACT_USB_ATTACHED);
                        FlexService.this.sendBroadcast(messageIntent);

                    } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {

                        // After this close, writeMessage and readMessage call openUsbSerialPort,
                        // which logs and returns early while the prober finds no driver, so they
                        // report failure.
                        if (usbSerialPort != null && usbSerialPort.isOpen()) {

                            closeUsbSerialPort();
                        }

                        // Forward to MainActivity...
                        Intent messageIntent = new Intent(Constants.MAIN_ACT_USB_DETACHED);
                        FlexService.this.sendBroadcast(messageIntent);

                    } else if (action.equals(Constants.FLEX_SERVICE_ACTION_RESPONSE)) {

                        // The extra is read only when it is present, so other
                        // FLEX_SERVICE_ACTION_RESPONSE broadcasts leave isSoftwareUpdating
                        // unchanged.
                        if (intent.hasExtra(Constants.TAG_IS_SOFTWARE_UPDATING)) {

                            isSoftwareUpdating = intent.getBooleanExtra(Constants.TAG_IS_SOFTWARE_UPDATING, true);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds a custom ProbeTable so the CDC ACM driver is matched to the controller's vendor and
     * product ids, then takes the first driver found and that driver's first port. Failures before
     * the port is replaced are logged and leave usbSerialPort untouched.
     */
    private void openUsbSerialPort() {

        UsbDevice usbDevice;
        UsbDeviceConnection usbConnection;
        UsbSerialDriver driver;

        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(Constants.VENDOR_ID, Constants.PRODUCT_ID, CdcAcmSerialDriver.class);

        UsbSerialProber prober = new UsbSerialProber(customTable);

        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);

        if (availableDrivers.isEmpty()) {

            SupportLog.log("Failed to open USB serial port: available drivers are empty.");
            return;
        }

        // With several matching devices attached, only the first one the prober lists is used.
        driver = availableDrivers.get(0);

        if (driver == null) {

            SupportLog.log("Failed to open USB serial port: driver is null.");
            return;
        }

        usbDevice = driver.getDevice();

        if (usbDevice == null) {

            SupportLog.log("Failed to open USB serial port: device is null.");
            return;
        }

        try {

            // Both the system permission and the flag set by the permission broadcast are
            // required, so no port is opened before that broadcast has been received by this
            // instance.
            if (!usbManager.hasPermission(usbDevice) || !isGranted) {

                SupportLog.log("Failed to open USB serial port: device doesn't have permissions for usb device...");
                return;
            }

            usbConnection = usbManager.openDevice(usbDevice);

            if (usbConnection == null) {

                SupportLog.log("Failed to open USB serial port: failed to open a connection to the usb device...");
                return;
            }

            // The open port is closed before the field is overwritten so the old connection is not
            // left open.
            if (usbSerialPort != null && usbSerialPort.isOpen()) {

                usbSerialPort.close();
            }

            usbSerialPort = driver.getPorts().get(0);
            usbSerialPort.open(usbConnection);
            usbSerialPort.setParameters(Constants.BAUD_RATE, Constants.DATA_BITS, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

        } catch (Exception e) {

            SupportLog.log(e);
        }
    }

    /**
     * Keeps the field set after closing, so later writeMessage, readMessage and clearBuffer calls
     * see a closed port and call openUsbSerialPort.
     */
    private void closeUsbSerialPort() {

        try {

            if (usbSerialPort == null) {

                return;
            }

            usbSerialPort.close();

        } catch (Exception e) {

            SupportLog.log(e);
        }
    }

    /**
     * Either asks the system for USB permission or, if permission is already held, triggers the
     * receiver's permission branch itself. Only NullPointerException is caught.
     */
    public void requestFlexPermission() {

        try {

            if (!isUSBDeviceAttached()) {

                SupportLog.log("Failed to request permissions: no USB device is attached.");
                return;
            }

            HIDConnector hid = new HIDConnector(usbManager);
            UsbDevice usbDevice = hid.getUsbDevice(Constants.VENDOR_ID, Constants.PRODUCT_ID);

            if (usbDevice != null) {

                // Returns without requesting permission or broadcasting anything, so the UI gets
                // no USB broadcast in this case.
                if (usbDevice.getProductName() == null) {

                    // Flex Controller is an invalid state...
                    SupportLog.log("The Flex Controller is in an invalid state. Please power cycle the Flex Controller and try again.");
                    return;
                }

                if (!usbManager.hasPermission(usbDevice)) {

                    // We need to request permissions...
                    SupportLog.log("App doesn't have permissions to access the Flex Controller, requesting permissions now...");
                    // The user's answer comes back through permissionIntent to the receiver's
                    // permission branch.
                    usbManager.requestPermission(usbDevice, permissionIntent);

                } else {

                    // Sending the permission action directly runs the same receiver branch as a
                    // real grant, so MainActivity gets MAIN_ACT_USB_PERMISSION either way.
                    sendBroadcast(new Intent("com.android.example.USB_PERMISSION"));
                }

            } else {

                // Device not found...
                SupportLog.log("The attached device is not a Flex Controller...");
            }

        } catch (NullPointerException e) {

            SupportLog.log(e);
        }
    }

    /**
     * True when UsbManager lists any device at all, not just the controller. False before onCreate
     * assigns usbManager, which covers timer ticks that run first.
     */
    public boolean isUSBDeviceAttached() {

        if (usbManager == null)
            return false;

        Iterator iterator = usbManager.getDeviceList().keySet().iterator();

        if (iterator.hasNext()) {

            return true;
        }

        return false;
    }

    /**
     * Restarts polling with a one second delay before the first tick.
     */
    public void startGetEventsBackgroundTask() {

        startGetEventsBackgroundTask(1000);
    }

    /**
     * Tears down any existing timer and thread first, then builds new ones, because a cancelled
     * Timer throws if it is scheduled again. The delay applies to the first tick only; later ticks
     * follow every 1000 ms.
     */
    public void startGetEventsBackgroundTask(int delay) {

        stopGetEventsBackgroundTask();

        this.handlerThread = new HandlerThread("HandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.timer = new Timer();

        TimerTask doAsynchronousTask = new GetEventsTimerTask();
        this.timer.scheduleAtFixedRate(doAsynchronousTask, delay, 1000);

        isGetEventsRunning = true;
        getEventsAttemptCount = 0;
    }

    /**
     * Returns early when no timer exists, leaving the flags untouched.
     */
    public void stopGetEventsBackgroundTask() {

        if (timer == null) {

            return;
        }

        this.timer.cancel();

        if (handlerThread == null) {

            return;
        }

        // quitSafely lets messages already due on the handler run but drops later ones, so a tick
        // posted just before this may still poll once.
        this.handlerThread.quitSafely();
        isGetEventsRunning = false;
        getEventsAttemptCount = 0;
    }

    public boolean isGetEventsBackgroundTaskRunning() {

        return isGetEventsRunning;
    }

    /**
     * Extracts the payload of a get_events reply framed as start byte, two length bytes, payload
     * and CRC16, where the length counts payload plus CRC. If the first read fails the CRC, it
     * treats that read as a frame cut short: the two bytes taken as CRC are payload, and further
     * reads are appended until the CRC matches. Returns the payload, or null.
     */
    private byte[] validateEventMessage(byte[] res) {

        byte[] msgLengthBytes = new byte[2];
        System.arraycopy(res, 1, msgLengthBytes, 0, 2);

        // The two bytes become hex text parsed in base 16, so the first byte is the high one. For
        // example, 0x01 0x02 gives 258, which minus the two CRC bytes is a 256-byte payload.
        int msgLength = Integer.parseInt(Util.bytes2hex(msgLengthBytes), 16);
        msgLength -= 2;

        byte[] responseBytes = new byte[msgLength];
        byte[] crcBuffer = new byte[2];
        int posBuffer;
        // Payload bytes in this read are the total minus the start byte, two length bytes and two
        // CRC bytes. A 64-byte read gives 59, copied from offset 3, with bytes 62 and 63 taken as
        // CRC. A read longer than the declared frame overruns responseBytes, and the exception
        // propagates to the caller.
        int initialLength = (res.length - 1 - 2 - 2);

        System.arraycopy(res, 3, responseBytes, 0, initialLength);

        posBuffer = initialLength;

        System.arraycopy(res, res.length - 2, crcBuffer, 0, 2);

        // crc16Check hashes the whole responseBytes array at its declared length, so payload bytes
        // not yet received still count as zeros in the check.
        if (!crc16Check(crcBuffer, responseBytes)) {

            // Check failed...
            // Try again... create a new message...
            System.arraycopy(crcBuffer, 0, responseBytes, posBuffer, 2);
            posBuffer += 2;
            // Up to four empty reads are allowed in total, not in a row, because the counter is
            // never reset; the fourth empty read ends the loop.
            int totalAttempts = 4;

            while (posBuffer < responseBytes.length) {

                try {

                    byte[] buffer = readMessage();

                    if (buffer == null) {

                        // The controller stopped sending the rest of the message...
                        if (--totalAttempts == 0) {

                            break;
                        }

                        continue;
                    }

                    // Each further chunk is assumed to end in a CRC: all but its last two bytes
                    // are appended, and those two become the candidate CRC. A chunk longer than
                    // the space left throws, and the method returns null.
                    System.arraycopy(buffer, 0, responseBytes, posBuffer, buffer.length-2);
                    posBuffer += buffer.length-2;

                    System.arraycopy(buffer, buffer.length-2, crcBuffer, 0, 2);

                    // On a match the loop ends. On a mismatch the two candidate bytes are appended
                    // as data, as after the first read.
                    if (crc16Check(crcBuffer, responseBytes)) {

                        // Success...
                        break;
                    }

                    // Failed CRC16 Check...
                    System.arraycopy(crcBuffer, 0, responseBytes, posBuffer, 2);
                    posBuffer += 2;

                } catch (Exception e) {

                    SupportLog.log(e);
                    return null;
                }
            }

            // Reached when the array is full, the empty reads run out or a match breaks the loop;
            // only a final match returns the payload.
            if (!crc16Check(crcBuffer, responseBytes)) {

                SupportLog.log("CRC check failed. Failed to verify event data.");
                return null;
            }
        }

        return responseBytes;
    }

    /**
     * Sends each event as its own MAIN_ACT_ACTION_RESPONSE broadcast, in array order, with the
     * event object as a JSON string. A reply without "events" becomes an error broadcast, while
     * malformed JSON is only logged.
     */
    private void handleEventsResponse(String responseJSON) {

        try {

            JSONObject resObj = new JSONObject(responseJSON);
            Log.d("flex20", "EVENTS RESPONSE: " + resObj.toString(4));

            if (resObj.has("events")) {

                JSONArray eventsArray = resObj.getJSONArray("events");

                for (int i=0; i<eventsArray.length(); i++) {

                    // Forward to MainActivity...
                    Intent messageIntent = new Intent(Constants.MAIN_ACT_ACTION_RESPONSE);
                    messageIntent.putExtra(Constants.TAG_EVENT, eventsArray.getJSONObject(i).toString());
                    sendBroadcast(messageIntent);

                    // The status check runs after the broadcast, so the status event itself is
                    // delivered and only the events after it are dropped.
                    if (eventsArray.getJSONObject(i).has("Data")) {

                        JSONObject dataObj = eventsArray.getJSONObject(i).getJSONObject("Data");

                        if (dataObj.has("Raw")) {

                            JSONObject rawObj = dataObj.getJSONObject("Raw");

                            if (rawObj.has("extended_data")) {

                                JSONObject ext = rawObj.getJSONObject("extended_data");

                                if (ext.has("status")) {

                                    // A status event ends processing of the remaining events
                                    return;
                                }
                            }
                        }
                    }
                }

            } else {

                Intent messageIntent = new Intent(Constants.MAIN_ACT_ERROR_RESPONSE);
                messageIntent.putExtra(Constants.TAG_ERROR, "Response had invalid format.");
                sendBroadcast(messageIntent);
            }

        } catch (JSONException e) {

            SupportLog.log(e);
        }
    }

    /**
     * While isSoftwareUpdating is set, errors are only logged. Otherwise polling stops, which also
     * zeroes getEventsAttemptCount, and the count is then raised to 1. Polling stays off until
     * startGetEventsBackgroundTask is called again, since onCreate is the only other place that
     * schedules the timer.
     */
    public void broadcastError(String error) {

        if (isSoftwareUpdating) {

            SupportLog.log("The following error was logged but not broadcasted because software was updating: " + error);
            return;
        }

        stopGetEventsBackgroundTask();

        Intent intent = new Intent(Constants.MAIN_ACT_ERROR_RESPONSE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.TAG_ERROR, error);
        sendBroadcast(intent);

        getEventsAttemptCount += 1;
    }

    /**
     * Runs one poll: send get_events, rebuild and CRC-check the frame, cut out the JSON, look for
     * an "error" key, then broadcast the events. An empty read only bumps the attempt counter,
     * while decoding or controller errors go through broadcastError, which stops polling.
     */
    public void getEvents() {

        try {

            // Trace: five ticks with no reply raise the count from 0 to 5, and the sixth tick
            // reports a timeout. The count ends at 0 because this line overwrites broadcastError's
            // increment.
            if (getEventsAttemptCount >= 5) {

                broadcastError("Timeout error: failed to receive a response from the controller. Please re-connect and try again.");
                getEventsAttemptCount = 0;
                return;
            }

            byte[] res = sendGetEventsCommand();

            // No error is broadcast here; the next tick simply tries again.
            if (res == null) {

                getEventsAttemptCount += 1;
                return;
            }

            byte[] parsedMsg = validateEventMessage(res);

            if (parsedMsg == null) {

                broadcastError("Failed to update data. Please wait a moment for data buffer to clear.");
                return;
            }

            String resJSON = getResponseJSON(parsedMsg);

            if (resJSON.equals("error")) {

                broadcastError("Failed to parse events response JSON.");
                return;
            }

            String error = hasError(resJSON);

            if (!error.equals("no_error")) {

                broadcastError(error);
                return;
            }

            handleEventsResponse(resJSON);
            getEventsAttemptCount = 0;

        } catch (NullPointerException | IndexOutOfBoundsException e) {

            SupportLog.log(e);
        }
    }

    /**
     * Checks isGranted, drains stale input and sends one request. It then checks the reply's JSON
     * for "error" and compares the reply's last two bytes with a CRC16 of the extracted JSON. A
     * good reply only shows the command was accepted; the outcome comes from a test-connection
     * event fetched with awaitEvent. Listener callbacks run on this worker thread.
     */
    public void testConnection(final CommandListener listener) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (!isGranted) {

                    listener.onError("App has not been given permission to access controller.\n");
                    return;
                }

                // Reading until the port returns nothing keeps leftover bytes from being taken as
                // this command's reply.
                clearBuffer();

                byte[] message = sendTestConnectionCommand();

                if (message == null) {

                    listener.onError("Failed to perform test connection command. Response was null.");
                    return;
                }

                String responseJSON = getResponseJSON(message);

                if (responseJSON.equals("error")) {

                    listener.onError("Failed to parse response.");
                    return;
                }

                String error = hasError(responseJSON);

                if (!error.equals("no_error")) {

                    listener.onError("Response error: " + error);
                    return;
                }

                // The CRC is computed over the JSON text re-encoded with the platform default
                // charset (UTF-8 on Android). It therefore matches only when the reply's payload
                // is exactly the text between its outer braces.
                if (!crc16Check(message, responseJSON.getBytes())) {

                    listener.onError("Failed to retrieve response from controller (CRC check failed).");
                    return;
                }

                try {

                    // awaitEvent can take about four seconds of retries. If it fails with an
                    // exception it calls listener.onError itself and returns null, after which
                    // this method also reports a timeout.
                    Event event = awaitEvent(listener, Constants.TEST_CONNECTION_EVENT_TYPE);

                    if (event == null) {

                        listener.onError(getString(R.string.timeout_error_text));
                        return;
                    }

                    JSONObject details = FlexAssistUtilities.parseJSONObj(event.getDetails());

                    // An "online" value of false with an "error" string reports the controller's
                    // reason; without that string the message is generic.
                    if (!details.has("online")) {

                        listener.onError("Invalid test connection event.");
                        return;
                    }

                    if (!details.getBoolean("online")) {

                        if (details.has("error")) {

                            String connectionError = details.getString("error");
                            listener.onError("Network connection failed: " + connectionError);
                            return;
                        }

                        listener.onError("Network connection failed.");
                        return;
                    }

                    listener.onResult("Test network connection action was successful! Event recorded.");

                } catch (Exception e) {

                    SupportLog.log(e);
                    listener.onError("Failed to parse test network connection event.");
                }
            }
        }).start();
    }

    /**
     * Sends the phone's current time as whole Unix seconds and waits longer for the reply. It then
     * reads the drift the controller applied from its clock-corrected event.
     */
    public void syncClock(final CommandListener listener) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (!isGranted) {

                    listener.onError("App has not been given permission to access controller.\n");
                    return;
                }

                clearBuffer();

                byte[] message = sendSyncClockCommand();

                if (message == null) {

                    listener.onError("Failed to perform sync clock command. Response was null.");
                    return;
                }

                String responseJSON = getResponseJSON(message);

                if (responseJSON.equals("error")) {

                    listener.onError("Failed to parse response.");
                    return;
                }

                String error = hasError(responseJSON);

                if (!error.equals("no_error")) {

                    // Error text containing "i/o timeout" is replaced with a shorter message for
                    // the user.
                    if (error.contains("i/o timeout")) {

                        error = "I/O timeout. Please try again.";
                    }

                    listener.onError("Response error: " + error);
                    return;
                }

                if (!crc16Check(message, responseJSON.getBytes())) {

                    listener.onError("Failed to retrieve response from controller (CRC check failed).");
                    return;
                }

                try {

                    Event event = awaitEvent(listener, Constants.CLOCK_CORRECTED_EVENT_TYPE);

                    if (event == null) {

                        listener.onError(getString(R.string.timeout_error_text));
                        return;
                    }

                    JSONObject details = FlexAssistUtilities.parseJSONObj(event.getDetails());

                    if (!details.has("drift_seconds")) {

                        listener.onError("Invalid clock corrected event.");
                        return;
                    }

                    int correction = details.getInt("drift_seconds");
                    listener.onResult("Synced system clock. Corrected by " + correction + " second(s).");

                } catch (Exception e) {

                    SupportLog.log(e);
                    listener.onError("Failed to parse sync clock event.");
                }
            }
        }).start();
    }

    /**
     * Success requires the debug-logging event to report "enabled" as false; a true value is
     * reported as debug logging already being enabled.
     */
    public void debugLogging(final CommandListener listener) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (!isGranted) {

                    listener.onError("App has not been given permission to access controller.\n");
                    return;
                }

                clearBuffer();

                byte[] message = sendDebugLoggingCommand();

                if (message == null) {

                    listener.onError("Failed to perform debug log command. Response was null.");
                    return;
                }

                String responseJSON = getResponseJSON(message);

                if (responseJSON.equals("error")) {

                    listener.onError("Failed to parse response.");
                    return;
                }

                String error = hasError(responseJSON);

                if (!error.equals("no_error")) {

                    listener.onError("Response error: " + error);
                    return;
                }

                if (!crc16Check(message, responseJSON.getBytes())) {

                    listener.onError("Failed to retrieve response from controller (CRC check failed).");
                    return;
                }

                try {

                    Event event = awaitEvent(listener, Constants.DEBUG_LOGGING_EVENT_TYPE);

                    if (event == null) {

                        listener.onError(getString(R.string.timeout_error_text));
                        return;
                    }

                    JSONObject details = FlexAssistUtilities.parseJSONObj(event.getDetails());

                    if (!details.has("enabled")) {

                        listener.onError("Invalid debug logging event.");
                        return;
                    }

                    if (details.getBoolean("enabled")) {

                        listener.onError("Debug logging is already enabled.");
                        return;
                    }

                    listener.onResult("Enabled debug logging for 5 minutes.");

                } catch (Exception e) {

                    SupportLog.log(e);
                    listener.onError("Failed to parse debug logging event.");
                }
            }
        }).start();
    }

    /**
     * Hands the extracted JSON reply text itself to onResult, with no event wait.
     */
    public void echo(final CommandListener listener, String message) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (!isGranted) {

                    listener.onError("App has not been given permission to access controller.\n");
                    return;
                }

                clearBuffer();

                byte[] res = sendEchoCommand(message);

                if (res == null) {

                    listener.onError("Failed to perform echo command. Response was null.");
                    return;
                }

                String resJSON = getResponseJSON(res);

                if (resJSON.equals("error")) {

                    listener.onError("Failed to parse response.");
                    return;
                }

                String error = hasError(resJSON);

                if (!error.equals("no_error")) {

                    listener.onError("Response error: " + error);
                    return;
                }

                if (!crc16Check(res, resJSON.getBytes())) {

                    listener.onError("Failed to retrieve response from controller (CRC check failed).");
                    return;
                }

                listener.onResult(resJSON);
            }
        }).start();
    }

    /**
     * Sends a file in two writes. The first is a header frame: start byte, four-byte total length,
     * header-length bytes and a JSON header holding the file name. The second is the raw file
     * followed by a CRC32. The controller's single reply is then checked like a normal command
     * reply. Only JSONException is caught, and it produces no listener callback.
     */
    public void fileTransferUpload(final FileTransferListener listener, byte[] file, String fileName) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    if (!isGranted) {

                        listener.onError("App has not been given permission to access controller.\n");
                        return;
                    }

                    clearBuffer();

                    if (file == null || file.length == 0) {

                        listener.onError("Invalid file parameter.");
                        return;
                    }

                    JSONObject fileHeaderObj = new JSONObject();
                    fileHeaderObj.put("file_name", fileName);

                    String fileHeader = fileHeaderObj.toString();

                    byte[] fileHeaderLength = FlexAssistUtilities.intToByteArray(fileHeader.getBytes().length, 2);

                    // The final message length added to int 32...
                    int messageLength = fileHeaderLength.length + fileHeader.getBytes().length + file.length + 4;
                    // Counts the header-length bytes, the header, the file and four more bytes,
                    // written big-endian as ByteBuffer does by default. Example: the header
                    // {"file_name":"a.txt"} is 21 bytes, so two length bytes and a 1000-byte file
                    // give 2 + 21 + 1000 + 4 = 1027, sent as 00 00 04 03.
                    byte[] messageLength32 = ByteBuffer.allocate(4).putInt(messageLength).array();

                    byte[] message = buildRequest32(fileHeaderLength, messageLength32, fileHeader.getBytes());

                    if (message == null) {

                        listener.onError("Failed to build request.");
                        return;
                    }

                    int headerBytesWritten = writeMessage(message);

                    if (headerBytesWritten == 0) {

                        listener.onError("Failed to write response from controller.");
                        return;
                    }

                    // The CRC32 from buildFileData covers the header-length bytes and header as
                    // well as the file, the same three parts fileTransferDownload hashes on the
                    // way back.
                    message = buildFileData(file, fileHeader.getBytes(), fileHeaderLength);

                    if (message == null) {

                        listener.onError("Failed to build file data.");
                        return;
                    }

                    int fileBytesWritten = writeMessage(message);

                    if (fileBytesWritten == 0) {

                        listener.onError("Failed to write file data bytes to controller.");
                        return;
                    }

                    byte[] res = readMessage();

                    if (res == null) {

                        listener.onError("Failed to retrieve response from controller.");
                        return;
                    }

                    String resJSON = getResponseJSON(res);

                    if (resJSON.equals("error")) {

                        listener.onError("Failed to parse response.");
                        return;
                    }

                    String error = hasError(resJSON);

                    if (!error.equals("no_error")) {

                        listener.onError("Response error: " + error);
                        return;
                    }

                    if (!crc16Check(res, resJSON.getBytes())) {

                        listener.onError("Failed to retrieve response from controller (CRC check failed).");
                        return;
                    }

                    // The result carries the header bytes, not the file, together with the file
                    // name.
                    listener.onResult("Success!", fileHeader.getBytes(), fileName);

                } catch (JSONException e) {

                    SupportLog.log(e);
                }
            }
        }).start();
    }

    /**
     * Asks for the files of the given scope, then keeps sending a file_transfer request without a
     * type until a start-of-file frame arrives. That frame gives the total length, a JSON header
     * and the file name. Later reads are appended until the expected size is reached. The data is
     * accepted only if a CRC32 over the header length, header and data matches the four bytes that
     * end the last chunk.
     */
    public void fileTransferDownload(final FileTransferListener listener, String scope) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (!isGranted) {

                    listener.onError("App has not been given permission to access controller.\n");
                    return;
                }

                clearBuffer();
                // Zero progress values tell the listener that no size is known yet.
                listener.onProgress("", 0, 0);

                int writeStatus = sendFileTransferCommand(scope);

                if (writeStatus == Constants.INVALID_RESULT) {

                    listener.onError("Failed to perform file transfer command.");
                    return;
                }

                byte[] res = readMessage();

                if (res == null) {

                    listener.onError("Failed to read data from controller.");
                    return;
                }

                String resJSON = getResponseJSON(res);

                if (resJSON.equals("error")) {

                    listener.onError("Failed to parse response.");
                    return;
                }

                String error = hasError(resJSON);

                if (!error.equals("no_error")) {

                    listener.onError("Response error: " + error);
                    return;
                }

                // Otherwise, the controller has now started zipping the files...

                byte[] lengthBytes = new byte[4];
                // Placeholders until the start frame sets real values. fileSize starts at 10240,
                // so buffPos >= fileSize cannot be true before any data has arrived.
                byte[] fileNameLengthBytes = new byte[2];
                byte[] fileNameBytes = new byte[1];
                byte[] buffer = new byte[10240];
                byte[] crcProvided = new byte[4];
                int buffPos = 0;
                int fileSize = 10240;
                // Counts consecutive empty reads: any non-empty read resets it to 4, and the
                // fourth empty read in a row ends with a timeout error.
                int totalAttempts = 4;
                boolean isSOF = false;
                String fileName = "";

                try {

                    while (true) {

                        // Before the start frame, every pass re-sends the request, acting as a
                        // poll while the controller prepares the files; after it, reads continue
                        // without new requests.
                        if (!isSOF) {

                            listener.onProgress("Controller is compiling logs...", 0, 0);

                            writeStatus = sendFileTransferCommand("");

                            if (writeStatus == Constants.INVALID_RESULT) {

                                listener.onError("Failed to perform file transfer command.");
                                return;
                            }
                        }

                        res = readMessage();

                        // An empty read once buffPos has reached fileSize ends the transfer with
                        // the data gathered so far.
                        if (res == null) {

                            // We have all bytes...
                            if (buffPos >= fileSize) {

                                break;
                            }

                            // The controller stopped sending...
                            if (--totalAttempts == 0) {

                                listener.onError(getString(R.string.timeout_error_text));
                                return;
                            }

                            continue;
                        }

                        totalAttempts = 4;
                        // The second hex digit, the low nibble of the first byte, decides the
                        // frame type. Before the start frame, frames that are neither '8' nor '9'
                        // are ignored and the poll repeats.
                        String hex = Util.bytes2hex(res);

                        if (!isSOF) {

                            // A frame longer than 32 bytes is read as a JSON reply; if it carries
                            // no "error" key, it is skipped like an ACK.
                            if (hex.charAt(1) == '8') {

                                // This is an ACK byte...
                                if (res.length > 32) {

                                    // This is not an ACK byte, it is an error message...
                                    resJSON = getResponseJSON(res);

                                    if (resJSON.equals("error")) {

                                        listener.onError("Failed to parse response.");
                                        return;
                                    }

                                    error = hasError(resJSON);

                                    if (!error.equals("no_error")) {

                                        listener.onError("Response error: " + error);
                                        return;
                                    }

                                    continue;
                                }

                                continue;

                            } else if (hex.charAt(1) == '9') {

                                // We are now at our first chunk of message...

                                System.arraycopy(res, 1, lengthBytes, 0, 4);
                                // Start frame layout: byte 0 is the type, bytes 1 to 4 the total
                                // length, bytes 5 and 6 the header length, then the header itself.
                                String lengthHex = Util.bytes2hex(lengthBytes);

                                System.arraycopy(res, 5, fileNameLengthBytes, 0, 2);
                                int fileNameLength = Integer.parseInt(Util.bytes2hex(fileNameLengthBytes), 16);

                                fileNameBytes = new byte[fileNameLength];
                                System.arraycopy(res, 7, fileNameBytes, 0, fileNameLength);

                                // The bytes still to come are the declared length minus what this
                                // frame held after its first byte. A declared length of 2048 and a
                                // 40-byte frame leave 2048 - 40 + 1 = 2009.
                                fileSize = Integer.parseInt(lengthHex, 16) - res.length + 1;

                                buffer = new byte[fileSize];

                                String fileHeaderText = new String(fileNameBytes, StandardCharsets.UTF_8);
                                // The header text is cut to its outer braces and parsed. If it has
                                // "file_name", that becomes the name passed to onResult; otherwise
                                // the JSON text itself is kept as the name.
                                int start = fileHeaderText.indexOf('{');
                                int end = fileHeaderText.lastIndexOf('}');
                                fileName = fileHeaderText.substring(start, end + 1);

                                JSONObject fileNameObj = new JSONObject(fileName);

                                if (fileNameObj.has("file_name")) {

                                    fileName = fileNameObj.getString("file_name");
                                }

                                // Reports the size now known, with nothing received yet.
                                listener.onProgress("", 0, fileSize);

                                isSOF = true;
                            }

                        } else {

                            // No longer start of transmission...
                            if (res.length + buffPos >= fileSize) {

                                // The chunk that reaches or passes fileSize is taken as the last
                                // one: its final four bytes are the CRC32, and the rest is copied
                                // as data.
                                System.arraycopy(res, 0, buffer, buffPos, res.length - 4);
                                System.arraycopy(res, res.length - 4, crcProvided, 0, 4);
                                break;
                            }

                            System.arraycopy(res, 0, buffer, buffPos, res.length);

                            buffPos += res.length;

                            // Integer division by 1000, so 25600 of 102400 bytes shows as 25/102
                            // KB.
                            int currentDownloadSize = buffPos/1000;
                            int totalDownloadSize = fileSize/1000;

                            listener.onProgress("Downloading file... (" + currentDownloadSize + "/" + totalDownloadSize + " KB)", buffPos, fileSize);
                        }
                    }

                    // We should have all the bytes to validate CRC32...

                } catch (Exception e) {

                    SupportLog.log(e);
                    listener.onError("Failed to retrieve message: " + e.getLocalizedMessage());
                    return;
                }

                // All bytes received, now time to verify CRC32...
                byte[] crcInput = new byte[fileNameLengthBytes.length + fileNameBytes.length + buffer.length];
                // The CRC input is the two header-length bytes, the header and the whole buffer,
                // in that order, as buildFileData hashes them on upload.
                System.arraycopy(fileNameLengthBytes, 0, crcInput, 0, fileNameLengthBytes.length);
                System.arraycopy(fileNameBytes, 0, crcInput, fileNameLengthBytes.length, fileNameBytes.length);
                System.arraycopy(buffer, 0, crcInput, fileNameLengthBytes.length + fileNameBytes.length, buffer.length);

                if (!crc32Check(crcInput, crcProvided)) {

                    listener.onError("Failed to retrieve response from controller (CRC check failed).");
                    return;
                }

                // Successfully transferred file...
                listener.onResult(fileName, buffer, scope);
            }
        }).start();
    }

    /**
     * Asks the controller to simulate the given input by group and id. Success is judged from the
     * command reply alone, without waiting for an event.
     */
    public void input(final CommandListener listener, final Input input) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (!isGranted) {

                    listener.onError("App has not been given permission to access controller.\n");
                    return;
                }

                clearBuffer();

                byte[] res = sendInputCommand(input);

                if (res == null) {

                    listener.onError("Failed to send input command.");
                    return;
                }

                String resJSON = getResponseJSON(res);

                if (resJSON.equals("error")) {

                    listener.onError("Failed to parse response.");
                    return;
                }

                String error = hasError(resJSON);

                if (!error.equals("no_error")) {

                    listener.onError("Response error: " + error);
                    return;
                }

                if (!crc16Check(res, resJSON.getBytes())) {

                    listener.onError("Failed to retrieve response from controller (CRC check failed).");
                    return;
                }

                listener.onResult(input.getTitle() + " input test was successful.");
            }
        }).start();
    }

    /**
     * Writes get_events with total 0 and returns the first read, which validateEventMessage may
     * extend with further reads.
     */
    private byte[] sendGetEventsCommand() {

        try {

            JSONObject obj = new JSONObject();
            obj.put("command", "get_events");
            obj.put("total", 0);

            byte[] request16 = buildRequest16(obj.toString());
            int numBytesWritten = writeMessage(request16);

            if (numBytesWritten == Constants.INVALID_RESULT) {

                SupportLog.log("Failed to write GetEvents command to controller.");
                return null;
            }

            return readMessage();

        } catch (NullPointerException | JSONException e) {

            SupportLog.log(e);
        }

        return null;
    }

    /**
     * Returns the raw first read, or null on a failed write, a JSON error or an empty read;
     * framing is left to the caller.
     */
    private byte[] sendTestConnectionCommand() {

        try {

            JSONObject obj = new JSONObject();
            obj.put("command", "test_connection");

            byte[] request16 = buildRequest16(obj.toString());
            int numBytesWritten = writeMessage(request16);

            if (numBytesWritten == 0) {

                SupportLog.log("Failed to write TestConnection command to controller.");
                return null;
            }

            return readMessage();

        } catch (NullPointerException | JSONException e) {

            SupportLog.log(e);
        }

        return null;
    }

    private byte[] sendSyncClockCommand() {

        try {

            JSONObject obj = new JSONObject();
            obj.put("command", "set_time");

            Date date = new Date();
            // Dividing the millisecond time by 1000 truncates to whole seconds, so 12,999 ms
            // becomes 12.
            long time = date.getTime() / 1000;
            obj.put("UnixSecondsUTC", time);

            byte[] request16 = buildRequest16(obj.toString());
            int numBytesWritten = writeMessage(request16);

            if (numBytesWritten == 0) {

                SupportLog.log("Failed to write SyncClock command to controller.");
                return null;
            }

            // Provide a longer timeout...
            byte[] response = readMessage(Constants.RESPONSE_LENGTH, Constants.SYNC_CLOCK_TIMEOUT);

            if (response == null) {

                // If the long read returns nothing, up to six standard reads follow (i = 5 down to
                // 0), with a one second pause after each of the first five that come back empty.
                for (int i=5; i>=0; i--) {

                    response = readMessage();

                    if (response != null || i == 0) {

                        break;
                    }

                    Thread.sleep(1000);
                }
            }

            return response;

        } catch (NullPointerException | JSONException | InterruptedException e) {

            SupportLog.log(e);
        }

        return null;
    }

    private byte[] sendDebugLoggingCommand() {

        try {

            JSONObject obj = new JSONObject();
            obj.put("command", "debug_log");

            byte[] request16 = buildRequest16(obj.toString());
            int numBytesWritten = writeMessage(request16);

            if (numBytesWritten == 0) {

                SupportLog.log("Failed to write DebugLogging command to controller.");
                return null;
            }

            return readMessage();

        } catch (NullPointerException | JSONException e) {

            SupportLog.log(e);
        }

        return null;
    }

    private byte[] sendEchoCommand(String message) {

        try {

            JSONObject obj = new JSONObject();
            obj.put("command", "echo");
            obj.put("message", message);

            byte[] request16 = buildRequest16(obj.toString());
            int numBytesWritten = writeMessage(request16);

            if (numBytesWritten == 0) {

                SupportLog.log("Failed to write Echo command to controller.");
                return null;
            }

            return readMessage();

        } catch (NullPointerException | JSONException e) {

            SupportLog.log(e);
        }

        return null;
    }

    /**
     * Returns the write count. An empty scope sends the request without "type", which
     * fileTransferDownload uses for its follow-up polls. A null scope throws NullPointerException,
     * which is caught, giving Constants.INVALID_RESULT.
     */
    private int sendFileTransferCommand(String scope) {

        try {

            JSONObject obj = new JSONObject();
            obj.put("command", "file_transfer");

            if (!scope.equals("")) {

                obj.put("type", scope);
            }

            byte[] request16 = buildRequest16(obj.toString());
            return writeMessage(request16);

        } catch (NullPointerException | JSONException e) {

            SupportLog.log(e);
        }

        return Constants.INVALID_RESULT;
    }

    private byte[] sendInputCommand(Input input) {

        try {

            JSONObject obj = new JSONObject();
            obj.put("command", "simulate_input");
            obj.put("group", input.getGroupId());
            obj.put("id", input.getEnumId());

            byte[] request16 = buildRequest16(obj.toString());
            int numBytesWritten = writeMessage(request16);

            if (numBytesWritten == 0) {

                SupportLog.log("Failed to write SendInput command to controller.");
                return null;
            }

            return readMessage();

        } catch (NullPointerException | JSONException e) {

            SupportLog.log(e);
        }

        return null;
    }

    /**
     * Polls get_events up to four times, a second apart, and returns the first event in a reply
     * whose Data.Raw.type equals type, with its extended_data, if any, as the details. Every good
     * reply also goes through handleEventsResponse, so its events are broadcast as usual. Returns
     * null when nothing matches, and on an exception it also calls listener.onError.
     */
    public Event awaitEvent(CommandListener listener, int type) {

        try {

            int totalAttempts = 4;
            byte[] res;

            while (true) {

                // The request is sent before the attempt check, so the last pass writes a fifth
                // get_events whose reply sendGetEventsCommand reads and this loop discards.
                res = sendGetEventsCommand();

                if (totalAttempts == 0) {

                    break;
                }

                boolean isSuccess = true;

                if (res == null) {

                    isSuccess = false;
                }

                byte[] parsedMsg = res == null ? null : validateEventMessage(res);

                if (parsedMsg == null) {

                    isSuccess = false;
                }

                // With a null payload, getResponseJSON returns "error", and hasError then fails to
                // parse that and answers "no_error". isSuccess is already false, so the pass is
                // still skipped.
                String resJSON = getResponseJSON(parsedMsg);

                if (resJSON.equals("error")) {

                    isSuccess = false;
                }

                String error = hasError(resJSON);

                if (!error.equals("no_error")) {

                    isSuccess = false;
                }

                if (isSuccess) {

                    handleEventsResponse(resJSON);

                    try {

                        JSONObject resObj = new JSONObject(resJSON);

                        if (resObj.has("events")) {

                            JSONArray eventsArray = resObj.getJSONArray("events");

                            for (int i=0; i<eventsArray.length(); i++) {

                                if (eventsArray.getJSONObject(i).has("Data")) {

                                    JSONObject dataObj = eventsArray.getJSONObject(i).getJSONObject("Data");

                                    if (dataObj.has("Raw")) {

                                        JSONObject rawObj = dataObj.getJSONObject("Raw");

                                        if (rawObj.has("type")) {

                                            int eventType = rawObj.getInt("type");

                                            if (eventType == type) {

                                                Event event = new Event();

                                                if (rawObj.has("extended_data")) {

                                                    event.setDetails(rawObj.getJSONObject("extended_data").toString());
                                                }

                                                event.setType(eventType);
                                                return event;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {

                        SupportLog.log(e);
                    }
                }

                // Trace: the count drops 4, 3, 2, 1 and then 0, with a one second sleep after each
                // pass. The next pass breaks, so a failed wait takes about four seconds.
                totalAttempts--;
                Thread.sleep(1000);
            }

        } catch (Exception e) {

            SupportLog.log(e);
            listener.onError("Wait For Event Exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns the port's write result with a 3000 ms timeout, or Constants.INVALID_RESULT when
     * there is no port, it cannot be reopened or the write throws.
     */
    public int writeMessage(byte[] message) {

        try {

            if (usbSerialPort == null) {

                return Constants.INVALID_RESULT;
            }

            if (!usbSerialPort.isOpen()) {

                // openUsbSerialPort may put a different port object into usbSerialPort, so the
                // check below reads the field again.
                openUsbSerialPort();

                if (!usbSerialPort.isOpen()) {

                    return Constants.INVALID_RESULT;
                }
            }

            return usbSerialPort.write(message, 3000);

        } catch (Exception e) {

            SupportLog.log(e);
        }

        return Constants.INVALID_RESULT;
    }

    public byte[] readMessage() {

        return readMessage(Constants.RESPONSE_LENGTH, 3000);
    }

    /**
     * Reads once, up to bufferSize bytes, and returns a copy trimmed to the number read. Zero
     * bytes, no port and an exception all give null, so callers cannot tell a timeout from a
     * failed link.
     */
    public byte[] readMessage(int bufferSize, int timeout) {

        int numBytesRead = 0;
        byte[] buffer = new byte[bufferSize];

        try {

            if (usbSerialPort == null) {

                return null;
            }

            if (!usbSerialPort.isOpen()) {

                openUsbSerialPort();

                if (!usbSerialPort.isOpen()) {

                    return null;
                }
            }

            numBytesRead = usbSerialPort.read(buffer, timeout);

            if (numBytesRead == 0) {

                return null;
            }

        } catch (Exception e) {

            SupportLog.log(e);
            return null;
        }

        byte[] data = new byte[numBytesRead];
        System.arraycopy(buffer, 0, data, 0, numBytesRead);

        return data;
    }

    /**
     * Reads and discards data until a read returns 0 bytes or throws. Each read may wait up to
     * 3000 ms, and a device that keeps sending keeps it looping.
     */
    public void clearBuffer() {

        byte[] readBuffer = new byte[Constants.RESPONSE_LENGTH];
        int result = -1;

        try {

            if (usbSerialPort == null) {

                return;
            }

            if (!usbSerialPort.isOpen()) {

                openUsbSerialPort();

                if (!usbSerialPort.isOpen()) {

                    return;
                }
            }

            while (result != 0) {

                result = usbSerialPort.read(readBuffer, 3000);
            }

        } catch (Exception e) {

            SupportLog.log(e);
        }
    }

    /**
     * Frames a request as start byte, two length bytes, UTF-8 payload and a CRC16 of the payload.
     * The length counts payload plus the two CRC bytes, and both the length and the CRC are
     * written high byte first. A 34-byte JSON gives a length of 36 (bytes 0x00, 0x24) and a
     * 39-byte frame.
     */
    private byte[] buildRequest16(String message) {

        if (message == null || message.equals("error")) {

            SupportLog.log("Failed to build CRC16 request: invalid parameters.");
            return null;
        }

        byte[] commandString = message.getBytes(StandardCharsets.UTF_8);

        // (byte) keeps the low eight bits, so the two length bytes hold lengths up to 65535.
        int len = commandString.length+2;
        // 0xf8
        byte[] commandByte = {(byte) Constants.MESSAGE_START_BYTE, (byte) (len >> 8), (byte) len};

        // CRC16
        short crc = (short) Util.crc16(commandString, 0, commandString.length);
        byte[] crcBytes = new byte[2];
        Util.uint16_to_BE(crc, crcBytes, 0);

        byte[] finalBuffer = new byte[commandByte.length + commandString.length + crcBytes.length];
        System.arraycopy(commandByte, 0, finalBuffer, 0, commandByte.length);
        System.arraycopy(commandString, 0, finalBuffer, commandByte.length, commandString.length);
        System.arraycopy(crcBytes, 0, finalBuffer, commandByte.length + commandString.length, crcBytes.length);

        return finalBuffer;
    }

    /**
     * Builds the upload header frame: start byte, the four length bytes, the header-length bytes
     * and the header, with no checksum. The CRC32 follows the file data in buildFileData.
     */
    private byte[] buildRequest32(byte[] fileHeaderLength, byte[] messageLength, byte[] fileHeader) {

        if (fileHeaderLength == null || fileHeaderLength.length == 0) {

            SupportLog.log("Failed to build CRC32 request: fileHeaderLength parameter is invalid.");
            return null;
        }

        if (messageLength == null || messageLength.length == 0) {

            SupportLog.log("Failed to build CRC32 request: messageLength parameter is invalid.");
            return null;
        }

        if (fileHeader == null || fileHeader.length == 0) {

            SupportLog.log("Failed to build CRC32 request: fileHeader parameter is invalid.");
            return null;
        }

        // 0xf9
        byte[] commandByte = {(byte) Constants.FILE_TRANSFER_START_BYTE};

        byte[] finalBuffer = new byte[commandByte.length + messageLength.length + fileHeaderLength.length + fileHeader.length];
        System.arraycopy(commandByte, 0, finalBuffer, 0, commandByte.length);
        System.arraycopy(messageLength, 0, finalBuffer, commandByte.length, messageLength.length);
        System.arraycopy(fileHeaderLength, 0, finalBuffer, commandByte.length + messageLength.length, fileHeaderLength.length);
        System.arraycopy(fileHeader, 0, finalBuffer, commandByte.length + messageLength.length + fileHeaderLength.length, fileHeader.length);

        return finalBuffer;
    }

    /**
     * Appends a big-endian CRC32 over header length, header and file to the file bytes, so a
     * 1000-byte file becomes 1004 bytes. The cast to int keeps all 32 bits of CRC32.getValue().
     */
    private byte[] buildFileData(byte[] file, byte[] fileHeader, byte[] fileHeaderLength) {

        // CRC32
        CRC32 crc = new CRC32();
        crc.update(fileHeaderLength, 0, fileHeaderLength.length);
        crc.update(fileHeader, 0, fileHeader.length);
        crc.update(file, 0, file.length);

        byte[] crcStringBuffer = new byte[4];
        byte[] crcArray = ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();

        if (crcArray.length == 5) {

            System.arraycopy(crcArray, 1, crcStringBuffer, 0, 4);

        } else if (crcArray.length == 4) {

            System.arraycopy(crcArray, 0, crcStringBuffer, 0, crcArray.length);

        } else {

            return null;
        }

        byte[] finalBuffer = new byte[file.length + crcStringBuffer.length];
        System.arraycopy(file, 0, finalBuffer, 0, file.length);
        System.arraycopy(crcStringBuffer, 0, finalBuffer, file.length, crcStringBuffer.length);

        return finalBuffer;
    }

    /**
     * Takes the expected CRC from the last two bytes of res, so it accepts either a whole frame or
     * just the two CRC bytes. It compares that, as hex text, with a big-endian CRC16 of message.
     * Null or too-short inputs fail.
     */
    private boolean crc16Check(byte[] res, byte[] message) {

        if (res == null || res.length < 2) {

            SupportLog.log("CRC16 check failed: invalid res parameter.");
            return false;
        }

        if (message == null || message.length == 0) {

            SupportLog.log("CRC16 check failed: invalid message parameter.");
            return false;
        }

        // CRC16
        String providedCrcHex = Util.bytes2hex(res, false, res.length-2, 2);

        short crc = (short) Util.crc16(message, 0, message.length);
        byte[] computedCrc = new byte[2];
        Util.uint16_to_BE(crc, computedCrc, 0);
        String computedCrcHex = Util.bytes2hex(computedCrc);

        return providedCrcHex.equals(computedCrcHex);
    }

    /**
     * Hashes all of file and compares the four big-endian result bytes with crc as hex text. A
     * file shorter than four bytes or an empty crc fails.
     */
    private boolean crc32Check(byte[] file, byte[] crc) {

        if (file == null || file.length < 4) {

            SupportLog.log("CRC32 check failed: invalid file parameter.");
            return false;
        }

        if (crc == null || crc.length == 0) {

            SupportLog.log("CRC32 check failed: invalid crc parameter.");
            return false;
        }

        // CRC32
        CRC32 crc32 = new CRC32();
        crc32.update(file, 0, file.length);

        byte[] crcArray = ByteBuffer.allocate(4).putInt((int) crc32.getValue()).array();
        byte[] computedCrc = new byte[4];

        if (crcArray == null) {

            SupportLog.log("CRC32 check failed: crc failed to generate.");
            return false;

        } else if (crcArray.length == 5) {

            System.arraycopy(crcArray, 1, computedCrc, 0, 4);

        } else if (crcArray.length == 4) {

            System.arraycopy(crcArray, 0, computedCrc, 0, crcArray.length);

        } else {

            SupportLog.log("CRC32 check failed: invalid crc length (" + crcArray.length + ")");
            return false;
        }

        String computedCrcHex = Util.bytes2hex(computedCrc);
        String providedCrcHex = Util.bytes2hex(crc);

        return providedCrcHex.equals(computedCrcHex);
    }

    /**
     * Decodes the bytes as UTF-8 and keeps the text from the first '{' to the last '}', dropping
     * framing bytes on both sides. A reply with no '{' throws inside and yields the "error"
     * sentinel, which callers test before parsing.
     */
    private String getResponseJSON(byte[] res) {

        if (res == null || res.length == 0) {

            SupportLog.log("getResponseJSON() function failed: invalid res parameter.");
            return "error";
        }

        try {

            String responseText = new String(res, StandardCharsets.UTF_8);

            int start = responseText.indexOf('{');
            int end = responseText.lastIndexOf('}');

            return responseText.substring(start, end + 1);

        } catch (IndexOutOfBoundsException e) {

            SupportLog.log(e);
        }

        return "error";
    }

    /**
     * Returns the "error" field, or "no_error" both when there is none and when the text is not
     * valid JSON. Callers therefore have to rule out the "error" sentinel first.
     */
    private String hasError(String jsonString) {

        try {

            JSONObject jObjError = new JSONObject(jsonString);

            if (jObjError.has("error")) {

                String error = jObjError.getString("error");
                SupportLog.log("Response error: " + error);

                return error;
            }

        } catch (JSONException e) {

            SupportLog.log(e);
        }

        return "no_error";
    }

    /**
     * Debug helper that logs length, hex and UTF-8 text under the "flex20" tag.
     */
    private void print(String tag, byte[] msg) {

        Log.d("flex20", tag + " length: " + msg.length);
        Log.d("flex20", tag + " length hex: " + Util.bytes2hex(msg));
        Log.d("flex20", new String(msg, StandardCharsets.UTF_8));
    }

    /**
     * Runs on the Timer thread and only posts work, so each poll runs on the handler thread, not
     * the timer thread.
     */
    class GetEventsTimerTask extends TimerTask {

        public void run() {

            handler.post(new Runnable() {

                public void run() {

                    // Ticks are dropped while isLocked is set, and each exit path below clears it
                    // again.
                    if (isLocked) {

                        return;
                    }

                    isLocked = true;
                    isGetEventsRunning = true;

                    if (isSoftwareUpdating) {

                        // Trace at one tick per second: ticks 1 to 61 raise the count from 0 to
                        // 61, and tick 62 sees more than 60 and clears the flag, about a minute
                        // after it was set.
                        if (softwareUpdateAttemptCount > 60) {

                            softwareUpdateAttemptCount = 0;
                            isSoftwareUpdating = false;

                        } else {

                            softwareUpdateAttemptCount += 1;
                        }

                    } else {

                        softwareUpdateAttemptCount = 0;
                    }

                    if (!isUSBDeviceAttached()) {

                        isLocked = false;
                        return;
                    }

                    if (!isGranted) {

                        isLocked = false;
                        return;
                    }

                    // With an open port the tick polls; otherwise it only tries to open the port,
                    // so the first poll after opening comes one tick later.
                    if (usbSerialPort != null && usbSerialPort.isOpen()) {

                        getEvents();
                        isLocked = false;
                        return;
                    }

                    openUsbSerialPort();
                    isLocked = false;
                }
            });
        }
    }

    /**
     * Callbacks arrive on the transfer's worker thread, not the main thread.
     */
    public interface FileTransferListener {

        void onError(String error);
        void onProgress(String message, int currentLength, int maxLength);
        void onResult(String message, byte[] file, String scope);
    }

    /**
     * Used by the single-reply commands; callbacks arrive on their worker threads.
     */
    public interface CommandListener {

        void onError(String error);
        void onResult(String message);
    }
}
