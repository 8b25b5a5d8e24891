/*
 * Withdrawal states with display labels; isSuccess holds only for SUCCESS.
 */
package com.teldedex.app.model

enum class WithdrawalStatus(val label: String) {
    NONE("Belum tarik dana"),
    SUCCESS("Tarik dana berhasil");

    val isSuccess: Boolean
        get() = this == SUCCESS
}
