package com.veldevan.privacypro.service

/** Card expiry split into its month, year and display form. */
internal class ExpiryParts(val month: String, val year: String, val display: String)
