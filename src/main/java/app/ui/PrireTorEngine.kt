package app.ui

import android.content.Context
import android.telephony.TelephonyManager
import app.diagnostics.CarrierLookup

/**
 * Carrier and SIM-country panel of the detection-methods screen: the registered network's MCC/MNC
 * checked with CarrierLookup and compared with the SIM's home country.
 */
object PrireTorEngine {
    /** simCountry may be empty; the others read "UNKNOWN" when nothing is known. */
    data class TrustResult(val carrierName: String, val carrierCountry: String, val geoTrust: String, val simCountry: String)

    fun assessTrust(context: Context): TrustResult = try {
        val tm = context.getSystemService(TelephonyManager::class.java)
        val net = tm?.networkOperator.orEmpty()
        val simMcc = tm?.simOperator.orEmpty().take(3).toIntOrNull()
        val simCountry = simMcc?.let { CarrierLookup.countries[it] } ?: tm?.simCountryIso.orEmpty().uppercase()
        val netMcc = net.take(3).toIntOrNull()
        val netMnc = net.drop(3).toIntOrNull()
        if (netMcc == null || netMnc == null) {
            TrustResult("UNKNOWN", "UNKNOWN", "UNKNOWN", simCountry)
        } else {
            val check = CarrierLookup.checkCarrier(netMcc, netMnc)
            val name = check.carrier ?: tm?.networkOperatorName?.takeIf { it.isNotBlank() } ?: "MNC $netMnc"
            val geo = when {
                !check.isValid -> "UNVERIFIED NETWORK: ${check.reason}"
                simMcc == null -> "UNKNOWN"
                simMcc == netMcc || CarrierLookup.countries[simMcc] == check.country -> "HOME COUNTRY (${check.country})"
                else -> "ROAMING IN ${check.country}"
            }
            TrustResult(name, check.country, geo, simCountry)
        }
    } catch (e: Exception) {
        TrustResult("UNKNOWN", "UNKNOWN", "UNKNOWN", "")
    }
}
