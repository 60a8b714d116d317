package com.mibevia.beep

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder
import java.util.Locale

/**
 * Phone numbers as the database keeps them (libphonenumber and its offline geocoder): the short
 * number that matches a number however it was written, the formatted number, and its region.
 */
object PhoneFormatter {
    /** Digits kept by normalize; CallNotification trims looked-up numbers to the same 9. */
    private const val SHORT_NUMBER_DIGITS = 9

    private val util: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }
    private val geocoder: PhoneNumberOfflineGeocoder by lazy { PhoneNumberOfflineGeocoder.getInstance() }

    /** The device's country (SIM, then network, then locale), upper case, e.g. "US". */
    private val defaultRegion: String
        get() {
            val telephony = App.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val iso = telephony?.simCountryIso?.takeIf { it.isNotEmpty() }
                ?: telephony?.networkCountryIso?.takeIf { it.isNotEmpty() }
                ?: Locale.getDefault().country
            return iso.uppercase(Locale.ROOT)
        }

    /**
     * The last 9 digits of the number, with every other character dropped, so "+1 (650) 555-0101"
     * and "650-555-0101" give the same "505550101".
     */
    fun normalize(number: String): String {
        val digits = number.filter { it in '0'..'9' }
        return digits.takeLast(SHORT_NUMBER_DIGITS)
    }

    /** The number formatted for the device's country. */
    fun format(number: String?): String = format(number, null)

    /**
     * The number formatted as dialled from the device's country, read as a number of country iso
     * (the call log's countryiso) when it has no country code. Unparsable numbers come back as
     * given, null as "".
     */
    fun format(number: String?, iso: String?): String {
        if (number.isNullOrEmpty()) {
            return ""
        }
        val parsed = parse(number, iso) ?: return number
        val home = defaultRegion
        return if (util.getRegionCodeForNumber(parsed) == home) {
            util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        } else {
            util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        }
    }

    /** Where the number is from (e.g. "Mountain View, CA"), or "unknown". */
    fun regionOf(number: String?): String {
        if (number.isNullOrEmpty()) {
            return "unknown"
        }
        val parsed = parse(number, null) ?: return "unknown"
        val region = geocoder.getDescriptionForNumber(parsed, Locale.getDefault())
        return region.ifEmpty { "unknown" }
    }

    private fun parse(number: String, iso: String?): Phonenumber.PhoneNumber? {
        return try {
            util.parse(number, iso?.takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT) ?: defaultRegion)
        } catch (e: NumberParseException) {
            null
        }
    }
}
