package app.driver.impl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.diagnostics.AppLog;

/**
 * Read-through wrapper that logs the size and the first bytes of every read from the printer.
 */
class CaptureInputStream extends FilterInputStream {

    final CupsRasterDriver driver;

    CaptureInputStream(CupsRasterDriver driver, InputStream in) {
        super(in);
        this.driver = driver;
    }

    @Override
    public int read(byte[] buf, int offset, int len) throws IOException {
        int l = super.read(buf, offset, len);
        if (l > 0) {
            AppLog.info("CAPT", "<- " + l + " byte(s): " + CupsRasterDriver.toHex(buf, offset, Math.min(l, 32)));
        }
        return l;
    }

}
