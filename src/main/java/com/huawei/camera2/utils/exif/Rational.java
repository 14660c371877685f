/*
 * Holds an immutable pair of long numerator and denominator. Equality and hashing use both fields
 * exactly, so 1/2 and 2/4 are unequal. The pair can be converted to a double or to an "n/d"
 * string.
 */
package com.huawei.camera2.utils.exif;

public class Rational {
    private final long mDenominator;
    private final long mNumerator;

    public Rational(long numerator, long denominator) {
        this.mNumerator = numerator;
        this.mDenominator = denominator;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        if (!(object instanceof Rational)) {
            return false;
        }
        Rational other = (Rational) object;
        if (this.mNumerator == other.mNumerator && this.mDenominator == other.mDenominator) {
            return true;
        }
        return false;
    }

    public long getDenominator() {
        return this.mDenominator;
    }

    public long getNumerator() {
        return this.mNumerator;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low 32-bit halves, then combines the
        // two with multiplier 31. Values equal under equals therefore always hash alike.
        return 31 * ((int) (this.mNumerator ^ (this.mNumerator >>> 32))) + ((int) (this.mDenominator ^ (this.mDenominator >>> 32)));
    }

    public double toDouble() {
        // Plain double division with no check, so a zero denominator yields infinity or NaN rather
        // than an exception.
        return ((double) this.mNumerator) / ((double) this.mDenominator);
    }

    @Override
    public String toString() {
        return String.valueOf(this.mNumerator) + "/" + String.valueOf(this.mDenominator);
    }
}
