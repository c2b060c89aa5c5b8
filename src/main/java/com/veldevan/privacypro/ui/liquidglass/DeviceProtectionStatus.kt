/*
 * Three protection levels, declared Danger, NeedAttention, Best, so ordinal rises with protection.
 */
package com.veldevan.privacypro.ui.liquidglass

enum class DeviceProtectionStatus {
    Danger,
    NeedAttention,
    Best,
}
