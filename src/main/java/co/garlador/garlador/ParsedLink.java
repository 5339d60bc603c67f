package co.garlador.garlador;

/**
 * A link under the app's base Uri: its url and the referral code it carries.
 */
class ParsedLink {
    final String referralCode;
    final String url;

    /**
     * Both values are fixed once the link is parsed.
     */
    ParsedLink(String referralCode, String url) {
        this.referralCode = referralCode;
        this.url = url;
    }
}
