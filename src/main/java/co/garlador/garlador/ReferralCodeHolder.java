/*
 * Holds an 8-character referral link, read from preferences or passed in, and builds a
 * ReferralCode from it with a random 4-character suffix, created once on first request.
 */
package co.garlador.garlador;

class ReferralCodeHolder {

    private String referralLink;
    private ReferralCode referralCode;

    public ReferralCodeHolder() {
        this(ServiceLocator.getInstance().getPreferences().getString("garlador-referral-link", null));
    }

    public ReferralCodeHolder(String referralCodeHash) {
        setReferralLink(referralCodeHash);
    }

    ReferralCode parseReferralCode(String link) {
        // Splits at character 8: e.g. "ABCDEFGH12" gives prefix "ABCDEFGH" and suffix "12"; null
        // or shorter input gives null.
        if (link == null || link.length() < 8) {
            return null;
        }
        String prefix = link.substring(0, 8);
        String suffix = link.substring(8);
        return new ReferralCode(prefix, suffix);
    }

    private String randomSuffix() {
        return HandlerThreads.randomString(4);
    }

    public ReferralCode generateReferralCode() {
        String suffix = randomSuffix();
        referralCode = new ReferralCode(referralLink, suffix);
        return referralCode;
    }

    public ReferralCode getReferralCode() {
        if (referralCode == null) {
            referralCode = generateReferralCode();
        }
        return referralCode;
    }

    public void setReferralLink(String link) {
        // Null or any length other than 8 is ignored and the earlier link kept.
        if (link == null || link.length() != 8) return;
        referralLink = link;
    }
}
