/*
 * Offers the SPRT driver for models T9 and T10. A printer gets one handle when its model,
 * lowercased and trimmed, contains "sprt" and one of the listed model names. DriverSPRT instances
 * are built either from a handle or from a driver id that contains the pack id, ignoring case.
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

public class DriverPackSPRT extends DriverPack {

    /**
     * Matched as lowercase substrings, so "t9" also matches a model text containing "t90".
     */
    protected static String printers_models[] = new String [] {"T9", "T10"};

    public DriverPackSPRT(Context context) {
        super(context, "internal|||sprt", "Internal SPRT driver", "", "");
    }

    @Override
    public List<DriverHandle> getDriverHandle(Printer t_printer) {
        List<DriverHandle> result = new ArrayList<DriverHandle>();
        int res_code = DRIVERHANDLE_NOT_FOUND;
        String t_printer_model = new String(t_printer.model);
        t_printer_model = t_printer_model.toLowerCase().trim();
        // E.g. "SPRT T10 " becomes "sprt t10", which contains "sprt" and "t10", so it is found;
        // the loop stops at the first hit.
        if (t_printer_model.contains("sprt"))  {
            for (String p_model:printers_models) {
                if (t_printer_model.contains(p_model.toLowerCase())) {
                    res_code = DRIVERHANDLE_FOUND; break;
                }
            }
        }
        if (res_code == DRIVERHANDLE_FOUND)
        {
            // The handle carries the printer's model as reported, not the lowercased copy.
            DriverHandle dhandle = new DriverHandle(id, t_printer.model, false, this);
            result.add(dhandle);
        }
        
        return result;
    }
    
    @Override
    public Driver getDriver(DriverHandle handle, Transport transport) {
        return new DriverSPRT(handle.getPrinterId(), handle.getPrinterName(), transport, context);
    }

    @Override
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> dhandle_lst = new ArrayList<DriverHandle>();
        for (int kk = 0; kk < printers_models.length; kk ++)
        {
            // One handle per listed model, named "SPRT T9" and "SPRT T10".
            DriverHandle dhandle = new DriverHandle(id, "SPRT " + printers_models[kk], false, this);
            dhandle_lst.add(dhandle);
        }
        return dhandle_lst;
    }

    @Override
    public Driver getDriver(String driverId, String printerName, Transport tp) {
        // Both sides are lowercased, so the match ignores case; a non-matching id yields null.
        return driverId.toLowerCase().contains(id.toLowerCase()) ? new DriverSPRT(driverId, printerName, tp, context) : null;
    }

}
