/*
 * Immutable value holding the outcome of a check-in: a success flag, optional error text, a room
 * number, a device limit and an optional generated OTP. Its constructor takes a bit mask that
 * swaps chosen arguments for defaults before any field is set. Equality, hash and text cover all
 * five fields.
 */
package app.server;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result of a check-in attempt.
 */
public final class CheckinResult {
    public final boolean success;
    public final String errorMessage;

    /**
     * Never null once constructed, because the constructor checks it after any default is applied.
     */
    public final String roomNumber;
    public final int maxDevices;
    public final String generatedOtp;

    /** Each set bit in {@code defaultsMask} replaces the matching argument with its default value. */
    public CheckinResult(boolean success, String errorMessage, String roomNumber, int maxDevices, String generatedOtp,
            int defaultsMask) {
        // Bit 1 is never tested, so success is always stored as passed. Bit 2 nulls errorMessage,
        // bit 4 empties roomNumber, bit 8 sets maxDevices to 1, and bit 0x10 nulls generatedOtp.
        // Mask 0x1C gives roomNumber "", maxDevices 1 and generatedOtp null while keeping the
        // given errorMessage.
        if ((defaultsMask & 2) != 0) {
            errorMessage = null;
        }
        if ((defaultsMask & 4) != 0) {
            roomNumber = "";
        }
        // This check runs after the default step, so a null roomNumber passes only when bit 4 is
        // set.
        Intrinsics.checkNotNullParameter(roomNumber, "roomNumber");
        int devices = (defaultsMask & 8) != 0 ? 1 : maxDevices;
        String otp = (defaultsMask & 0x10) != 0 ? null : generatedOtp;
        this.success = success;
        this.errorMessage = errorMessage;
        this.roomNumber = roomNumber;
        this.maxDevices = devices;
        this.generatedOtp = otp;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CheckinResult)) {
            return false;
        }
        CheckinResult other = (CheckinResult) o;
        if (success != other.success) {
            return false;
        }
        // areEqual treats two nulls as equal, so two results that both lack an error message match
        // here.
        if (!Intrinsics.areEqual(errorMessage, other.errorMessage)) {
            return false;
        }
        if (!Intrinsics.areEqual(roomNumber, other.roomNumber)) {
            return false;
        }
        if (maxDevices != other.maxDevices) {
            return false;
        }
        return Intrinsics.areEqual(generatedOtp, other.generatedOtp);
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(success) * 31;
        // A null errorMessage adds 0. roomNumber needs no null check because the constructor
        // rejects null.
        result = (result + (errorMessage == null ? 0 : errorMessage.hashCode())) * 31;
        result = (roomNumber.hashCode() + result) * 31;
        result = (Integer.hashCode(maxDevices) + result) * 31;
        // A null OTP adds 0. Fields are mixed with a multiplier of 31, in the same order equals
        // compares them.
        return result + (generatedOtp != null ? generatedOtp.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Null errorMessage or generatedOtp values print as the text "null".
        return new StringBuilder("CheckinResult(success=").append(success)
                .append(", errorMessage=").append(errorMessage).append(", roomNumber=").append(roomNumber)
                .append(", maxDevices=").append(maxDevices).append(", generatedOtp=").append(generatedOtp).append(")").toString();
    }
}
