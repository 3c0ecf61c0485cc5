/*
 * Maps each supported signature scheme to its algorithm name string.
 */
package com.belvovio.ddna.controller.security

enum class SignatureAlgorithms(val algorithm: String) {
    RAW("NONEwithRSA"),
    SHA256WITHRSA("SHA256withRSA"),
    SHA256WITHRSA_PSS("SHA256withRSA/PSS")

}
