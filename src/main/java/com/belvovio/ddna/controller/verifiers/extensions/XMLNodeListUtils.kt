/*
 * Derives display and validation facts about a verified node from its file type, its issuer and
 * subject name maps, its text nodes and the error keys in detailedErrors. Most checks are true
 * when one specific ERROR_ key is absent. They combine upward: intactness, legal validity and
 * certificate validity form isIntactAndValid. That result, with revocation status and an HTTP
 * status of 200, forms isCompleteStatusValid, which signatureIsValid exposes and
 * signatureStatusPair turns into resource ids. hasTimestamp works over a whole list of nodes.
 */
@file:JvmName("XMLNodeListUtils")

package com.belvovio.ddna.controller.verifiers.extensions

import com.belvovio.ddna.R
import com.belvovio.bit4signtool.verifiers.nodes.SignatureNode
import com.belvovio.bit4signtool.verifiers.nodes.TimeStamp
import com.belvovio.bit4signtool.verifiers.nodes.XMLNode
import java.util.Date

/**
 * Unrecognised file types give null rather than a default family.
 */
val XMLNode.signatureType : String?
    get() {
        return when (filetype) {
            "PKCS7 file" -> "CAdES"
            "XML file" -> "XAdES"
            "PDF file" -> "PAdES"
            else -> null
        }
    }

val XMLNode.issuerFullName : String?
    get() {
        // Prefers the common name, then the organisation, else null.
        return if (issuer["CN"] != null) issuer["CN"] else if (issuer["O"] != null) issuer["O"] else null
    }

val XMLNode.subjectFullName : String?
    get() {
       // Without a CN, joins GN and SN with one space and trims, so a single part has no stray
       // space and neither part gives an empty string.
       return if (subject["CN"] != null) subject["CN"] else{
            val name = if (subject["GN"] != null) subject["GN"].toString() else ""
            val sname = if (subject["SN"] != null) " ${subject["SN"].toString() }" else ""
            "$name$sname".trim()
        }
    }

val XMLNode.signatureIsValid : Boolean
    get() {
        return isCompleteStatusValid()
    }

/**
 * The first id is a string resource and the second a color resource, chosen together by the
 * complete validity check.
 */
val XMLNode.signatureStatusPair: Pair<Int, Int>
    get() {
        return if (signatureIsValid) {
            Pair(R.string.signature_type_valid, R.color.verifier_success)
        } else {
            Pair(R.string.signature_type_not_valid,  R.color.verifier_error)
        }
    }

/**
 * Every branch needs isLegalReferenceValid. For "1", isCnipaCompliant passes because "1" is in its
 * list, and isDetermina189Compliant passes by equality. Any other code gives false.
 */
val XMLNode.hasCertificateLegalValidity : Boolean
    get() {
        return when (legalReference) {
            "-1" -> isLegalReferenceValid
            "0" -> isCnipaCompliant()
            "1" -> isCnipaCompliant() && isDetermina189Compliant()
            "2" -> isDeterminaAgid1472019Compliant()
            else -> false
        }
    }

val XMLNode.signatureIsIntact : Boolean
    get() {
        return !detailedErrors.errors.containsKey("ERROR_SIGNATURE")
    }

val XMLNode.certificateAlgorithmIsSHA256 : Boolean
    get() {
        return !detailedErrors.errors.containsKey("ERROR_CERT_SHA256")
    }

fun XMLNode.isCertificateQualified() : Boolean
{
    return !detailedErrors.errors.containsKey("ERROR_CERT_QUALIFIED")
}

val XMLNode.certificateRevocationStatus : Boolean
    get() {
        // All three revocation-related errors must be absent; any single one makes this false.
        return !detailedErrors.errors.containsKey("ERROR_CERT_REVOKED") && !detailedErrors.errors.containsKey("ERROR_CERT_SUSPENDED") && !detailedErrors.errors.containsKey("ERROR_CERT_UNKNOWN")
    }

/**
 * Null when no source is recorded. Otherwise the first matching error in the order revoked,
 * suspended, unknown decides, so a node with both revoked and suspended errors reports REVOKED.
 */
val XMLNode.certificateRevocationStatusInfo : Pair<String, String>?
    get() {
        val sourceEntry = textnodes["revocationStatusSource"]
        return if (sourceEntry != null) {
            when {
                detailedErrors.errors.containsKey("ERROR_CERT_REVOKED") -> {
                    Pair(sourceEntry, "REVOCATION_STATUS_REVOKED")
                }
                detailedErrors.errors.containsKey("ERROR_CERT_SUSPENDED") -> {
                    Pair(sourceEntry, "REVOCATION_STATUS_SUSPENDED")
                }
                detailedErrors.errors.containsKey("ERROR_CERT_UNKNOWN") -> {
                    Pair(sourceEntry, "REVOCATION_STATUS_UNKNOWN")
                }
                else -> {
                    Pair(sourceEntry, "REVOCATION_STATUS_GOOD")
                }
            }
        } else {
            null
        }
    }

fun XMLNode.isCertificateValid() : Boolean
{
    return !detailedErrors.errors.containsKey("ERROR_CERT_VALIDITY")
}

fun XMLNode.isCertificateTrusted() : Boolean
{
    return !detailedErrors.errors.containsKey("ERROR_CERT_TRUSTED")
}

fun XMLNode.isIntactAndValid() : Boolean
{
    return signatureIsIntact && hasCertificateLegalValidity && isCertificateValid()
}

fun XMLNode.isCompleteStatusValid() : Boolean
{
    // Because an absent status code reads as 0, a node without volHttpStatusCode never passes this
    // check.
    return isIntactAndValid() && certificateRevocationStatus && volHttpStatusCode == 200
}

val XMLNode.volHttpStatusCode : Int
    get() {
        return textnodes["volHttpStatusCode"]?.toInt() ?: 0
    }

val XMLNode.certStartValidityDate: Date?
    get() {
        // Null when the node is absent or the text does not parse.
        return textnodes["certNotBefore"]?.let { it.extractDate() }
    }

val XMLNode.certEndValidityDate: Date?
    get() {
        return textnodes["certNotAfter"]?.let { it.extractDate() }
    }


fun XMLNode.isCnipaCompliant() : Boolean
{
    val listOfLegalReferences = listOf("0", "1")
    return isLegalReferenceValid && legalReference in listOfLegalReferences
}

fun XMLNode.isDetermina189Compliant() : Boolean
{
    return isLegalReferenceValid && legalReference == "1"
}

fun XMLNode.isDeterminaAgid1472019Compliant() : Boolean
{
    return isLegalReferenceValid && legalReference == "2"
}

/**
 * A SignatureNode adds the count of its timestamps, a TimeStamp node adds one and other nodes add
 * nothing. An empty list gives false.
 */
val List<XMLNode>.hasTimestamp : Boolean
    get() {
        val size = this.map {
            when (it) {
                is SignatureNode -> {
                    it.getAllTimestamps().size
                }
                is TimeStamp -> 1
                else -> 0
            }
        }
        val totSize = size.sum()
        return totSize > 0
    }

fun XMLNode.isCACertificateValid() : Boolean
{
    return true
}
