/*
 * Tests UsbActivity's status text: a header, the counts of USB accessories and devices, each
 * device's description, and last the first line of a fixed file on USB storage or the error from
 * opening it. The last line depends on the host's file system, so the test reads it back and
 * checks it against whichever case applies, then adds a device through Robolectric's UsbManager
 * shadow and calls discover to refresh the text.
 */
package org.calteza.checkpoint;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbActivityTest extends TestSupport {

    private static final String USB_FILE = "/mnt/usbhost1/Downloads/calteza2013.txt";

    @Test
    public void showsTheUsbDevicesThenTheFilesFirstLineOrTheError() throws Exception {
        UsbActivity activity = Robolectric.buildActivity(UsbActivity.class).setup().get();
        TextView text = (TextView) activity.findViewById(R.id.usb_text);
        String shown = text.getText().toString();
        // Everything after the final newline; the device list above it never adds a line below
        // this one.
        String last = shown.substring(shown.lastIndexOf('\n') + 1);
        File file = new File(USB_FILE);
        // On a host without the file, the text ends with a FileNotFoundException naming the path.
        if (file.exists())
            assertEquals(Files.readAllLines(file.toPath()).get(0), last);
        else
            assertTrue(last, last.startsWith("java.io.FileNotFoundException: " + USB_FILE));
        assertEquals(String.join("\n", "Here's what's going on", "Number of accessories: 0", "Number of devices: 0", last), shown);

        // A device built with the platform's UsbDevice builder, given a serial reader that always
        // answers "SN1".
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Stick",
                "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "SN1"; }
                });
        // The true argument registers the device with permission already granted.
        shadowOf((UsbManager) activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // The text shows the new device only after discover is called again; its toString
        // description sits between the device count and the file line.
        activity.discover();
        assertEquals(String.join("\n", "Here's what's going on", "Number of accessories: 0", "Number of devices: 1",
                device.toString(), last), text.getText().toString());
    }
}
