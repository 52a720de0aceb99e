package org.calteza.checkpoint;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        String last = text.getText().toString();
        File file = new File(USB_FILE);
        if (file.exists())
            assertEquals(Files.readAllLines(file.toPath()).get(0), last);
        else
            assertTrue(last, last.startsWith("java.io.FileNotFoundException: " + USB_FILE));

        // each message in turn, as the screen sets them
        final List<String> shown = new ArrayList<String>();
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        activity.discover();
        assertEquals(Arrays.asList("Here's what's going on", "Number of accessories: 0", "Number of devices: 0", last), shown);

        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Stick",
                "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "SN1"; }
                });
        shadowOf((UsbManager) activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        shown.clear();
        activity.discover();
        assertEquals(Arrays.asList("Here's what's going on", "Number of accessories: 0", "Number of devices: 1",
                device.toString(), last), shown);
    }
}
