/*
 * Issues, delivers and checks short numeric one-time codes keyed by a normalized mobile number.
 * PhoneNumbers.normalizeMobile turns each input into one key form, so generateOtp, verifyOtp and
 * cooldownMessage agree on which record and request history they use. generateOtp stores a fresh
 * OtpRecord and logs a request time; sendOtpSms sends the text over a chosen SIM and waits briefly
 * for the radio's result; verifyOtp counts attempts and removes the record on success, expiry or
 * exhaustion. cooldownMessage reads the same request history to enforce the per-minute and
 * per-hour limits, and each per-number time list is guarded by locking on the list itself.
 */
package app.auth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import app.network.CryptoHelper;
import kotlin.ranges.IntRange;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import kotlin.random.Random;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class OtpService {

    /**
     * May be null. With no context, createSmsManager returns the default SmsManager and sendOtpSms
     * sends without waiting for a result.
     */
    public final Context context;

    // In-memory OTP store: normalized mobile number -> OtpRecord
    public final java.util.concurrent.ConcurrentHashMap<String, OtpRecord> otpRecords;
    /**
     * Request timestamps per normalized mobile number, used for rate limiting
     * (at most 5 requests per hour, at most one per minute).
     */
    public final java.util.concurrent.ConcurrentHashMap<String, java.util.List<Long>> requestTimes;

    // One store for every OtpService the app builds (portal, reception check-in, PMS API, MQTT), so a
    // code sent by one is verified by another.
    private static final ConcurrentHashMap<String, OtpRecord> SHARED_OTP_RECORDS = new ConcurrentHashMap<>();
    /**
     * Its values are plain ArrayLists, so every reader and writer synchronizes on the list before
     * touching it.
     */
    private static final ConcurrentHashMap<String, java.util.List<Long>> SHARED_REQUEST_TIMES = new ConcurrentHashMap<>();

    /**
     * Builds a service with no Context; it still uses the static stores, but SMS goes out through
     * SmsManager.getDefault() with no sent-status check.
     */
    public OtpService() {
        this(null);
    }

    public OtpService(Context context) {
        this.context = context;
        // Both fields point at the static maps rather than new ones, so every instance reads and
        // writes the same codes and request times.
        this.otpRecords = SHARED_OTP_RECORDS;
        this.requestTimes = SHARED_REQUEST_TIMES;
    }

    /**
     * Generate a new OTP for a phone number and store it.
     * Returns the 4-digit OTP string.
     */
    public final String generateOtp(String mobileNumber) {
        Intrinsics.checkNotNullParameter(mobileNumber, "mobileNumber");
        // Normalizing first makes '+91', '91', '0'-prefixed and bare 10-digit inputs for one phone
        // land on the same key.
        String normalized = PhoneNumbers.normalizeMobile(mobileNumber);
        // If nextInt(9000) follows java.util.Random's contract (0 to 8999), adding 1000 gives 1000
        // to 9999, so the code always has four digits.
        int randomInt = CryptoHelper.random.nextInt(9000) + 1000;
        String otp = String.valueOf(randomInt);
        long expiresAt = System.currentTimeMillis() + 600000; // 10 minutes
        // put replaces any earlier code for this number, so only the latest code verifies and its
        // attempt count starts again at 0.
        otpRecords.put(normalized, new OtpRecord(otp, expiresAt));

        // Get-or-create: if two threads race here, putIfAbsent makes the loser adopt the list the
        // winner installed, so neither timestamp ends up in a discarded list.
        java.util.List<Long> list = requestTimes.get(normalized);
        if (list == null) {
            ArrayList arrayList = new ArrayList();
            java.util.List<Long> existing = requestTimes.putIfAbsent(normalized, arrayList);
            list = existing != null ? existing : arrayList;
        }
        // Timestamps are only appended here; entries older than an hour are removed only in
        // cooldownMessage.
        synchronized (list) {
            list.add(Long.valueOf(System.currentTimeMillis()));
        }
        return otp;
    }

    /**
     * Returns an SmsManager for the default SMS subscription, or for the first
     * active subscription when there is no valid default. Falls back to the
     * default SmsManager on failure or when no context is available.
     */
    public final SmsManager createSmsManager() {
        Context ctx = this.context;
        if (ctx != null) {
            try {
                // The type check leaves sm null if the service is missing or of another type; only
                // the active-subscription fallback below needs it.
                Object subscriptionService = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionManager sm = (subscriptionService instanceof SubscriptionManager) ? (SubscriptionManager) subscriptionService : null;
                int subId = SubscriptionManager.getDefaultSmsSubscriptionId();

                // With no usable default SMS subscription, the first active one is taken; reading
                // that list can throw SecurityException, which is logged and leaves subId invalid.
                if (!SubscriptionManager.isValidSubscriptionId(subId)) {
                    if (sm != null) {
                        try {
                            java.util.List<SubscriptionInfo> infos = sm.getActiveSubscriptionInfoList();
                            if (infos != null && !infos.isEmpty()) {
                                subId = infos.get(0).getSubscriptionId();
                                Log.i("OtpService", "Selected active SIM subscription ID: " + subId +
                                        " (" + infos.get(0).getCarrierName() + ")");
                            }
                        } catch (SecurityException se) {
                            Log.w("OtpService", "Missing READ_PHONE_STATE to query active subscriptions: " + se.getMessage());
                        }
                    }
                }

                // If no valid ID was found, the fixed ID 1 is used so a subscription-bound manager
                // is still built.
                if (!SubscriptionManager.isValidSubscriptionId(subId)) {
                    subId = 1;
                }

                // From API 31 (S) the manager comes from the system service via
                // createForSubscriptionId; earlier levels use the static
                // getSmsManagerForSubscriptionId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return ctx.getSystemService(SmsManager.class).createForSubscriptionId(subId);
                }

                return SmsManager.getSmsManagerForSubscriptionId(subId);
            } catch (Exception e) {
                // Any failure above, for example a null system service on API 31+, ends in the
                // default manager below instead of propagating to the caller.
                Log.e("OtpService", "Failed to create subscription-specific SmsManager, falling back to default", e);
            }
        }

        return SmsManager.getDefault();
    }

    public final boolean sendOtpSms(String mobileNumber, String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // A null or blank number normalizes to "" and is refused by the validity check; both the
        // raw and normalized forms go into the log.
        String normalized = PhoneNumbers.normalizeMobile(mobileNumber);

        java.util.List<String> destinations = java.util.Collections.emptyList();
        if (!PhoneNumbers.isValidMobile(normalized)) {
            String msg = "Refusing to send SMS to invalid mobile number: '" + mobileNumber + "' (normalized: '" + normalized + "')";
            Log.e("OtpService", msg);
            return false;
        }

        if (normalized.length() == 10) {
            // Assuming Indian context — prefix +91
            if (Pattern.compile("^[6-9]\\d{9}$").matcher(normalized).matches()) {
                // A domestic 10-digit mobile gets two candidates, tried in order: the +91 form
                // first, then the bare digits if the first is not dispatched.
                destinations = java.util.Arrays.asList("+91" + normalized, normalized);
            } else {
                // Other 10-digit numbers are sent as they are
                destinations = java.util.Collections.singletonList(normalized);
            }
        } else {
            // isValidMobile already guarantees a '+'-prefixed number here
            destinations = java.util.Collections.singletonList(normalized);
        }

        // Each candidate is tried until one counts as dispatched; an exception or a radio error
        // moves on to the next, and false is returned only after every candidate fails.
        for (String e164 : destinations) {
            try {
                // A fresh manager per candidate re-runs the subscription selection in
                // createSmsManager.
                SmsManager smsManager = createSmsManager();
                boolean dispatched = true;

                if (this.context != null) {
                    java.util.concurrent.CountDownLatch sentLatch = new java.util.concurrent.CountDownLatch(1);
                    // Both are filled by SmsSentReceiver; the holder keeps -1 when no broadcast
                    // arrives.
                    java.util.concurrent.atomic.AtomicInteger resultCodeHolder = new java.util.concurrent.atomic.AtomicInteger(-1);

                    long ts = System.currentTimeMillis();
                    int rand;
                    try {
                        // The range 0 to 9999 is never empty, so the IllegalArgumentException
                        // branch does not fire.
                        rand = RangesKt.random(new IntRange(0, 9999), Random.Default);
                    } catch (IllegalArgumentException e) {
                        throw new NoSuchElementException(e.getMessage());
                    }
                    // Unique action so the receiver only sees the result of this send
                    String action = "in.fenvatia.fusionhotspot.SMS_SENT_ACTION_" + ts + "_" + rand;
                    BroadcastReceiver sentReceiver = new SmsSentReceiver(resultCodeHolder, sentLatch);
                    IntentFilter filter = new IntentFilter(action);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // On API 33+ the overload that takes an export flag is used; earlier
                            // levels only have the two-argument form.
                            context.registerReceiver(sentReceiver, filter, Context.RECEIVER_EXPORTED);
                        } else {
                            context.registerReceiver(sentReceiver, filter);
                        }
                    } catch (Exception e) {
                        // A failed registration is only logged and the send still goes ahead; with
                        // no receiver the latch is never counted down, so the wait times out and
                        // the send is taken as dispatched.
                        Log.w("OtpService", "Receiver registration fallback: " + e.getMessage());
                    }

                    try {
                        // The sent PendingIntent fires the unique action when the radio reports a
                        // result. No delivery intent is passed, so only the sent status is seen.
                        // Distinct action strings keep request code 0 from merging sends.
                        smsManager.sendTextMessage(
                                e164,
                                null,
                                message,
                                PendingIntent.getBroadcast(context, 0, new Intent(action),
                                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT),
                                null
                        );

                        // Blocks this thread for up to 3 seconds per candidate. With no Handler
                        // given to registerReceiver, onReceive runs on the main thread, so a
                        // caller on the main thread would only ever see the timeout.
                        boolean confirmed = sentLatch.await(3000, java.util.concurrent.TimeUnit.MILLISECONDS);

                        int finalCode = resultCodeHolder.get();

                        // A timeout counts as dispatched, so true can be returned without a radio
                        // result; only an explicit non-OK code marks this candidate as failed.
                        if (confirmed) {
                            if (finalCode == Activity.RESULT_OK) {
                                Log.i("OtpService", "Radio confirmed SMS sent to " + e164 + " (RESULT_OK)");
                            } else {
                                // Known SmsManager error codes get a readable name for the log;
                                // any other code keeps the ERROR_CODE_<n> label.
                                String errorName = "ERROR_CODE_" + finalCode;

                                switch (finalCode) {
                                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                        errorName = "GENERIC_FAILURE";
                                        break;
                                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                                        errorName = "RADIO_OFF";
                                        break;
                                    case SmsManager.RESULT_ERROR_NULL_PDU:
                                        errorName = "NULL_PDU";
                                        break;
                                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                                        errorName = "NO_SERVICE";
                                        break;
                                }

                                Log.e("OtpService", "Radio returned error sending SMS to " + e164 +
                                        ": " + errorName + " (" + finalCode + ")");
                                dispatched = false;
                            }
                        } else {
                            Log.i("OtpService", "SMS queued to radio layer for " + e164 + " (callback pending, assuming dispatched)");
                        }

                    } finally {
                        try {
                            // Unregistering in finally removes the receiver after a timeout or an
                            // exception from sendTextMessage; a failure here, such as after a
                            // failed registration, is swallowed.
                            context.unregisterReceiver(sentReceiver);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // Fallback: no context, just send without receiver
                    smsManager.sendTextMessage(e164, null, message, null, null);
                    // Without a context no result can be observed, so handing the message to the
                    // manager alone counts as dispatched.
                    Log.i("OtpService", "SMS submitted via default SmsManager (no context) to " + e164);
                }

                // The first dispatched candidate ends the method; once the +91 form is dispatched,
                // the bare 10-digit form is never tried.
                if (dispatched) {
                    Log.i("OtpService", "OTP SMS sent successfully to " + e164);
                    return true;
                }
            } catch (Exception e) {
                Log.e("OtpService", "Exception during sendTextMessage to " + e164, e);
            }

            Log.w("OtpService", "Failed dispatching to " + e164 + ", checking next candidate if any...");
        }

        return false;
    }

    /**
     * Verify the OTP entered by the user.
     * Enforces expiry and max attempt limits.
     */
    public final boolean verifyOtp(String mobileNumber, String enteredOtp) {
        Intrinsics.checkNotNullParameter(enteredOtp, "enteredOtp");
        String normalized = PhoneNumbers.normalizeMobile(mobileNumber);
        // Looks up by the same normalized key that generateOtp stored under.
        OtpRecord otpRecord = otpRecords.get(normalized);
        if (otpRecord == null) {
            return false;
        }
        // An expired record is removed on the first lookup after its expiry, so later calls find
        // no record.
        if (System.currentTimeMillis() > otpRecord.expiresAt) {
            otpRecords.remove(normalized);
            return false;
        }
        // Read and raised under the record's lock, so verifications running at once each count.
        synchronized (otpRecord) {
            int attempts = otpRecord.attempts;
            // Every call, right or wrong, uses one of 3 attempts: calls that find attempts 0, 1
            // and 2 go on to compare, and the fourth finds 3, removes the record and fails even
            // with the right code.
            if (attempts >= 3) {
                otpRecords.remove(normalized);
                return false;
            }
            otpRecord.attempts = attempts + 1;
        }
        // The entered value is trimmed, then matched exactly. A wrong code leaves the record for
        // later tries, while a match removes it so each code works only once.
        if (Intrinsics.areEqual(otpRecord.otp, StringsKt.trim(enteredOtp).toString())) {
            otpRecords.remove(normalized);
            return true;
        }
        return false;
    }

    /**
     * Returns null when a new code may be requested, otherwise the text to show. It only reads and
     * prunes the history; generateOtp is what records a request.
     */
    public final String cooldownMessage(String mobileNumber) {
        long currentTimeMillis;
        String result;

        String normalized = PhoneNumbers.normalizeMobile(mobileNumber);
        currentTimeMillis = System.currentTimeMillis();
        java.util.List<Long> list = requestTimes.get(normalized);
        // A number with no history gets an empty list stored, so the first call for it returns
        // null.
        if (list == null) {
            ArrayList arrayList = new ArrayList();
            java.util.List<Long> existing = requestTimes.putIfAbsent(normalized, arrayList);
            list = existing != null ? existing : arrayList;
        }
        synchronized (list) {
            // Drop requests older than one hour, then find the most recent one
            CollectionsKt.removeAll(list, new StaleTimestampFilter(currentTimeMillis));
            // A linear scan keeps the largest timestamp; latest stays null when no entry survives
            // the pruning.
            java.util.Iterator<Long> it = list.iterator();
            Long latest = null;
            if (it.hasNext()) {
                Comparable next = (Comparable) it.next();
                while (it.hasNext()) {
                    Comparable next2 = (Comparable) it.next();
                    if (next.compareTo(next2) < 0) {
                        next = next2;
                    }
                }
                latest = (Long) next;
            }
            String message;
            // The per-minute check comes first: within 60 s of the latest request the wait message
            // is returned even if the hourly cap is also hit. After that, 5 or more requests in
            // the last hour are refused; with the newest 2 minutes old, 5 entries give the
            // too-many text and 4 give null.
            if (latest == null || currentTimeMillis - latest.longValue() >= 60000) {
                if (list.size() >= 5) {
                    return "Too many OTP requests. Please try again later or contact reception.";
                }
                result = null;
            } else {
                long waitMillis = 60000 - (currentTimeMillis - latest.longValue());
                // Integer division plus one rounds up. If the last request was 45,500 ms ago, waitMillis =
                // 14,500 and the wait is 15 seconds. If waitMillis = 15,000, the wait is 16.
                message = "Please wait " + ((waitMillis / 1000) + 1) + " seconds before requesting another OTP.";
                result = message;
            }
            return result;
        }
    }

    /**
     * Static helpers: normalizeMobile produces the map key and isValidMobile decides whether
     * sendOtpSms may text it.
     */
    public static final class PhoneNumbers {
        public static boolean isValidMobile(String mobileNumber) {
            String normalizeMobile = normalizeMobile(mobileNumber);
            // Accepts a 10-digit number starting 6 to 9 after normalization, or a '+' followed
            // only by digits within the length bounds below.
            if (normalizeMobile.length() == 10 &&
                    Pattern.compile("^[6-9]\\d{9}$").matcher(normalizeMobile).matches()) {
                return true;
            }
            if (StringsKt.startsWith(normalizeMobile, "+", false)) {
                int length = normalizeMobile.length();

                // A length of 11 to 16 means 10 to 15 digits after the plus; '+' with 9 digits
                // (length 10) is rejected.
                if (11 <= length && length < 17) {
                    String substring = normalizeMobile.substring(1);
                    Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                    int i = 0;
                    while (true) {
                        if (i >= substring.length()) {
                            return true;
                        }
                        if (!Character.isDigit(substring.charAt(i))) {
                            return false;
                        }
                        i++;
                    }
                }
            }
            return false;
        }

        public static String normalizeMobile(String rawNumber) {
            // Null or blank input yields "", which isValidMobile rejects.
            if (rawNumber != null && !StringsKt.isBlank(rawNumber)) {
                int i = 0;
                // Trims, then strips spaces, hyphens and parentheses; any other separator, such as
                // a dot, stays and makes the digit checks below fail.
                String trimmed = StringsKt.trim(rawNumber).toString();
                String number = StringsKt.replace(trimmed, " ", "", false);
                String withoutHyphens = StringsKt.replace(number, "-", "", false);
                number = StringsKt.replace(withoutHyphens, "(", "", false);
                number = StringsKt.replace(number, ")", "", false);

                // 1. Handle +91 followed by a 10-digit number
                if (StringsKt.startsWith(number, "+91", false) && number.length() == 13) {
                    // '+91' plus 10 digits becomes just the 10 digits, e.g. '+91 99999-00000'
                    // gives '9999900000'; a non-digit in the tail breaks out to the later rules.
                    String substring = number.substring(3);
                    Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                    int i2 = 0;
                    while (true) {
                        if (i2 >= substring.length()) {
                            String substring2 = number.substring(3);
                            Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
                            return substring2; // returns only the 10-digit part
                        }
                        if (!Character.isDigit(substring.charAt(i2))) {
                            break;
                        }
                        i2++;
                    }
                }

                // 2. Handle 91 (12-digit, without leading zero or +)
                if (StringsKt.startsWith(number, "91", false) && number.length() == 12) {
                    // all characters must be digits
                    int i3 = 0;
                    // Twelve characters starting with 91, all digits, lose the prefix; any
                    // non-digit breaks out and leaves the number to the later rules.
                    while (true) {
                        if (i3 >= number.length()) {
                            number = number.substring(2);
                            Intrinsics.checkNotNullExpressionValue(number, "substring(...)");
                            return number; // returns just the 10-digit part
                        }
                        if (!Character.isDigit(number.charAt(i3))) {
                            break;
                        }
                        i3++;
                    }
                }

                // 3. Handle leading zero (11-digit numbers)
                if (StringsKt.startsWith(number, "0", false) && number.length() == 11) {
                    // Eleven digits with a leading 0 lose the 0; unlike the rules above, a
                    // non-digit here returns the stripped string at once.
                    while (true) {
                        if (i >= number.length()) {
                            String substring4 = number.substring(1);
                            Intrinsics.checkNotNullExpressionValue(substring4, "substring(...)");
                            return substring4; // trimmed the leading zero from 11 char mobiles
                        }
                        if (!Character.isDigit(number.charAt(i))) {
                            return number;
                        }
                        i++;
                    }
                }

                // Input that matches no rule comes back only stripped of separators, e.g. a '+44'
                // number keeps its plus, and isValidMobile decides whether it is usable.
                return number;
            } else {
                return "";
            }
        }
    }
}
