/*
 * Passes "drv_splix" to DriverPackExt and adds nothing else, so all its behaviour is inherited.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

public class DriverPackSplix extends DriverPackExt {

    public DriverPackSplix(Context context) {
        super(context, "drv_splix");
    }

}
