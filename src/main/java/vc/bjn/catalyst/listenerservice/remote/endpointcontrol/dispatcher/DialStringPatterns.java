package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

/**
 * Dialing patterns for IP+, Annex O and LinkedIn style dial strings, with and
 * without a meeting passcode.
 */
public interface DialStringPatterns {
    /**
     * Numbered placeholders. Each passcodeless variant is its full form without {2} and the
     * separator before it.
     */
    String IP_PLUS = "{0}##{1}#{2}";
    String IP_PLUS_PASSCODELESS = "{0}##{1}";

    String ANNEX_O = "{1}.{2}@{0}";
    String ANNEX_O_PASSCODELESS = "{1}@{0}";

    String LINKEDIN = "#{1}#{2}";
    String LINKEDIN_PASSCODELESS = "#{1}";
}
