package com.veldevan.privacypro.data.vault

/**
 * Kết quả gộp vault.
 */
data class SyncResult(
    val added: Int,    // item mới được thêm vào
    val updated: Int,  // item được cập nhật
    val skipped: Int,  // item bị bỏ qua
)
