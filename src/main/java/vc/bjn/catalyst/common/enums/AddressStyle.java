package vc.bjn.catalyst.common.enums;

/**
 * How an endpoint wants the bridge address in its dial string; with no style the address is resolved to an IP.
 */
public enum AddressStyle {
    HOSTNAME
}
