/*
 * Outcome codes for print callbacks, each with a detail ResultType; enum constants are singletons,
 * so the type stored by setType is shared by every user of that constant.
 */
package com.torrofen.printservice;

public enum Result {
    OK, CANCEL, DISCOVER_ERROR, PRINTING_ERROR, SETUP_ERROR, SCAN_ERROR;

    private ResultType type = ResultType.EMPTY;

    public ResultType getType() {
        // OK and SCAN_ERROR always report fixed types; the rest return the stored type, EMPTY
        // until set.
        switch (this) {
            case OK:
                return ResultType.OK;
            case SCAN_ERROR:
                return ResultType.ERROR_SCANNING;
            default:
                return this.type;
        }
    }

    public void setType(ResultType type) {
        this.type = type;
    }
}
