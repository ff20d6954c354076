/*
 * Probes a Star printer at a network host through StarIO. It opens and releases the port TCP:host,
 * then searches that port for the model name. A StarIOPortException from either step is returned
 * inside Result rather than thrown, with modelName null. portSettings is always empty.
 */
package hardware;

import android.content.Context;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

/** Opens a Star printer's network port through the Star SDK to see that it answers. */
public final class StarPrinterLookup {
    private StarPrinterLookup() {
    }

    public static final class Result {
        public final Exception error;
        public final String modelName;
        public final String portName;
        public final String portSettings;

        Result(Exception error, String modelName, String portName, String portSettings) {
            this.error = error;
            this.modelName = modelName;
            this.portName = portName;
            this.portSettings = portSettings;
        }
    }

    public static Result find(Context context, String host) {
        String portName = "TCP:" + host;
        try {
            // getPort waits up to 10000 ms. The port is only opened as a test and is released at
            // once.
            StarIOPort.releasePort(StarIOPort.getPort(portName, "", 10000, context));
        } catch (StarIOPortException e) {
            return new Result(e, null, portName, "");
        }
        String model = "";
        try {
            // With several results the last model wins. With none, the model stays an empty string
            // rather than null, which keeps a successful probe apart from a failed one.
            for (PortInfo info : StarIOPort.searchPrinter(portName, context)) {
                model = info.getModelName();
            }
        } catch (StarIOPortException e) {
            return new Result(e, null, portName, "");
        }
        return new Result(null, model, portName, "");
    }
}
