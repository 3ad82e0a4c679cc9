// Stand-in for the door-access controller that FlexService talks to over USB serial (a CDC-ACM device, vendor 1317,
// product 42151). It answers the app's F8 (JSON) and F9 (file) frames from its own state: its clock, debug logging, the
// files it was sent, its firmware versions and the status built from stubs/host/resources/controller/controller.json.
// Tests and the start plug it in with attach(); ShadowControllerConnection carries the USB transfers to it.
package com.dormerex.stubs.controller;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dormerex.cyberlib.common.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FlexController {

    public static final int VENDOR_ID = 1317;
    public static final int PRODUCT_ID = 42151;

    /** FlexService reads into 10240-byte buffers, so every frame is kept to one read. */
    private static final int MAX_FRAME = 10240;
    private static final int CHUNK = 4096;
    private static final long DEBUG_LOG_MILLIS = 5 * 60 * 1000L;
    /** The app drops a stored status older than 30 s (SystemAsyncTask), so the status is also resent this often. */
    private static final long STATUS_PERIOD_MILLIS = 15000;
    /** Bytes of an unfinished frame are dropped when nothing follows for this long (FlexService waits 3 s before each command). */
    private static final long FRAME_GAP_MILLIS = 2000;
    private static final Pattern FIRMWARE = Pattern.compile("g2-flexII-(core|sys|vpagent)_(.+)_tgz\\.tgz\\.enc");
    private static final Pattern VERSION = Pattern.compile("\\d+-\\d+");
    /** Door input ids of simulate_input (the app's input types) and the status key that gives a door that input. */
    private static final Map<Integer, String> DOOR_INPUTS = new LinkedHashMap<>();
    /** TOML keys of an uploaded config and the CAW fields they set. */
    private static final Map<String, String> TOML_KEYS = new LinkedHashMap<>();

    static {
        DOOR_INPUTS.put(1, "RteEnum");
        DOOR_INPUTS.put(2, "DoorClosedSensorEnum");
        DOOR_INPUTS.put(3, "Switch1Enum");
        DOOR_INPUTS.put(4, "Switch2Enum");
        DOOR_INPUTS.put(5, "Button1Enum");
        DOOR_INPUTS.put(6, "Button2Enum");
        DOOR_INPUTS.put(7, "DeadboltEnum");
        DOOR_INPUTS.put(9, "IHSButtonEnum");
        TOML_KEYS.put("server", "Server");
        TOML_KEYS.put("account", "Account");
        TOML_KEYS.put("accountname", "AccountName");
        TOML_KEYS.put("timezoneidx", "TimeZoneIdx");
        TOML_KEYS.put("timezone", "TimeZoneStr");
        TOML_KEYS.put("timezonestr", "TimeZoneStr");
        TOML_KEYS.put("strictencmode", "StrictEncMode");
    }

    /** The controller plugged in now; ShadowControllerConnection sends the transfers of its connections here. */
    static volatile FlexController attached;
    /** As on a real bus, each plug-in gets the next device number, so connections to an earlier one stay dead. */
    private static int deviceNumber = 1;

    private final Context context;
    private final UsbDevice device;
    private final JSONObject status;
    private final long diskCapacity;
    private final long diskUsed;
    private final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private String configId;
    private byte[] fromHost = new byte[1024];
    private int received;
    private long lastByteMillis;
    private boolean statusDue = true;
    private long statusSentMillis;
    private long clockOffsetMillis;
    private long stoppedAt = -1;
    private long debugUntil;
    private boolean flashDrive;
    private String downloadName;
    private byte[] download;
    private byte[] diagnostics;

    private FlexController(Context context, JSONObject config) throws JSONException {
        this.context = context;
        this.status = config.getJSONObject("Status");
        this.configId = config.getString("ConfigId");
        this.diskCapacity = config.getLong("DiskCapacityBytes");
        this.diskUsed = config.getLong("DiskUsedBytes");
        this.clockOffsetMillis = config.getLong("ClockDriftSeconds") * 1000;
        this.device = buildDevice(config.getJSONObject("Usb"), getSerial());
        log("power on");
    }

    // ---- plugging in -------------------------------------------------------------------------------------------------

    /**
     * Plugs a new controller in, as the system does when the user allows the app to use it: the device is listed by
     * UsbManager with the app's permission granted, and ACTION_USB_DEVICE_ATTACHED is broadcast. Needs
     * ShadowControllerConnection among the Robolectric shadows.
     */
    public static FlexController attach(Context context) {
        try (InputStream in = FlexController.class.getResourceAsStream("/controller/controller.json")) {
            FlexController controller = new FlexController(context.getApplicationContext(),
                    new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            if (!(Shadow.extract(new UsbDeviceConnection(controller.device)) instanceof ShadowControllerConnection)) {
                throw new IllegalStateException("add @Config(shadows = ShadowControllerConnection.class), or list it in robolectric.properties");
            }
            Shadows.shadowOf(controller.usbManager()).addOrUpdateUsbDevice(controller.device, true);
            attached = controller;
            controller.context.sendBroadcast(controller.getAttachedIntent());
            return controller;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("controller/controller.json: " + e, e);
        }
    }

    /** Unplugs it: UsbManager no longer lists it and ACTION_USB_DEVICE_DETACHED is broadcast. */
    public void detach() {
        Shadows.shadowOf(usbManager()).removeUsbDevice(device);
        if (attached == this) {
            attached = null;
        }
        toHost.clear();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The intent the system gives the activity that filters for this device (MainActivity.onNewIntent when it runs). */
    public Intent getAttachedIntent() {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static UsbDevice buildDevice(JSONObject usb, final String serial) throws JSONException {
        UsbEndpoint notify = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 32);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {notify});
        UsbInterface data = new UsbInterface(1, 0, "CDC ACM Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "Serial", 0xC0, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        String name = String.format(Locale.US, "%s/%03d", usb.getString("Bus"), ++deviceNumber);
        return new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_COMM, 0, 0,
                usb.getString("Manufacturer"), usb.getString("ProductName"), usb.getString("Version"),
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    // ---- USB transfers (called by ShadowControllerConnection) -------------------------------------------------------

    /** Bytes the app sent on the bulk OUT endpoint; each complete frame is answered before this returns. */
    synchronized int write(byte[] buffer, int offset, int length) {
        long now = System.currentTimeMillis();
        if (received > 0 && now - lastByteMillis > FRAME_GAP_MILLIS) {
            log("dropped " + received + " bytes of an unfinished frame");
            received = 0;
        }
        lastByteMillis = now;
        if (received + length > fromHost.length) {
            fromHost = Arrays.copyOf(fromHost, Math.max(2 * fromHost.length, received + length));
        }
        System.arraycopy(buffer, offset, fromHost, received, length);
        received += length;
        int used;
        while (received > 0 && (used = takeFrame(fromHost, received)) > 0) {
            System.arraycopy(fromHost, used, fromHost, 0, received - used);
            received -= used;
        }
        return length;
    }

    /** One bulk IN transfer: the next frame (or what fits of it), or -1 when nothing comes within the timeout. */
    int read(byte[] buffer, int offset, int length, int timeoutMillis) {
        try {
            byte[] next = timeoutMillis > 0 ? toHost.poll(timeoutMillis, TimeUnit.MILLISECONDS) : toHost.take();
            if (next == null) {
                return -1;
            }
            if (next.length > length) {
                toHost.addFirst(Arrays.copyOfRange(next, length, next.length));
                next = Arrays.copyOf(next, length);
            }
            System.arraycopy(next, 0, buffer, offset, next.length);
            return next.length;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** The app opened the port: its first get_events gets the status. */
    synchronized void portOpened() {
        statusDue = true;
    }

    /** Handles the frame at the start of data's first count bytes; returns the bytes it used, or 0 when it is not complete yet. */
    private int takeFrame(byte[] data, int count) {
        int first = data[0] & 0xFF;
        if (first == 0xF8) {
            if (count < 3) {
                return 0;
            }
            int jsonLength = ((data[1] & 0xFF) << 8 | (data[2] & 0xFF)) - 2;
            if (jsonLength < 0) {
                return 1;
            }
            if (count < jsonLength + 5) {
                return 0;
            }
            byte[] crc = new byte[2];
            Util.uint16_to_BE((short) Util.crc16(data, 3, jsonLength), crc, 0);
            if (crc[0] != data[3 + jsonLength] || crc[1] != data[4 + jsonLength]) {
                log("CRC16 mismatch in a request");
                reply(error("CRC16 check failed"));
            } else {
                command(new String(data, 3, jsonLength, StandardCharsets.UTF_8));
            }
            return jsonLength + 5;
        }
        if (first == 0xF9) {
            if (count < 5) {
                return 0;
            }
            int length = ByteBuffer.wrap(data, 1, 4).getInt();
            if (length < 0) {
                return 1;
            }
            if (count < 5 + length) {
                return 0;
            }
            upload(Arrays.copyOfRange(data, 5, 5 + length));
            return 5 + length;
        }
        int next = 1;
        while (next < count && (data[next] & 0xFF) != 0xF8 && (data[next] & 0xFF) != 0xF9) {
            next++;
        }
        log("skipped " + next + " bytes outside a frame");
        return next;
    }

    private void command(String json) {
        try {
            JSONObject request = new JSONObject(json);
            String command = request.optString("command");
            if (isDebugLogging() || !command.equals("get_events")) {
                log("request " + json);
            }
            switch (command) {
                case "get_events":
                    getEvents(request.optInt("total"));
                    break;
                case "test_connection":
                    testConnection();
                    break;
                case "set_time":
                    setTime(request.getLong("UnixSecondsUTC"));
                    break;
                case "debug_log":
                    debugLog();
                    break;
                case "echo":
                    reply(new JSONObject().put("message", request.optString("message")));
                    break;
                case "file_transfer":
                    fileTransfer(request.optString("type"));
                    break;
                case "simulate_input":
                    simulateInput(request.getInt("group"), request.getInt("id"));
                    break;
                default:
                    reply(error("unknown command: " + command));
            }
        } catch (JSONException e) {
            reply(error("invalid request: " + e.getMessage()));
        }
    }

    // ---- commands ----------------------------------------------------------------------------------------------------

    /** As many queued events as fit in one read, oldest first; the status last when it changed or is 15 s old. */
    private void getEvents(int total) throws JSONException {
        JSONArray list = new JSONArray();
        int taken = 0;
        while (taken < events.size() && (total == 0 || taken < total)) {
            list.put(events.get(taken));
            if (frameLength(list) > MAX_FRAME) {
                list.remove(taken);
                break;
            }
            taken++;
        }
        events.subList(0, taken).clear();
        if ((statusDue || System.currentTimeMillis() - statusSentMillis >= STATUS_PERIOD_MILLIS) && events.isEmpty()) {
            list.put(statusEvent());
            if (frameLength(list) > MAX_FRAME) {
                list.remove(list.length() - 1);
            } else {
                statusDue = false;
                statusSentMillis = System.currentTimeMillis();
            }
        }
        reply(new JSONObject().put("events", list));
    }

    private static int frameLength(JSONArray list) throws JSONException {
        return new JSONObject().put("events", list).toString().getBytes(StandardCharsets.UTF_8).length + 6;
    }

    /** Checks that it has a server and that the server's host name resolves; event 3 says whether it is online. */
    private void testConnection() throws JSONException {
        String server = status.getJSONObject("CAW").optString("Server");
        String problem = null;
        if (server.isEmpty()) {
            problem = "no server configured";
        } else {
            try {
                URI uri = URI.create(server.contains("://") ? server : "https://" + server);
                if (uri.getHost() == null) {
                    problem = "invalid server address " + server;
                } else {
                    InetAddress.getByName(uri.getHost());
                }
            } catch (IOException | IllegalArgumentException e) {
                problem = "cannot resolve " + server + ": " + e.getMessage();
            }
        }
        JSONObject details = new JSONObject().put("online", problem == null).put("server", server);
        if (problem != null) {
            details.put("error", problem);
        }
        queueEvent(3, 0, details);
        reply(new JSONObject().put("command", "test_connection").put("server", server));
    }

    /** Sets its clock to the app's time; event 505 gives how far it was off. */
    private void setTime(long unixSeconds) throws JSONException {
        long drift = Math.round((now() - unixSeconds * 1000) / 1000.0);
        stoppedAt = -1;
        clockOffsetMillis = unixSeconds * 1000 - System.currentTimeMillis();
        queueEvent(505, 0, new JSONObject().put("drift_seconds", drift));
        statusDue = true;
        reply(new JSONObject().put("command", "set_time").put("UnixSecondsUTC", unixSeconds));
    }

    /** Turns debug logging on for 5 minutes; event 4's "enabled" says whether it was on already. */
    private void debugLog() throws JSONException {
        boolean enabled = isDebugLogging();
        if (!enabled) {
            debugUntil = now() + DEBUG_LOG_MILLIS;
        }
        queueEvent(4, 0, new JSONObject().put("enabled", enabled));
        reply(new JSONObject().put("command", "debug_log").put("until", utc(debugUntil)));
    }

    /** With a type: makes that file ready. Without (the app's poll): sends the ready file, start frame then chunks. */
    private void fileTransfer(String type) throws JSONException {
        if (!type.isEmpty()) {
            if (!type.equals("diags")) {
                reply(error("unknown file transfer type: " + type));
                return;
            }
            downloadName = "diags_" + getSerial() + "_" + new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(now())) + ".zip";
            download = diagnosticsFile();
            reply(new JSONObject().put("command", "file_transfer").put("type", type).put("file_name", downloadName)
                    .put("size", download.length));
            return;
        }
        if (download == null) {
            reply(error("no file transfer in progress"));
            return;
        }
        byte[] header = new JSONObject().put("file_name", downloadName).toString().getBytes(StandardCharsets.UTF_8);
        toHost.add(ByteBuffer.allocate(7 + header.length).put((byte) 0xF9).putInt(2 + header.length + download.length + 4)
                .putShort((short) header.length).put(header).array());
        int pos = 0;
        while (download.length - pos > CHUNK) {
            toHost.add(Arrays.copyOfRange(download, pos, pos + CHUNK));
            pos += CHUNK;
        }
        toHost.add(ByteBuffer.allocate(download.length - pos + 4).put(download, pos, download.length - pos)
                .putInt((int) crc32(header, download)).array());
        log("sent " + downloadName + " (" + download.length + " bytes)");
        diagnostics = download;
        download = null;
        queueEvent(511, 0, new JSONObject().put("file_name", downloadName));
    }

    /** Presses a door's input (or a system input: 10 Aux In, 11 Tamper, 12 UPS); event 575 records it. */
    private void simulateInput(int group, int id) throws JSONException {
        JSONObject door = door(group);
        boolean known = group == 0 ? id >= 10 && id <= 12 : door != null && DOOR_INPUTS.containsKey(id) && door.has(DOOR_INPUTS.get(id));
        if (!known) {
            reply(error("group " + group + " has no input " + id));
            return;
        }
        if (door != null && (id == 1 || id == 2)) {
            door.put("OpenTime", utc(now()));
            statusDue = true;
        }
        queueEvent(575, group, new JSONObject().put("input", id).put("simulated", true));
        reply(new JSONObject().put("command", "simulate_input").put("group", group).put("id", id));
    }

    private JSONObject door(int group) throws JSONException {
        JSONObject doors = status.getJSONObject("Doors");
        return doors.optJSONObject(String.valueOf(group));
    }

    /** An F9 upload: HL, the {"file_name"} header, the file and its CRC32. A config is applied, firmware installed. */
    private void upload(byte[] body) {
        try {
            int headerLength = (body[0] & 0xFF) << 8 | (body[1] & 0xFF);
            byte[] header = Arrays.copyOfRange(body, 2, 2 + headerLength);
            byte[] file = Arrays.copyOfRange(body, 2 + headerLength, body.length - 4);
            long crc = ByteBuffer.wrap(body, body.length - 4, 4).getInt() & 0xFFFFFFFFL;
            if (crc != crc32(header, file)) {
                reply(error("CRC32 check failed"));
                return;
            }
            String name = new JSONObject(new String(header, StandardCharsets.UTF_8)).getString("file_name");
            Matcher firmware = FIRMWARE.matcher(name);
            if (!name.endsWith(".toml") && !firmware.matches()) {
                reply(error("unknown file " + name));
                return;
            }
            files.put(name, file);
            log("received " + name + " (" + file.length + " bytes)");
            if (firmware.matches()) {
                installFirmware(firmware.group(1), firmware.group(2));
            } else {
                applyConfig(name, file);
            }
            reply(new JSONObject().put("file_name", name).put("size", file.length)
                    .put("crc32", String.format(Locale.US, "%08x", crc)));
        } catch (JSONException | RuntimeException e) {
            reply(error("invalid file transfer: " + e.getMessage()));
        }
    }

    private void installFirmware(String component, String version) throws JSONException {
        queueEvent(5, 0, new JSONObject().put("package", "g2-flexII-" + component).put("version", version));
        if (!VERSION.matcher(version).matches()) {
            queueEvent(501, 0, new JSONObject().put("package", "g2-flexII-" + component).put("error", "bad version " + version));
            return;
        }
        JSONArray packages = status.getJSONArray("PackageVersions");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString("NAME").equals("g2-flexII-" + component)) {
                packages.getJSONObject(i).put("VERS", version);
            }
        }
        queueEvent(502, 0, new JSONObject().put("package", "g2-flexII-" + component).put("version", version));
        statusDue = true;
    }

    /** Reads "key = value" lines of the TOML (any table) and sets the CAW fields they name. */
    private void applyConfig(String name, byte[] file) throws JSONException {
        JSONObject caw = status.getJSONObject("CAW");
        for (String line : new String(file, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            String field = TOML_KEYS.get(line.substring(0, eq).replaceAll("[\\s\"_]", "").toLowerCase(Locale.US));
            String value = line.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
            if (field == null) {
                continue;
            }
            if (field.equals("Account") || field.equals("TimeZoneIdx")) {
                caw.put(field, Integer.parseInt(value));
            } else if (field.equals("StrictEncMode")) {
                caw.put(field, Boolean.parseBoolean(value));
            } else {
                caw.put(field, value);
            }
        }
        configId = String.format(Locale.US, "%08x", crc32(new byte[0], file));
        queueEvent(527, 0, new JSONObject().put("file_name", name).put("config_id", configId));
        statusDue = true;
    }

    // ---- things done to the controller itself (tests use these for the events they cause) ---------------------------

    /** Memory use in percent: crossing 90 % makes event 507 (low memory), going back under it 508. */
    public synchronized void setMemUsage(double percent) throws JSONException {
        double before = status.getDouble("MemUsage");
        status.put("MemUsage", percent);
        if (before < 90 && percent >= 90) {
            queueEvent(507, 0, new JSONObject().put("mem_usage", percent));
        } else if (before >= 90 && percent < 90) {
            queueEvent(508, 0, new JSONObject().put("mem_usage", percent));
        }
        statusDue = true;
    }

    /** A USB flash drive put into (509) or taken out of (510) the controller. */
    public synchronized void setFlashDrive(boolean inserted) throws JSONException {
        if (inserted != flashDrive) {
            flashDrive = inserted;
            queueEvent(inserted ? 509 : 510, 0, new JSONObject().put("inserted", inserted));
            statusDue = true;
        }
    }

    /** Its clock stops (event 506) until the next set_time. */
    public synchronized void stopClock() throws JSONException {
        stoppedAt = now();
        queueEvent(506, 0, new JSONObject().put("stopped_at", utc(stoppedAt)));
        statusDue = true;
    }

    /** The reset button: back to factory settings (event 503), with no server or account. */
    public synchronized void factoryReset() throws JSONException {
        status.put("CAW", new JSONObject().put("Serial", getSerial()));
        configId = "";
        debugUntil = 0;
        queueEvent(503, 0, new JSONObject());
        statusDue = true;
    }

    /** A restart (event 504). */
    public synchronized void restart() throws JSONException {
        log("restart");
        queueEvent(504, 0, new JSONObject());
        statusDue = true;
    }

    /** A fault inside the controller (event 531). */
    public synchronized void systemError(String message) throws JSONException {
        log("system error: " + message);
        queueEvent(531, 0, new JSONObject().put("error", message));
    }

    // ---- state for tests -------------------------------------------------------------------------------------------

    public synchronized String getSerial() {
        return status.optJSONObject("CAW").optString("Serial");
    }

    /** How far its clock is ahead of this machine's (negative when behind), in seconds. */
    public synchronized long getClockDriftSeconds() {
        return Math.round((now() - System.currentTimeMillis()) / 1000.0);
    }

    public synchronized boolean isDebugLogging() {
        return now() < debugUntil;
    }

    /** The files it was sent, by name, in the order they came. */
    public synchronized Map<String, byte[]> getReceivedFiles() {
        return new LinkedHashMap<>(files);
    }

    /** Version of "core", "sys" or "vpagent", in major-minor form. */
    public synchronized String getFirmwareVersion(String component) throws JSONException {
        JSONArray packages = status.getJSONArray("PackageVersions");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString("NAME").equals("g2-flexII-" + component)) {
                return packages.getJSONObject(i).getString("VERS");
            }
        }
        return null;
    }

    /** The last diagnostics file it sent, or null. */
    public synchronized byte[] getSentDiagnostics() {
        return diagnostics;
    }

    /** The status JSON it reports now (the text inside its status event). */
    public synchronized String getStatusJson() throws JSONException {
        return statusJson().toString();
    }

    // ---- helpers -----------------------------------------------------------------------------------------------------

    private long now() {
        return stoppedAt >= 0 ? stoppedAt : System.currentTimeMillis() + clockOffsetMillis;
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private void log(String line) {
        log.add(utc(now()) + " " + line);
    }

    private void queueEvent(int type, int group, JSONObject details) throws JSONException {
        events.add(event(type, group, details));
        log("event " + type + " group " + group + " " + details);
    }

    private JSONObject event(int type, int group, JSONObject details) throws JSONException {
        long time = now();
        JSONObject raw = new JSONObject().put("type", type).put("group", group).put("config_id", configId)
                .put("person_id", 0).put("cyberkey_serial", "").put("port_index", 0).put("extended_data", details)
                .put("Time_utc", utc(time));
        return new JSONObject().put("Timestamp", time / 1000).put("Data", new JSONObject().put("Raw", raw));
    }

    /** Type 2: its status as a JSON string in extended_data.status. */
    private JSONObject statusEvent() throws JSONException {
        return event(2, 0, new JSONObject().put("status", statusJson().toString()));
    }

    private JSONObject statusJson() throws JSONException {
        JSONObject json = new JSONObject(status.toString());
        long stored = diskUsed;
        for (byte[] file : files.values()) {
            stored += file.length;
        }
        json.put("DiskUsage", Math.round(1000.0 * stored / diskCapacity) / 10.0);
        json.put("CurrentIP", "addr:" + InetAddress.getLoopbackAddress().getHostAddress());
        JSONArray modules = json.getJSONArray("Modules");
        for (int i = 0; i < modules.length(); i++) {
            modules.getJSONObject(i).put("LastContact", utc(now()));
        }
        return json;
    }

    private void reply(JSONObject json) {
        String text = json.toString();
        while (true) {
            byte[] payload = text.getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[payload.length + 5];
            frame[0] = (byte) 0xF8;
            Util.uint16_to_BE(payload.length + 2, frame, 1);
            System.arraycopy(payload, 0, frame, 3, payload.length);
            Util.uint16_to_BE((short) Util.crc16(payload, 0, payload.length), frame, frame.length - 2);
            // FlexService cuts the JSON out of a read at its first '{' and last '}', so neither may be a LEN or CRC byte.
            if (!isBrace(frame[1]) && !isBrace(frame[2]) && !isBrace(frame[frame.length - 2]) && !isBrace(frame[frame.length - 1])) {
                toHost.add(frame);
                return;
            }
            text = "{ " + text.substring(1);
        }
    }

    private static boolean isBrace(byte b) {
        return b == '{' || b == '}';
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long crc32(byte[] header, byte[] file) {
        CRC32 crc = new CRC32();
        crc.update(new byte[] {(byte) (header.length >> 8), (byte) header.length});
        crc.update(header);
        crc.update(file);
        return crc.getValue();
    }

    /** A zip of its status, log and received files. */
    private byte[] diagnosticsFile() throws JSONException {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            list.append(file.getKey()).append(' ').append(file.getValue().length).append('\n');
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                addEntry(zip, "status.json", statusJson().toString(2));
                addEntry(zip, "controller.log", String.join("\n", log) + "\n");
                addEntry(zip, "files.txt", list.toString());
                zip.setComment("controller " + getSerial());
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addEntry(ZipOutputStream zip, String name, String text) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(now());
        zip.putNextEntry(entry);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
