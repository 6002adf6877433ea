// Stand-in for the Philips Hue SDK's PHHueError (com.philips.lighting.model), written from the
// app's calls: an error the bridge reports, and the error codes that listeners' onError receive.
package com.philips.lighting.model;

public class PHHueError {
    /** The bridge refused the user name. */
    public static final int AUTHENTICATION_FAILED = 1;
    /** No light, group or scene with that id. */
    public static final int RESOURCE_NOT_AVAILABLE = 3;
    /** The bridge object is not connected (never connected, or disconnected). */
    public static final int NO_CONNECTION = 22;
    /** No bridge answers at that address. */
    public static final int BRIDGE_NOT_RESPONDING = 46;
    /** A bridge search found no bridge. */
    public static final int NO_BRIDGE_FOUND = 1157;

    private final int code;
    private final String message;

    public PHHueError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
