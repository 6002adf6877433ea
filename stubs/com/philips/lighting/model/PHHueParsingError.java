// Stand-in for the Philips Hue SDK's PHHueParsingError (com.philips.lighting.model), written from
// the app's calls: only its type is used (PHSDKListener.onParsingErrors); the stand-in bridge
// never answers with anything that fails to parse, so none is ever made.
package com.philips.lighting.model;

public class PHHueParsingError {
    private final String message;

    public PHHueParsingError(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
