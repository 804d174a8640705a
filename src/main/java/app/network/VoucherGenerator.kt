/*
 * Builds and stores one batch of vouchers. Each code is the prefix plus six characters drawn from
 * a 32-character alphabet by the shared secure random source. A code is kept only when no stored
 * voucher has it, and the ordered set drops repeats inside the batch, so the loop runs until there
 * are quantity distinct codes, and none for zero or less. All the vouchers share the batch id, the
 * limits and one creation time, and they are inserted together.
 */
package app.network

import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Voucher

/**
 * Makes a batch of vouchers: codes are the prefix plus random characters without look-alikes
 * (0/O, 1/I), unique against the stored ones, and all share one batch id.
 */
object VoucherGenerator {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val CODE_LENGTH = 6

    suspend fun generate(
        prefix: String,
        quantity: Int,
        serviceProfile: String,
        validTill: Long?,
        dataLimitMb: Int?,
        uptimeLimitMin: Int?,
        db: AppDatabase
    ): List<Voucher> {
        val dao = db.voucherDao()
        val now = System.currentTimeMillis()
        val batchId = "$prefix-$now"
        val codes = LinkedHashSet<String>()
        while (codes.size < quantity) {
            val code = prefix + (1..CODE_LENGTH).map { ALPHABET[CryptoHelper.random.nextInt(ALPHABET.length)] }.joinToString("")
            if (dao.getByCode(code) == null) codes.add(code)
        }
        val vouchers = codes.map {
            Voucher(
                code = it,
                batchId = batchId,
                seriesPrefix = prefix,
                serviceProfile = serviceProfile,
                validTill = validTill,
                dataLimitMb = dataLimitMb,
                uptimeLimitMin = uptimeLimitMin,
                createdAt = now
            )
        }
        dao.insertAll(vouchers)
        return vouchers
    }
}
