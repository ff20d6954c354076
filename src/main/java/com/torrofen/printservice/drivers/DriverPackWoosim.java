/*
 * Provides a driver pack for Woosim mobile printers that matches discovered printers by model text
 * and creates DriverWoosim instances bound to a transport. getDriverHandle returns at most one
 * handle for a detected printer, getDriverHandlesList returns one fixed handle, and the two
 * getDriver overloads turn either a handle or a stored driver id into a driver.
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

public class DriverPackWoosim extends DriverPack {

    public DriverPackWoosim(Context context) {
        super(context, "internal|||generic_woosim", "Internal generic Woosim", "", "");
    }

    @Override
    public List<DriverHandle> getDriverHandle(Printer printer) {
        List<DriverHandle> list = new ArrayList<>();
        // Because && binds tighter than ||, each model field is null-checked before its own prefix
        // test, and any single match is enough; e.g. model "woosim porti" matches even when tmodel
        // and zmodel are null.
        if (model != null && (model.startsWith("generic woosim") || model.startsWith("woosim"))
                || tmodel != null && tmodel.startsWith("woosim")
                || zmodel != null && zmodel.startsWith("woosim")) {
            String res_mdl="Woosim";
            DriverHandle driverHandle = new DriverHandle(this.id, res_mdl, false, this);
            list.add(driverHandle);
        }
        return list;
    }

    @Override
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> driverHandleList = new ArrayList<>();
        driverHandleList.add(new DriverHandle(this.id, "Woosim Mobile printer", true, this));
        return driverHandleList;
    }

    @Override
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverWoosim(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
    }

    @Override
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        // Matching is by substring, so any stored id that contains this pack's id is accepted; any
        // other id gives null, which callers must handle.
        return driverId.contains(id) ? new DriverWoosim(driverId, printerName, transport, context) : null;
    }
}
