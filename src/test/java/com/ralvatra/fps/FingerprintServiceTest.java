/*
 * Tests FingerprintService end to end under Robolectric. setUp creates and binds the service, then
 * calls init with the path of a temporary file that the service reads frames from. A test places a
 * finger by atomically moving a SIZE by SIZE pixel file onto that path, and takes the file's
 * removal as proof that a frame was read; a file that stays there means no operation was
 * listening. Results reach Receiver through the service's callbacks, and waitFor idles the main
 * looper between real-time sleeps so those callbacks get delivered. tearDown unbinds and deletes
 * template files, so each test starts with every slot free.
 */
package com.ralvatra.fps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralvatra.fps.activity.SensorNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FingerprintServiceTest {
    /**
     * Width and height passed to init, so each frame is SIZE * SIZE = 64 bytes, one per pixel.
     */
    private static final int SIZE = 8;
    /**
     * Touches one enrolment needs; the remaining value in onEnrollResult counts down from
     * ENROLL_COUNT - 1 to 0 over them.
     */
    private static final int ENROLL_COUNT = 3;
    /**
     * Folder that init is expected to create, holding one file per enrolled finger named by its
     * id, such as 201.
     */
    private static final File TEMPLATES = new File("/data/data/com.ralvatra.fps/files/template/");

    private final Intent intent = new Intent().setClassName(
            "com.evterel.xeersofterp", FingerprintService.class.getName());
    /**
     * One caller token shared by all calls, so the service sees every request as coming from the
     * same client.
     */
    private final IBinder token = new Binder();
    private final Receiver receiver = new Receiver();
    private FingerprintService host;
    private IBinder binder;
    private IFingerprintService service;
    private File device;

    /** Records what the service reports, on the main looper as a client would get it. */
    static class Receiver extends IFingerprintServiceReceiver.Stub {
        final List<int[]> enrollResults = new ArrayList<>();
        final List<Integer> authenticated = new ArrayList<>();
        final List<Bitmap> images = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();

        @Override public void onAcquired(long deviceId, int acquiredInfo) {}
        @Override public void onAuthenticated(long deviceId, int fingerId) { authenticated.add(fingerId); }
        @Override public void onCaptureImage(Bitmap bitmap, int op) { images.add(bitmap); }
        @Override public void onEnrollResult(int fingerId, int reason, int remaining) {
            // Stores each result as {fingerId, reason, remaining}, the layout the assertions index
            // into.
            enrollResults.add(new int[] {fingerId, reason, remaining});
        }
        @Override public void onError(int error) { errors.add(error); }
        @Override public void onRemoved(int fingerId) {}

        int[] lastEnroll() {
            // Null until the first result arrives, so waitFor conditions check for null before
            // indexing.
            return enrollResults.isEmpty() ? null : enrollResults.get(enrollResults.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        device = File.createTempFile("fps-sensor", "");
        // createTempFile yields a unique path; deleting the file at once leaves the path empty, so
        // no finger is on the sensor when a test starts.
        device.delete();
        host = Robolectric.buildService(FingerprintService.class, intent).create().get();
        binder = host.onBind(intent);
        service = IFingerprintService.Stub.asInterface(binder);
        char[] path = device.getPath().toCharArray();
        // Finger count 5, ENROLL_COUNT touches per enrolment and 3 as max_retry; the path length
        // is passed next to the char array.
        service.init(path, path.length, SIZE, SIZE, 5, ENROLL_COUNT, 3);
    }

    @After
    public void tearDown() {
        host.onUnbind(intent);
        // listFiles returns null when the folder is missing, which the loop turns into an empty
        // array.
        File[] templates = TEMPLATES.listFiles();
        for (File template : templates == null ? new File[0] : templates) {
            template.delete();
        }
        device.delete();
    }

    /**
     * Builds a fixed frame whose bytes lie between 1 and 251, never zero, so no seed gives a blank
     * frame; for seed 1, pixel 0 is (53 + 0) % 251 + 1 = 54 and pixel 1 is (53 + 29) % 251 + 1 =
     * 83, and seeds a few apart give different frames.
     */
    private static byte[] finger(int seed) {
        byte[] pixels = new byte[SIZE * SIZE];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) ((seed * 53 + i * 29) % 251 + 1);
        }
        return pixels;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to ten seconds of wall time, idling the main looper before each check so
        // callbacks posted there run; fails the test on timeout.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /** Puts a finger on the sensor: the sensor file appears whole. */
    private void place(byte[] pixels) throws Exception {
        File next = new File(device.getPath() + ".next");
        Files.write(next.toPath(), pixels);
        // Writing to a side file and moving it atomically means the sensor never sees a partly
        // written frame.
        Files.move(next.toPath(), device.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Places a touch and waits until the sensor has read it. */
    private void touch(byte[] pixels) throws Exception {
        place(pixels);
        // The file vanishing is the sign that the frame was consumed.
        waitFor(() -> !device.exists());
    }

    /** Places a touch that no operation reads. */
    private void assertTouchIgnored() throws Exception {
        place(finger(9));
        // Gives the service 100 ms of real time; the file still being there shows no operation
        // read it, and deleting it keeps that finger out of the next step.
        Thread.sleep(100);
        assertTrue(device.exists());
        device.delete();
    }

    private int enrol(int userid, byte[] pixels) throws Exception {
        // Counting first makes the wait ignore earlier results; the returned id comes from the
        // final result, after checking that remaining reached 0.
        int before = receiver.enrollResults.size();
        service.startEnroll(token, userid, receiver);
        for (int i = 0; i < ENROLL_COUNT; i++) {
            touch(pixels);
        }
        waitFor(() -> receiver.enrollResults.size() == before + ENROLL_COUNT);
        assertEquals(0, receiver.lastEnroll()[2]);
        return receiver.lastEnroll()[0];
    }

    @Test
    public void hostStartsServiceAndInitMakesTemplateFolder() {
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0));
        // Robolectric's ServiceManager keeps no added service: the log shows that addService ran
        assertTrue(ShadowLog.getLogsForTag("FingerprintService").stream()
                .anyMatch(log -> log.msg.equals("add service")));
        assertTrue(TEMPLATES.isDirectory());
    }

    @Test
    public void enrolFillsFreeSlotsAndKeepsTemplatesOwnerOnly() throws Exception {
        service.startEnroll(token, 0, receiver);
        for (int remaining = ENROLL_COUNT - 1; remaining >= 0; remaining--) {
            touch(finger(1));
            int expected = remaining;
            waitFor(() -> receiver.lastEnroll() != null && receiver.lastEnroll()[2] == expected);
            // Userid 0 takes the first free slot: the first enrolment reports 101 as both fingerId
            // and reason, and the next gets 201, the same id enrol(2, ...) gets, so ids go 101,
            // 201 and so on by slot.
            assertArrayEquals(new int[] {101, 101, remaining}, receiver.lastEnroll());
        }
        assertEquals(ENROLL_COUNT, receiver.images.size());
        assertEquals(201, enrol(0, finger(2)));
        // Template files must be readable and writable by their owner only.
        assertEquals(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(new File(TEMPLATES, "201").toPath()));
    }

    @Test
    public void verifyReportsTheMatchingFingerOrNone() throws Exception {
        enrol(0, finger(1));
        enrol(0, finger(2));
        service.startVerify(token, 0, receiver);
        touch(finger(2));
        waitFor(() -> receiver.authenticated.size() == 1);
        // The matching finger is reported by its id; a frame matching none is reported as 0 below.
        assertEquals(201, (int) receiver.authenticated.get(0));
        Bitmap image = receiver.images.get(receiver.images.size() - 1);
        assertEquals(SIZE, image.getWidth());

        service.startVerify(token, 0, receiver);
        touch(finger(7));
        waitFor(() -> receiver.authenticated.size() == 2);
        assertEquals(0, (int) receiver.authenticated.get(1));

        // six failed attempts, even with a restart after each, lock verification out for 30 s
        for (int failures = 2; failures <= 6; failures++) {
            service.startVerify(token, 0, receiver);
            touch(finger(7));
            int count = failures + 1;
            waitFor(() -> receiver.authenticated.size() == count);
        }
        service.startVerify(token, 0, receiver);
        // The seventh start is refused at once with error 7 instead of arming the sensor, which
        // the ignored touch then confirms.
        assertEquals(List.of(7), receiver.errors);
        assertTouchIgnored();
        // Advancing the main looper's clock 30 seconds ends the lockout without real waiting, so
        // the test relies on the lockout timing running on main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        service.startVerify(token, 0, receiver);
        touch(finger(2));
        waitFor(() -> receiver.authenticated.size() == 8);
        assertEquals(201, (int) receiver.authenticated.get(7));
    }

    @Test
    public void stopsAndUnbindCancelTheSensor() throws Exception {
        service.startEnroll(token, 1, receiver);
        service.stopEnroll(token);
        assertTouchIgnored();
        service.startVerify(token, 0, receiver);
        service.stopVerify(token);
        assertTouchIgnored();
        service.startVerify(token, 0, receiver);
        // Unbinding during verification must cancel it just as stopVerify does.
        host.onUnbind(intent);
        assertTouchIgnored();
        assertTrue(receiver.enrollResults.isEmpty());
        assertTrue(receiver.authenticated.isEmpty());
    }

    @Test
    public void queryAndDeleteTemplates() throws Exception {
        // Userid 0 asks whether any template exists, other values ask about one slot: after
        // enrolling into slot 2, queries for 2 and 0 give 1 and slot 1 gives 0.
        assertEquals(0, service.query(token, 0));
        enrol(2, finger(2));
        assertEquals(1, service.query(token, 2));
        assertEquals(0, service.query(token, 1));
        assertEquals(1, service.query(token, 0));
        // delete takes the finger id, 201, not the slot number.
        service.delete(token, 201, receiver);
        assertEquals(0, service.query(token, 2));
    }

    @Test
    public void setSensorModeReachesTheSensor() throws Exception {
        service.setSensorMode(token, 3, 7);
        int[] result = new int[12];
        // A new SensorNative still reads mode 3 and status 7 in result[8] and result[9], so the
        // service's call reached sensor state shared beyond one instance.
        new SensorNative().StartReadResult(result);
        assertEquals(3, result[8]);
        assertEquals(7, result[9]);
    }

    @Test
    public void remoteClientCallsThroughProxy() throws Exception {
        // queryLocalInterface returning null makes asInterface build a Proxy, and onTransact
        // forwards the raw parcels to the real binder, so every call goes through Proxy's writing
        // and Stub's reading.
        IBinder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
        service = IFingerprintService.Stub.asInterface(remote);
        assertSame(remote, service.asBinder());
        // Userid 3 fills slot 3, giving finger id 301.
        assertEquals(301, enrol(3, finger(3)));
        assertEquals(1, service.query(token, 3));
        assertEquals(0, service.query(token, 4));
    }

    @Test
    public void enrolErrorsAndSlotRules() throws Exception {
        // a blank touch is refused and not counted
        service.startEnroll(token, 0, receiver);
        touch(new byte[SIZE * SIZE]);
        waitFor(() -> receiver.lastEnroll() != null);
        // Reason -2 with remaining still at ENROLL_COUNT shows the blank frame was refused without
        // counting.
        assertArrayEquals(new int[] {101, -2, ENROLL_COUNT}, receiver.lastEnroll());
        touch(finger(1));
        waitFor(() -> receiver.lastEnroll()[2] == ENROLL_COUNT - 1);
        service.stopEnroll(token);

        // the last index is a slot like the others
        assertEquals(501, enrol(5, finger(5)));
        assertEquals(1, service.query(token, 5));

        // Filling slots 1 to 4 too leaves no free slot, so the userid 0 start below finds none and
        // its touch is ignored.
        for (int index = 1; index <= 4; index++) {
            enrol(index, finger(index));
        }
        int results = receiver.enrollResults.size();
        service.startEnroll(token, 0, receiver);
        assertTouchIgnored();
        // an index above the finger count names no slot
        service.startEnroll(token, 6, receiver);
        assertTouchIgnored();
        // Neither refused start added any enrol result.
        assertEquals(results, receiver.enrollResults.size());
    }

    @Test
    public void sensorCapturesWaitsAndKeepsSettings() throws Exception {
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, since the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        SensorNative sensor = new SensorNative();
        char[] path = device.getPath().toCharArray();
        // The sensor is driven directly here, without the service in between.
        sensor.InitPara(path, path.length, true, SIZE, SIZE, 5, ENROLL_COUNT, 3);

        sensor.startCapture(handler, 1);
        // the driver reports that it waits for the finger: the capture's image still follows
        Method notify = SensorNative.class.getDeclaredMethod(
                "notify", int.class, int.class, int.class, int[].class);
        notify.setAccessible(true);
        // notify is private, so reflection calls it as the driver would; code 6 must arrive as
        // MSG_WAITING_FOR_FINGER before the capture result.
        notify.invoke(sensor, 6, 0, 0, null);
        touch(finger(4));
        waitFor(() -> messages.size() == 2);
        assertEquals(SensorNative.MSG_WAITING_FOR_FINGER, messages.get(0).what);
        assertEquals(SensorNative.MSG_CAPTURE_SUCCESSFUL, messages.get(1).what);
        ByteBuffer pixels = ByteBuffer.allocate(SIZE * SIZE);
        ((Bitmap) messages.get(1).obj).copyPixelsToBuffer(pixels);
        // The bitmap's bytes equal the placed frame, so the capture carries the pixels unchanged.
        assertArrayEquals(finger(4), pixels.array());

        sensor.startWait(handler, true);
        // place rather than touch, because this step waits for the message instead of for the file
        // to be removed.
        place(finger(4));
        waitFor(() -> messages.size() == 3);
        assertEquals(SensorNative.MSG_WAITING_FOR_FINGER, messages.get(2).what);

        sensor.FaeSetCutbit(1);
        int[] result = new int[12];
        sensor.StartReadResult(result);
        // The value given to FaeSetCutbit reads back in result[10].
        assertEquals(1, result[10]);
    }
}
