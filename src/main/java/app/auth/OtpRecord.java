/*
 * Holds one issued code with its expiry instant and a mutable count of verification attempts, and
 * defines equality, hashing and the string form over all three fields, so two records are equal
 * only when code, expiry and attempts all match.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

/**
 * A stored OTP with its expiry time (epoch millis) and the number of
 * verification attempts made against it.
 */
public final class OtpRecord {
    public final String otp;
    public final long expiresAt;
    /**
     * Starts at 0 for every new record; OtpService.verifyOtp raises it under the record's lock and
     * drops the record once it reaches 3.
     */
    public int attempts;    // Verification attempts made so far

    public OtpRecord(String otp, long expiresAt) {
        Intrinsics.checkNotNullParameter(otp, "otp");
        this.otp = otp;
        this.expiresAt = expiresAt;
        this.attempts = 0;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OtpRecord)) {
            return false;
        }
        OtpRecord otpRecord = (OtpRecord) other;
        if (!Intrinsics.areEqual(this.otp, otpRecord.otp) || this.expiresAt != otpRecord.expiresAt) {
            return false;
        }
        return this.attempts == otpRecord.attempts;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Combines the fields as (otp * 31 + expiresAt) * 31 + attempts, so the hash changes
        // whenever attempts changes.
        return Integer.hashCode(this.attempts) + (Long.hashCode(this.expiresAt) + this.otp.hashCode() * 31) * 31;
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("OtpRecord(otp=");
        sb.append(this.otp);
        sb.append(", expiresAt=");
        sb.append(this.expiresAt);
        sb.append(", attempts=");
        sb.append(this.attempts);
        sb.append(")");
        return sb.toString();
    }
}
