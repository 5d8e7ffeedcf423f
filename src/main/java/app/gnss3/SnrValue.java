/*
 * Holds an immutable snr reading with its long timestamp and gives it value semantics: equality
 * compares both fields, and the hash mixes the same bits so equal objects hash alike.
 */
package app.gnss3;

public final class SnrValue {

    public final double snr;
    public final long timestamp;

    @Override
    public final String toString() {
        return "SnrValue(snr=" + this.snr + ", timestamp=" + this.timestamp + ")";
    }

    @Override
    public final boolean equals(Object o) {
        boolean same = this == o;
        if (!same) {
            if (!(o instanceof app.gnss3.SnrValue)) {
                return false;
            }
            app.gnss3.SnrValue that = (app.gnss3.SnrValue) o;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // matches hashCode's use of doubleToLongBits.
            if (Double.compare(this.snr, that.snr) != 0) {
                return false;
            }
            if (this.timestamp != that.timestamp) {
                return false;
            }
        }
        return true;
    }

    public SnrValue(double snr, long timestamp) {
        this.snr = snr;
        this.timestamp = timestamp;
    }

    @Override
    public final int hashCode() {
        long snrBits = Double.doubleToLongBits(this.snr);
        // Folds each 64-bit value to 32 bits by XORing its two halves, then combines the results
        // with the multiplier 31.
        return ((int) (snrBits ^ (snrBits >>> 32))) * 31 +
                ((int) (this.timestamp ^ (this.timestamp >>> 32)));
    }
}
