/*
 * Enumerates recognised payment card brands, with OTHER for any brand not listed.
 */
package com.veldevan.privacypro.data.vault

enum class CardBrand { VISA, MASTERCARD, AMEX, DISCOVER, DINERS, JCB, UNIONPAY, OTHER }
