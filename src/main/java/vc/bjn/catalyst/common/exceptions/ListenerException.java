package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Base class for the errors the Listener Service reports back to Storm.
 */
public class ListenerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ListenerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A command to an endpoint failed: the endpoint could not be reached or did not do as told.
     */
    public static class RemoteCommandException extends ListenerException {
        private static final long serialVersionUID = 1L;

        public RemoteCommandException(Endpoint endpoint, Throwable cause) {
            this(endpoint, String.valueOf(cause.getMessage()), cause);
        }

        public RemoteCommandException(Endpoint endpoint, String message) {
            this(endpoint, message, null);
        }

        protected RemoteCommandException(Endpoint endpoint, String message, Throwable cause) {
            super("Command to endpoint " + describe(endpoint) + " failed: " + message, cause);
        }

        private static String describe(Endpoint endpoint) {
            String address = endpoint.getIpAddress() == null ? "no address" : endpoint.getIpAddress().getHostAddress();
            return endpoint.getName() + " (" + address + ")";
        }
    }

    /**
     * The endpoint refused the credentials, or they could not be decrypted.
     */
    public static class AuthenticationFailed extends RemoteCommandException {
        private static final long serialVersionUID = 1L;

        public AuthenticationFailed(Endpoint endpoint, String username, boolean hasPassword) {
            super(endpoint, "authentication failed for username " + username
                    + (hasPassword ? " with a password" : " with no password"));
        }

        public AuthenticationFailed(Endpoint endpoint, String message, Throwable cause) {
            super(endpoint, message, cause);
        }
    }
}
