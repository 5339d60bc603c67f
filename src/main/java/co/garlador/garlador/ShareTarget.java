/*
 * The identity fields are fixed at construction, while the flags, rank and frecency change as
 * targets are scored. A target's key joins its package and class, so two activities in one package
 * get different keys.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * An activity that can receive shares, with the content flags it accepts and its ranking.
 * Higher rank comes first, then higher frecency.
 */
class ShareTarget implements Comparable<ShareTarget> {

    private final String className;
    private final CharSequence label;
    private final String packageName;
    private final int icon;
    private int flags;
    private int rank;
    private long frecency;

    ShareTarget(String className, CharSequence label, String packageName, int icon) {
        this.className = className;
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    static String keyOf(String packageName, String className) {
        // Package "pkg" with class "Main" gives the key "pkg/Main".
        return packageName + "/" + className;
    }

    String getKey() {
        return keyOf(packageName, className);
    }

    String getPackageName() {
        return packageName;
    }

    String getClassName() {
        return className;
    }

    CharSequence getLabel() {
        return label;
    }

    int getIcon() {
        return icon;
    }

    int getFlags() {
        return flags;
    }

    void addFlag(int flag) {
        // Flags are OR-ed together, so adding the same flag twice changes nothing.
        flags |= flag;
    }

    void setRank(int rank) {
        this.rank = rank;
    }

    long getFrecency() {
        return frecency;
    }

    void setFrecency(long frecency) {
        this.frecency = frecency;
    }

    void incrementFrecency() {
        frecency++;
    }

    @Override
    public int compareTo(@NonNull ShareTarget other) {
        // The operands are swapped to sort in descending order: rank 3 sorts before rank 1, and on
        // equal ranks, frecency 10 sorts before 4.
        int byRank = Integer.compare(other.rank, rank);
        return byRank != 0 ? byRank : Long.compare(other.frecency, frecency);
    }
}
