package com.belvovio.bit4signtool.verifiers.nodes

/**
 * A timestamp found in a signed file, with its authority's certificate in issuer/subject.
 */
open class TimeStamp : XMLNode(false)
