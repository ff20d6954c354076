// Stands in for the native side of com.torrofen.printservice.scan.SaneNative (libsanejni.so of the
// scan pack, not part of this build): a Robolectric shadow of its native methods, registered in
// robolectric.properties, that reaches scanners over the SANE network protocol (SaneNet) at the
// hosts of the pack's sane/etc/sane.d/net.conf. Only the natives the engine calls; the others stay
// Robolectric's no-ops.
package stubs;

import android.app.Application;
import android.graphics.Bitmap;

import com.torrofen.printservice.scan.SANEDevice;
import com.torrofen.printservice.scan.SaneNative;
import com.torrofen.printservice.scan.SaneOption;
import com.torrofen.scanning.sane.SaneNet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Resetter;

@Implements(SaneNative.class)
public class SaneNativeShadow {
    private static Application loadedBy;
    private static List<String> hosts;
    private static final Map<Integer, SaneNet> devices = new HashMap<>();
    private static final Map<Integer, byte[]> frames = new HashMap<>();
    private static int lastHandle;

    @Resetter
    public static void reset() {
        loadedBy = null;
        hosts = null;
        devices.values().forEach(SaneNet::close);
        devices.clear();
        frames.clear();
    }

    @Implementation
    protected static int saneInitialize(String packPath) {
        loadedBy = RuntimeEnvironment.getApplication();
        hosts = SaneNet.hosts(packPath);
        return 0;
    }

    /** The library is loaded for the app that loaded it (each test runs an app of its own). */
    @Implementation
    protected static int getLibStatus() {
        if (loadedBy != RuntimeEnvironment.getApplication()) return SaneNative.LS_NOT_LOADED;
        return hosts != null ? SaneNative.LS_OK : SaneNative.LS_SANE_INIT_ERROR;
    }

    @Implementation
    protected static int extGetDevices() {
        List<String[]> found = SaneNet.devices(hosts);
        if (found == null) return SaneNative.SaneStatus.IO_ERROR;
        for (String[] d : found) {
            SANEDevice device = new SANEDevice();
            device.name = d[0];
            device.vendor = d[1];
            device.model = d[2];
            device.type = d[3];
            if (SaneNative.getDevicesCallback(1, device) != 0) break;
        }
        SaneNative.getDevicesCallback(2, null);
        return 0;
    }

    @Implementation
    protected static int saneOpen(String name) {
        SaneNet net = SaneNet.open(name);
        if (net == null) return -1;
        devices.put(++lastHandle, net);
        return lastHandle;
    }

    @Implementation
    protected static void saneClose(int handle) {
        SaneNet net = devices.remove(handle);
        if (net != null) net.close();
        frames.remove(handle);
    }

    @Implementation
    protected static int getOptionDescription(int handle, int index, Object into) {
        try {
            SaneNet.Descriptor d = devices.get(handle).descriptors().get(index);
            SaneOption option = (SaneOption) into;
            option.name = d.name;
            option.title = d.title;
            option.desc = d.desc;
            option.type = d.type;
            option.unit = d.unit;
            option.size = d.size;
            option.cap = d.cap;
            option.constraint_type = d.constraintType;
            option.constraints.clear();
            int[] words = d.range != null ? new int[] {d.range[0], d.range[1]} : d.words;
            if (words != null) {
                for (int word : words) option.constraints.add(new SaneOption.Value(text(d.type, word)));
            } else if (d.strings != null) {
                for (String s : d.strings) option.constraints.add(new SaneOption.Value(s));
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return SaneNative.SaneStatus.IO_ERROR;
        }
    }

    /** Reads (0) or sets (1) an option's value, as the device's words in native order or text. */
    @Implementation
    protected static int SaneControlOption(int handle, int index, int action, byte[] data) {
        try {
            SaneNet net = devices.get(handle);
            SaneNet.Descriptor d = net.descriptors().get(index);
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            Object value = null;
            if (action == 1) {
                if (d.type == SaneNet.TYPE_STRING) {
                    int end = 0;
                    while (end < data.length && data[end] != 0) end++;
                    value = new String(data, 0, end, StandardCharsets.ISO_8859_1);
                } else {
                    int[] words = new int[Math.max(d.size, 4) / 4];
                    for (int i = 0; i < words.length && i * 4 + 4 <= data.length; i++) words[i] = buffer.getInt(i * 4);
                    value = words;
                }
            }
            Object[] answer = net.control(index, action, value);
            if (action == 0 && (int) answer[0] == 0) {
                if (answer[1] instanceof String) {
                    byte[] text = ((String) answer[1]).getBytes(StandardCharsets.ISO_8859_1);
                    System.arraycopy(text, 0, data, 0, Math.min(text.length, data.length - 1));
                } else if (answer[1] instanceof int[]) {
                    int[] words = (int[]) answer[1];
                    for (int i = 0; i < words.length && i * 4 + 4 <= data.length; i++) buffer.putInt(i * 4, words[i]);
                }
            }
            return (int) answer[0];
        } catch (IOException | RuntimeException e) {
            return SaneNative.SaneStatus.IO_ERROR;
        }
    }

    /** Starts the scan and reads its frame, telling SaneNative's scan handle of the progress. */
    @Implementation
    protected static int Start(int handle) {
        try {
            Method message = SaneNative.class.getDeclaredMethod("scanMsg", int.class, int.class, int.class);
            message.setAccessible(true);
            frames.put(handle, devices.get(handle).scan((expected, received) -> {
                try {
                    return (boolean) message.invoke(null, expected, received, 0);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }));
            return 0;
        } catch (SaneNet.SaneException e) {
            return e.status;
        } catch (IOException | ReflectiveOperationException e) {
            return SaneNative.SaneStatus.IO_ERROR;
        }
    }

    /** format, bytes per line, pixels per line, lines, depth. */
    @Implementation
    protected static int[] getParams(int handle) {
        int[] p = devices.get(handle).parameters();
        return new int[] {p[0], p[2], p[3], p[4], p[5]};
    }

    /** The scanned frame into the bitmap, or as a JPEG file under the first name. */
    @Implementation
    protected static int ScanImage(int handle, Bitmap bitmap, String[] names, int[] params) {
        try {
            Bitmap image = devices.get(handle).image(frames.remove(handle));
            if (names != null) {
                SaneNet.writeJpeg(image, names[0]);
            } else {
                int[] pixels = new int[image.getWidth() * image.getHeight()];
                image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                bitmap.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return SaneNative.SaneStatus.IO_ERROR;
        }
    }

    private static String text(int type, int word) {
        return type == SaneNet.TYPE_FIXED ? String.valueOf(word / 65536.0) : String.valueOf(word);
    }
}
