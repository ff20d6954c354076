package app.driver.impl;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import options.OptionRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job J24: the ESC/POS receipt driver turns a page into page-mode bitmap commands, 1 bit per dot, MSB first. */
@RunWith(RobolectricTestRunner.class)
public class EscBitmapDriverTest {

    @Test
    public void escPosReceiptJob_sendsPageModeHeaderStripeAndFeed() {
        EscBitmapDriver driver = new EscBitmapDriver(null, "esc", "receipt");
        OptionRegistry registry = new OptionRegistry();
        driver.defineOptions(RuntimeEnvironment.getApplication(), registry);
        // Default paper 3x4in: 216 x 288 pt, margins 6/12 pt, 72 bytes a row, at 203 dpi.
        DriverContext dc = new DriverContext(registry, 288, 1, 1, false, false);

        // Two rows of 16 dots: the first 8 black, the rest white.
        Bitmap page = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 16; x++) page.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSink sink = (options, body) -> {
            try {
                body.write(new ByteArrayInputStream(new byte[0]), out, pageBody -> {
                    try {
                        pageBody.write(0, true, callback -> {
                            try {
                                callback.write(0, page);
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        driver.renderJob(RuntimeEnvironment.getApplication(), null, dc, sink);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes(new byte[] {0x1B, 0x40, 0x1B, 0x4C});
        // area: 576 dots wide (72 bytes), 778 - 33 = 745 rows high, little-endian
        expected.writeBytes(new byte[] {0x1B, 0x57, 0, 0, 0, 0, 0x40, 0x02, (byte) 0xE9, 0x02, 24});
        expected.writeBytes(new byte[] {0x1B, 0x58, 0x34, 72, 2});
        byte[] row = new byte[72];
        row[0] = (byte) 0xFF;
        expected.writeBytes(row);
        expected.writeBytes(row);
        expected.writeBytes(new byte[] {0x1B, 0x58, 0x32, 2, '\f', 0x1B, 0x4A, 'P'});
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }
}
