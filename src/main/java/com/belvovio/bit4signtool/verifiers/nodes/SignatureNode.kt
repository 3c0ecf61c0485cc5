/*
 * Models a signature as an XML node that holds its timestamp, several string attribute maps, a
 * policy list and nested countersigners. It can collect the timestamps from that whole
 * countersigner tree.
 */
package com.belvovio.bit4signtool.verifiers.nodes

open class SignatureNode : XMLNode(true) {
    @JvmField var signatureTimeStamp: TimeStamp? = null
    @JvmField var qcStatements: MutableMap<String, String> = mutableMapOf()
    @JvmField var policyInformationList: MutableList<PolicyInformation> = mutableListOf()
    @JvmField var directoryAttributes: MutableMap<String, String> = mutableMapOf()
    @JvmField var signedAttributes: MutableMap<String, String> = mutableMapOf()
    @JvmField var countersigners: MutableList<XMLNode> = mutableListOf()

    /**
     * Adds this node's own timestamp first, then each countersigner's timestamps, depth-first and
     * in list order. Every countersigner must be a SignatureNode, or the cast throws
     * ClassCastException. A node with neither a timestamp nor countersigners returns an empty
     * list.
     */
    fun getAllTimestamps(): List<TimeStamp>{
        val timeStamps = mutableListOf<TimeStamp>()
        signatureTimeStamp?.let { timeStamps.add(it) }
        if(countersigners.isNotEmpty()){
            countersigners.forEach { countersigner ->
                timeStamps.addAll((countersigner as SignatureNode).getAllTimestamps())
            }
        }
        return timeStamps
    }
}
