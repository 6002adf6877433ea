/*
 * An empty public class in the bridge communications package, with no members.
 */
package com.gmail.beuz.notifihue.BridgeCommunications;

public class BridgeConnection {
}
