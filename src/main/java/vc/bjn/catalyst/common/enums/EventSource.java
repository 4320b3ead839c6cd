package vc.bjn.catalyst.common.enums;

/**
 * Who is at fault for an error.
 */
public enum EventSource {
    LISTENER,
    EXTERNAL
}
