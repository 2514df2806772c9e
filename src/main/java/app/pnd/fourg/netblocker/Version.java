/*
 * Orders dotted numeric version strings by comparing their parts as integers from left to right,
 * after removing any "-beta" marker, so "1.0-beta" equals "1.0".
 */
package app.pnd.fourg.netblocker;

public class Version implements Comparable<Version> {
    private String version;
    public Version(String version) {
        this.version = version.replace("-beta", "");
    }
    @Override
    public int compareTo(Version that)
    {
        String[] thisParts = this.version.split("\\.");
        String[] thatParts = that.version.split("\\.");
        // The shorter string counts as padded with zero parts, so "1.2" equals "1.2.0" and is
        // below "1.2.1". A non-numeric part makes parseInt throw.
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = 0;
            int thatPart = 0;
            if (i<thisParts.length) {
                thisPart = Integer.parseInt(thisParts[i]);
            }
            if (i<thatParts.length) {
                thatPart = Integer.parseInt(thatParts[i]);
            }
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return version;
    }
}
