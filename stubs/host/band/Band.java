/*
 * Stand-in for the wristband ("the band"), run inside the Robolectric host. It advertises through
 * Robolectric's Bluetooth shadows (a scan result on ShadowBluetoothLeScanner, a GATT connection
 * interceptor on its ShadowBluetoothDevice), serves the GATT service BluetoothLeService talks to,
 * answers that service's frames (the protocol is described in BluetoothLeService) from the state it
 * keeps, and keeps what it was sent so a test can read it back. Its records come from a data file:
 * stubs/host/band/band.txt, or the file named by -Dband.data. Further GATT services (the firmware
 * update one) can be served beside its own with addService.
 */
package band;

import static com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Band {

    public static final String DATA_FILE = "stubs/host/band/band.txt";

    /** A further GATT service of the band: it sees what the phone writes to its characteristics. */
    public interface Server {
        void onWrite(Band band, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
    }

    /** One recorded minute (kind RECORD_*, values as in the E5 frame; a sleep minute has b = 1). */
    public static class Record {
        public final long time;
        public final int kind, a, b, c;

        Record(long time, int kind, int a, int b, int c) {
            this.time = time;
            this.kind = kind;
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }

    public static class Session {
        public final long start;
        public final int type, seconds, metres, steps, kcal;

        Session(long start, int type, int seconds, int metres, int steps, int kcal) {
            this.start = start;
            this.type = type;
            this.seconds = seconds;
            this.metres = metres;
            this.steps = steps;
            this.kcal = kcal;
        }
    }

    public static class Alarm {
        public boolean on, smart;
        public int hour, minute, days;
    }

    public static class Message {
        public final int kind;
        public final String title, body;

        Message(int kind, String title, String body) {
            this.kind = kind;
            this.title = title;
            this.body = body;
        }
    }


    // what it is
    public String name = "Smart Watch";
    public String address = "C0:1D:2E:3F:4A:5B";
    public String version = "JJT_S4A_V012";
    public int battery = 80;
    public int rssi = -58;
    public int liveHeart = 75, liveSystolic = 120, liveDiastolic = 80;

    // what it recorded (times in seconds)
    public final List<Record> records = new ArrayList<>();
    public final List<Session> sessions = new ArrayList<>();

    // what it was sent
    public final List<byte[]> received = new ArrayList<>();
    public long clock;
    public int temperatureFlags, temperature;
    public boolean finding;
    public int findCount;
    public int mode = -1;
    public int gender, height, weight, stride, goalSteps, goalSleep, distanceUnit;
    public String birthday;
    public final Alarm[] alarms = { null, new Alarm(), new Alarm(), new Alarm(), new Alarm() };
    public int screenSeconds;
    public boolean dnd;
    public String dndStart, dndEnd;
    public boolean heartAlarm, pressureAlarm;
    public int heartHigh, pressureHigh, pressureLow;
    public int heartInterval;
    public boolean female;
    public int femaleLength, femalePeriod, childSex;
    public String femaleStart, femaleDue, childBirthday;
    public int sensor;
    public int sportMode, sportCount;
    public int gpsType, gpsStatus, gpsSeconds, gpsMetres;
    public final List<Message> messages = new ArrayList<>();

    // how it behaves
    public final Set<Integer> refused = new HashSet<>();
    public boolean silent;
    /** Pause between the frames of a history transfer, in ms of looper time. */
    public long frameDelay;
    private boolean inRange = true;
    private int breakOffAfter = -1;

    private BluetoothDevice device;
    private Handler handler;
    private BluetoothGattCharacteristic write, notify;
    private final Map<BluetoothGattService, Server> servers = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final Map<Integer, ByteArrayOutputStream> messageParts = new HashMap<>();
    private Transfer transfer;

    /** Installs a band with the data file's records and lets BluetoothLeService run. */
    public static Band install() {
        try {
            return install(new String(Files.readAllBytes(Paths.get(System.getProperty("band.data", DATA_FILE))), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs a band with the given data (the data file's format). */
    public static Band install(String data) {
        Band band = new Band();
        band.load(data);
        band.attach();
        return band;
    }

    private void attach() {
        handler = new Handler(Looper.getMainLooper());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        BluetoothGattService service = new BluetoothGattService(UUID_BAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(UUID_BAND_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID_BAND_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        servers.put(service, (band, gatt, characteristic, value) -> onFrame(gatt, value));

        // advertising data: flags, then the complete local name
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] ad = new byte[5 + nameBytes.length];
        ad[0] = 2;
        ad[1] = 0x01;
        ad[2] = 0x06;
        ad[3] = (byte) (nameBytes.length + 1);
        ad[4] = 0x09;
        System.arraycopy(nameBytes, 0, ad, 5, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(ad), rssi, SystemClock.elapsedRealtimeNanos()));

        ShadowServices.run(BluetoothLeService.class);
    }

    /** Serves a further GATT service on the connections made from now on. */
    public void addService(BluetoothGattService service, Server server) {
        servers.put(service, server);
    }

    /** Sends a notification on one connection, if the phone turned notifications on for it. */
    public void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        for (Link link : new ArrayList<>(links)) {
            if (link.gatt == gatt && link.notifying.contains(characteristic)) {
                characteristic.setValue(value);
                link.app.onCharacteristicChanged(gatt, characteristic, value);
            }
        }
    }

    /** In range the band takes connections; out of range it drops them and takes none. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            for (Link link : new ArrayList<>(links)) {
                drop(link);
            }
        }
    }

    /** The next history transfer breaks off (the link drops) after this many frames. */
    public void breakOffAfter(int frames) {
        breakOffAfter = frames;
    }

    /** Steps taken now: recorded in this minute and reported as today's count. */
    public void walk(int steps) {
        records.add(new Record(System.currentTimeMillis() / 1000, RECORD_STEPS, steps, 0, 0));
        event(EV_STEPS, todaySteps() >> 16, todaySteps() >> 8, todaySteps());
    }

    /** A press of the camera (KEY_CAMERA) or SOS (KEY_SOS) key. */
    public void pressKey(int key) {
        event(EV_KEY, key);
    }

    public void setBattery(int battery) {
        this.battery = battery;
        event(EV_BATTERY, battery);
    }

    public int todaySteps() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long from = c.getTimeInMillis() / 1000;
        long now = System.currentTimeMillis() / 1000;
        int steps = 0;
        for (Record r : records) {
            if (r.kind == RECORD_STEPS && r.time >= from && r.time <= now) {
                steps += r.a;
            }
        }
        return steps;
    }

    // ---- connections

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : servers.keySet()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        // the link comes up a moment later, as over the air
        handler.post(() -> {
            if (inRange && !shadow.isClosed()) {
                links.add(link);
                gatt.connect();
            }
        });
    }

    private void drop(Link link) {
        gone(link);
        link.app.onConnectionStateChange(link.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    // with the phone gone the band stops measuring and counting
    private void gone(Link link) {
        links.remove(link);
        if (links.isEmpty()) {
            handler.removeCallbacks(heartTick);
            handler.removeCallbacks(pressureReading);
            handler.removeCallbacks(sportTick);
            sensor = 0;
            sportMode = 0;
        }
    }

    /** Sits between the phone's GATT and its callback: it sees the writes and passes everything on. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gone(this);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            Server server = servers.get(c.getService());
            if (server != null) {
                handler.post(() -> server.onWrite(Band.this, g, c, value));
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (UUID_CLIENT_CONFIG.equals(d.getUuid())) {
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    notifying.remove(d.getCharacteristic());
                } else {
                    notifying.add(d.getCharacteristic());
                }
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    // ---- the band's own protocol

    private void send(BluetoothGatt gatt, int op, int... payload) {
        byte[] f = new byte[payload.length + 2];
        f[0] = (byte) op;
        f[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[i + 2] = (byte) payload[i];
        }
        notify(gatt, notify, f);
    }

    /** An unasked frame, to every connection of the phone's band service. */
    private void event(int op, int... payload) {
        for (Link link : new ArrayList<>(links)) {
            send(link.gatt, op, payload);
        }
    }

    private void onFrame(BluetoothGatt gatt, byte[] f) {
        received.add(f);
        int op = f[0] & 0xFF;
        int[] p = new int[f[1] & 0xFF];
        for (int i = 0; i < p.length; i++) {
            p[i] = f[i + 2] & 0xFF;
        }
        if (silent) {
            return;
        }
        if (refused.contains(op)) {
            send(gatt, op, STATUS_REFUSED);
            return;
        }
        switch (op) {
            case OP_INFO:
                byte[] v = version.getBytes(StandardCharsets.US_ASCII);
                int[] info = new int[14];
                info[1] = battery;
                for (int i = 0; i < 12; i++) {
                    info[i + 2] = v[i];
                }
                send(gatt, OP_INFO, info);
                int steps = todaySteps();
                send(gatt, EV_STEPS, steps >> 16, steps >> 8, steps);
                return;
            case OP_CLOCK:
                Calendar c = Calendar.getInstance();
                c.set(p[0] << 8 | p[1], p[2] - 1, p[3], p[4], p[5], p[6]);
                clock = c.getTimeInMillis() / 1000 * 1000;
                break;
            case OP_TEMP:
                temperatureFlags = p[1];
                temperature = (byte) p[2];
                break;
            case OP_FIND:
                finding = p[0] == 0x01;
                if (finding) {
                    findCount++;
                }
                break;
            case OP_MODE:
                mode = p[0];
                break;
            case OP_PERSONAL:
                gender = p[0];
                height = p[1];
                weight = p[2];
                stride = p[3];
                birthday = String.format("%04d-%02d-%02d", p[4] << 8 | p[5], p[6], p[7]);
                goalSteps = p[8] << 16 | p[9] << 8 | p[10];
                goalSleep = p[11] << 8 | p[12];
                distanceUnit = p[13];
                break;
            case OP_ALARM:
                Alarm alarm = alarms[p[0]];
                alarm.on = p[1] == 1;
                alarm.hour = p[2];
                alarm.minute = p[3];
                alarm.smart = p[4] == 1;
                alarm.days = p[5];
                break;
            case OP_PARAMS:
                screenSeconds = p[0];
                dnd = p[1] == 1;
                dndStart = String.format("%02d:%02d", p[2], p[3]);
                dndEnd = String.format("%02d:%02d", p[4], p[5]);
                distanceUnit = p[6];
                break;
            case OP_THRESHOLD:
                int high = p[2] << 8 | p[3];
                int low = p[4] << 8 | p[5];
                // the band takes only values it can alarm on
                if (p[0] == 1 ? high < 60 || high > 200 : high < 100 || high > 280 || low < 30 || low > 100) {
                    send(gatt, op, STATUS_REFUSED);
                    return;
                }
                if (p[0] == 1) {
                    heartAlarm = p[1] == 1;
                    heartHigh = high;
                } else {
                    pressureAlarm = p[1] == 1;
                    pressureHigh = high;
                    pressureLow = low;
                }
                break;
            case OP_SENSOR:
                handler.removeCallbacks(heartTick);
                handler.removeCallbacks(pressureReading);
                sensor = p[1] == 1 ? p[0] : 0;
                if (sensor == 1) {
                    handler.postDelayed(heartTick, 1000);
                } else if (sensor == 2) {
                    handler.postDelayed(pressureReading, 3000);
                }
                break;
            case OP_SPORT:
                handler.removeCallbacks(sportTick);
                sportMode = p[1] == 1 ? p[0] : 0;
                sportCount = 0;
                if (sportMode != 0) {
                    handler.postDelayed(sportTick, 1000);
                }
                break;
            case OP_GPS:
                gpsType = p[0];
                gpsStatus = p[1];
                gpsSeconds = p[2] << 16 | p[3] << 8 | p[4];
                gpsMetres = p[5] << 16 | p[6] << 8 | p[7];
                if (gpsStatus == 1) {
                    send(gatt, OP_GPS, STATUS_OK);
                    send(gatt, EV_SPORT, gpsType, 0, 0, liveHeart);
                    return;
                }
                break;
            case OP_HISTORY:
                if (p.length == 0) {
                    if (transfer != null) {
                        transfer.stopped = true;
                    }
                } else {
                    long since = (long) p[1] << 24 | p[2] << 16 | p[3] << 8 | p[4];
                    transfer = new Transfer(gatt, p[0] == HISTORY_RECORDS ? recordFrames(since) : sessionFrames(since));
                    handler.postDelayed(transferStep, frameDelay);
                }
                return;
            case OP_FEMALE:
                female = p[0] == 1;
                femaleLength = p[1];
                femalePeriod = p[2];
                femaleStart = String.format("%04d-%02d-%02d", p[3] << 8 | p[4], p[5], p[6]);
                femaleDue = String.format("%04d-%02d-%02d", p[7] << 8 | p[8], p[9], p[10]);
                childBirthday = String.format("%04d-%02d-%02d", p[11] << 8 | p[12], p[13], p[14]);
                childSex = p[15];
                break;
            case OP_MESSAGE:
                ByteArrayOutputStream text = messageParts.get(p[0]);
                if (text == null || p[1] == 0) {
                    text = new ByteArrayOutputStream();
                    messageParts.put(p[0], text);
                }
                text.write(f, 5, p.length - 3);
                if (p[1] == p[2] - 1) {
                    String s = new String(text.toByteArray(), StandardCharsets.UTF_8);
                    int cut = s.indexOf('\0');
                    messages.add(new Message(p[0], cut < 0 ? s : s.substring(0, cut), cut < 0 ? "" : s.substring(cut + 1)));
                    messageParts.remove(p[0]);
                }
                break;
            case OP_HEART_INTERVAL:
                heartInterval = p[0];
                break;
            default:
                send(gatt, op, STATUS_REFUSED);
                return;
        }
        send(gatt, op, STATUS_OK);
    }

    private final Runnable heartTick = new Runnable() {
        @Override
        public void run() {
            event(EV_SENSOR, 1, liveHeart >> 8, liveHeart, 0, 0);
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable pressureReading = new Runnable() {
        @Override
        public void run() {
            event(EV_SENSOR, 2, liveSystolic >> 8, liveSystolic, liveDiastolic >> 8, liveDiastolic);
        }
    };

    private final Runnable sportTick = new Runnable() {
        @Override
        public void run() {
            sportCount++;
            event(EV_SPORT, sportMode, sportCount >> 8, sportCount, liveHeart);
            handler.postDelayed(this, 1000);
        }
    };

    /** A running history transfer: one frame per main-looper turn, then the answer to FC. */
    private static class Transfer {
        final BluetoothGatt gatt;
        final List<byte[]> frames;
        int next;
        boolean stopped;

        Transfer(BluetoothGatt gatt, List<byte[]> frames) {
            this.gatt = gatt;
            this.frames = frames;
        }
    }

    private final Runnable transferStep = new Runnable() {
        @Override
        public void run() {
            Transfer t = transfer;
            if (t == null) {
                return;
            }
            if (t.stopped || t.next == t.frames.size()) {
                transfer = null;
                send(t.gatt, OP_HISTORY, t.stopped ? STATUS_STOPPED : STATUS_OK);
                return;
            }
            if (breakOffAfter >= 0 && t.next >= breakOffAfter) {
                breakOffAfter = -1;
                transfer = null;
                for (Link link : new ArrayList<>(links)) {
                    if (link.gatt == t.gatt) {
                        drop(link);
                    }
                }
                return;
            }
            Band.this.notify(t.gatt, notify, t.frames.get(t.next++));
            handler.postDelayed(this, frameDelay);
        }
    };

    /** Records after "since" up to now, by time; sleep minutes in a row with one movement go as one run. */
    private List<byte[]> recordFrames(long since) {
        long now = System.currentTimeMillis() / 1000;
        List<Record> due = new ArrayList<>();
        for (Record r : records) {
            if (r.time > since && r.time <= now) {
                due.add(r);
            }
        }
        due.sort(Comparator.comparingLong((Record r) -> r.time).thenComparingInt(r -> r.kind));
        List<byte[]> frames = new ArrayList<>();
        Record run = null;
        int minutes = 0;
        for (Record r : due) {
            if (r.kind == RECORD_SLEEP && run != null && r.a == run.a && r.time == run.time + 60L * minutes) {
                minutes++;
                continue;
            }
            if (run != null) {
                frames.add(recordFrame(run.time, RECORD_SLEEP, run.a, minutes, 0));
                run = null;
            }
            if (r.kind == RECORD_SLEEP) {
                run = r;
                minutes = 1;
            } else {
                frames.add(recordFrame(r.time, r.kind, r.a, r.b, r.c));
            }
        }
        if (run != null) {
            frames.add(recordFrame(run.time, RECORD_SLEEP, run.a, minutes, 0));
        }
        return frames;
    }

    private static byte[] recordFrame(long time, int kind, int a, int b, int c) {
        return new byte[] { (byte) EV_RECORD, 10, (byte) kind, (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time,
                (byte) (a >> 8), (byte) a, (byte) (b >> 8), (byte) b, (byte) c };
    }

    private List<byte[]> sessionFrames(long since) {
        long now = System.currentTimeMillis() / 1000;
        List<byte[]> frames = new ArrayList<>();
        for (Session s : sessions) {
            if (s.start > since && s.start + s.seconds <= now) {
                frames.add(new byte[] { (byte) EV_SESSION, 17, (byte) (s.type >> 8), (byte) s.type, (byte) (s.start >> 24),
                        (byte) (s.start >> 16), (byte) (s.start >> 8), (byte) s.start, (byte) (s.seconds >> 16), (byte) (s.seconds >> 8),
                        (byte) s.seconds, (byte) (s.metres >> 16), (byte) (s.metres >> 8), (byte) s.metres, (byte) (s.steps >> 16),
                        (byte) (s.steps >> 8), (byte) s.steps, (byte) (s.kcal >> 8), (byte) s.kcal });
            }
        }
        return frames;
    }

    // ---- the data file

    /**
     * One line per fact, fields split by commas, '#' starts a comment. A time is "D HH:mm" with D the
     * day counted from today (0 today, -1 yesterday) or "yyyy-MM-dd HH:mm".
     */
    private void load(String data) {
        for (String line : data.split("\n")) {
            int hash = line.indexOf('#');
            String[] f = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s*,\\s*");
            if (f[0].isEmpty()) {
                continue;
            }
            switch (f[0]) {
                case "device":
                    name = f[1];
                    address = f[2];
                    version = f[3];
                    battery = Integer.parseInt(f[4]);
                    rssi = Integer.parseInt(f[5]);
                    break;
                case "live":
                    liveHeart = Integer.parseInt(f[1]);
                    liveSystolic = Integer.parseInt(f[2]);
                    liveDiastolic = Integer.parseInt(f[3]);
                    break;
                case "steps":
                    records.add(new Record(time(f[1]), RECORD_STEPS, Integer.parseInt(f[2]), 0, 0));
                    break;
                case "sleep":
                    for (int i = 0; i < Integer.parseInt(f[2]); i++) {
                        records.add(new Record(time(f[1]) + 60L * i, RECORD_SLEEP, Integer.parseInt(f[3]), 1, 0));
                    }
                    break;
                case "heart":
                    records.add(new Record(time(f[1]), RECORD_HEART, Integer.parseInt(f[2]), 0, 0));
                    break;
                case "bp":
                    records.add(new Record(time(f[1]), RECORD_BLOOD_PRESSURE, Integer.parseInt(f[2]), Integer.parseInt(f[3]), 0));
                    break;
                case "sport":
                    records.add(new Record(time(f[1]), RECORD_SPORT, Integer.parseInt(f[3]), 0, Integer.parseInt(f[2])));
                    break;
                case "session":
                    sessions.add(new Session(time(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                            Integer.parseInt(f[5]), Integer.parseInt(f[6])));
                    break;
                default:
                    throw new IllegalArgumentException("band data: " + line);
            }
        }
    }

    /** A data-file time in seconds since 1970. */
    public static long time(String text) {
        String[] dayAndTime = text.trim().split("\\s+");
        try {
            if (dayAndTime[0].matches("[-+]?\\d+")) {
                Calendar c = Calendar.getInstance();
                c.setTime(new SimpleDateFormat("HH:mm").parse(dayAndTime[1]));
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                c = Calendar.getInstance();
                c.add(Calendar.DATE, Integer.parseInt(dayAndTime[0].replace("+", "")));
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                return c.getTimeInMillis() / 1000;
            }
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text.trim()).getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException("band data time: " + text);
        }
    }
}
