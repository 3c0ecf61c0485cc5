package com.belvovio.ddna;

/**
 * Final class with no members; it holds no state.
 */
public final class Bit4Application_ComponentTreeDeps {}
