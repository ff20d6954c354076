package printing;

import app.printing.ResultCallback;

/** Receives the course of selecting a printer or setting up its driver (the engine's ResultCallback). */
public interface CapabilitiesListener extends ResultCallback {
}
