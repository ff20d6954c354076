/*
 * Offers the N5 driver: a handle is produced for each of a printer's ids equal to "N5USB", one
 * generic handle is listed, and DriverN5 instances are built either from a handle or from a driver
 * id that contains this pack's id.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackN5 extends DriverPack {

    public DriverPackN5(Context context) {
        super(context, "internal N5 driver", "Internal N5 driver", "", "");        
    }

    @Override
    public List<DriverHandle> getDriverHandle(Printer t_printer) {
        List<DriverHandle> result = new ArrayList<DriverHandle>();
        for (String printerId : t_printer.id) {
            // Exact, case-sensitive match; a printer listing "N5USB" twice gets two handles.
            if (printerId.equals("N5USB"))  {// only support N5 over USB
                DriverHandle dhandle = new DriverHandle(id, "N5", false, this);
                result.add(dhandle);
            }
        }
        return result;
    }
    
    @Override
    public Driver getDriver(DriverHandle handle, Transport transport) {
        return new DriverN5(handle.getPrinterId(), handle.getPrinterName(), transport, context);
    }

    @Override
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> result = new ArrayList<DriverHandle>();
        DriverHandle dhandle = new DriverHandle(id, "N5", false, this);
        result.add(dhandle);
        return result;
    }

    @Override
    public Driver getDriver(String driverId, String printerName, Transport tp) {
        // Matched as a case-sensitive substring; any other id yields null.
        return driverId.contains(this.id) ? new DriverN5(driverId, printerName, tp, context) : null;
    }

}
