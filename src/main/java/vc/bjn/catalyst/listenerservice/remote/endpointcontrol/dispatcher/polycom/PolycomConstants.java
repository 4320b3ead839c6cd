/*
 * Values shared by the Polycom HTTP dispatchers: the hangup command text and the dial rate.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

/**
 * Commons for Polycom communication
 */
public interface PolycomConstants {
    String COMMAND_HANGUP = "hangup all";
    int CONNECTION_SPEED = 1472;
}
