package app.driver.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.diagnostics.AppLog;

/**
 * Write-through wrapper that logs every write to the printer: short writes as hex,
 * longer ones only by their size.
 */
class CaptureOutputStream extends FilterOutputStream {

    final CupsRasterDriver driver;

    CaptureOutputStream(CupsRasterDriver driver, OutputStream os) {
        super(os);
        this.driver = driver;
    }

    @Override
    public void write(byte[] buf, int offset, int len) throws IOException {
        AppLog.info("CAPT", "-> " + (len <= 128 ? CupsRasterDriver.toHex(buf, offset, len) : "" + len + " bytes of page data"));
        out.write(buf, offset, len);
    }

    @Override
    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

}
