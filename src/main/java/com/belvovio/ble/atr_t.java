/*
 * Decodes a smart-card Answer-To-Reset byte sequence in the ISO 7816-3 layout into its interface
 * bytes, historical bytes and check byte. The static parse method does the work on a fresh
 * instance. It loads defaults, then follows the presence bits of T0, TD1 and TD2 to read up to
 * three groups of interface bytes. It then copies the historical bytes and verifies TCK with
 * compute_tck when exactly one byte follows them. Each decoded value is also appended to the
 * readable summary that toString returns, and the byte-array constructor copies every field out of
 * a parsed instance.
 */
package com.belvovio.ble;

import com.belvovio.utils.Hex;

public class atr_t {

    // Valori di default
    protected static final byte DEFAULT_GUARD_TIME = 0;
    protected static final byte DEFAULT_WI = 10;
    protected static final byte DEFAULT_FI_DI = 0x11;
    /**
     * Default for scMaxSegmentLength; parsing replaces it only with a TA3 value below it.
     */
    protected static final int MAX_TPDU_LEN = 247;


    public byte[] mAtr;

    /**
     * Format byte: the upper nibble flags which of TA1..TD1 follow, and the lower nibble gives 0
     * to 15 historical bytes. It stays 0 when the input is rejected.
     */
    protected byte scT0;

    protected byte scTA1, scTB1, scTC1;
    protected byte scTA2, scTB2;
    protected byte scTA3, scTB3;

    /* Wi, ricevuto tramite TC2. */
    protected byte scTC2;

    protected byte scTC3;

    /**
     * Only the upper nibble of TD1 and TD2 decides whether the next group is read; TD3 is stored
     * but its bits are not followed.
     */
    protected byte scTD1, scTD2, scTD3;

    /* Massima lunghezza dei segmenti dati da trasferire.*/
    protected int scMaxSegmentLength;

    /* numero di byte storici letti dall'ATR */
    protected byte scHistoricalBytesLen = 0;
    protected byte[] scHistoricalBytes = new byte[0];

    protected byte scChecksum = 0;
    /**
     * Present is set only when exactly one byte remains after the historical bytes, and valid
     * carries meaning only when present is true.
     */
    protected boolean scChecksumPresent;
    protected boolean scChecksumValid;

    protected String mPrintable = "";


    public atr_t() {
    }

    /**
     * Runs parse and copies each of its fields, so an object built this way matches the one parse
     * returns.
     */
    public atr_t(byte[] buf) {
        atr_t atr = parse(buf);
        mAtr = atr.mAtr; scT0 = atr.scT0; scTA1 = atr.scTA1; scTB1 = atr.scTB1; scTC1 = atr.scTC1;
        scTA2 = atr.scTA2; scTB2 = atr.scTB2; scTC2 = atr.scTC2; scTD1 = atr.scTD1; scTD2 = atr.scTD2;
        scTA3 = atr.scTA3; scTB3 = atr.scTB3; scTC3 = atr.scTC3; scTD3 = atr.scTD3;
        scMaxSegmentLength = atr.scMaxSegmentLength; scHistoricalBytesLen = atr.scHistoricalBytesLen;
        scHistoricalBytes = atr.scHistoricalBytes; scChecksum = atr.scChecksum;
        scChecksumPresent = atr.scChecksumPresent; scChecksumValid = atr.scChecksumValid;
        mPrintable = atr.mPrintable;
    }

    /**
     * Yields the XOR of every byte between the first and the last. For 3B 11 22 T the loop gives
     * 11^22^T, and the final XOR with T leaves 11^22 = 33. The array must not be empty.
     */
    static byte compute_tck(byte[] atr)
    {
        int sc_tck;

        sc_tck = atr[0];

        // il primo e l'ultimo byte si annullano: resta lo XOR dei byte da T0 fino a quello prima del TCK
        for (int i = 0; i < atr.length; i++) {
            sc_tck ^= atr[i];
        }

        return (byte) (sc_tck ^ atr[atr.length - 1]);
    }

    protected static atr_t parse(byte[] buf)
    {

        atr_t atr = new atr_t();
        int offset;


        // Cloned so that later changes to the caller's buffer do not alter the stored raw ATR.
        atr.mAtr = buf.clone();
        offset = 0;
        atr.scT0 = DEFAULT_GUARD_TIME;


        // These defaults remain for every byte the ATR leaves out, since parse always starts from
        // a new instance.
        atr.scTA1 = DEFAULT_FI_DI;
        atr.scTB1 = 0; /* VPP/PI/PII not needed */
        atr.scTC1 = 0;
        atr.scTC2 = DEFAULT_WI;
        atr.scTD1 = 0;
        atr.scTA2 = 0;
        atr.scTB2 = 0;
        atr.scTD2 = 0;
        atr.scTA3 = 0;
        atr.scTB3 = 0;
        atr.scTC3 = 0;
        atr.scTD3 = 0;
        atr.mPrintable = "";

        atr.scMaxSegmentLength = MAX_TPDU_LEN;

        atr.scHistoricalBytes = new byte[0];
        atr.scHistoricalBytesLen = 0;
        atr.scChecksum = 0;
        atr.scChecksumPresent = false;
        atr.scChecksumValid = false;


        // Input shorter than three bytes or not starting with 0x3B returns the defaults, with only
        // the raw hex in the summary.
        if (buf.length < 3 || buf[0] != 0x3b) {
            /* "1st byte of the ATR is not 0x3b" */
            atr.mPrintable += "RAW=" + Hex.encodeToString(atr.mAtr);
            return atr;
        }

        /* Store T0 */

        atr.scT0 = buf[1];
        atr.scHistoricalBytesLen = (byte)(atr.scT0 & 0x0f);
        // offset always points at the next unread byte, and each present interface byte advances
        // it in the fixed order A, B, C, D.
        offset = 2;

        if ((atr.scT0 & 0x10 )!=0) {
            atr.scTA1 = buf[offset];
            atr.mPrintable += String.format("TA1=%02x, ", atr.scTA1);
            offset++;
        }
        if ((atr.scT0 & 0x20 )!=0) {
            atr.scTB1 = buf[offset];
            atr.mPrintable += String.format("TB1=%02x, ", atr.scTB1);
            offset++;
        }
        if ((atr.scT0 & 0x40 )!=0) {
            atr.scTC1 = buf[offset];
            atr.mPrintable += String.format("TC1=%02x, ", atr.scTC1);
            offset++;
        }
        if ((atr.scT0 & 0x80 )!=0) {
            atr.scTD1 = buf[offset];
            atr.mPrintable += String.format("TD1=%02x, ", atr.scTD1);
            offset++;
        }

        // TD1 stays 0 when T0 lacks the 0x80 bit, so the second group, and with it the third, is
        // skipped.
        if ((atr.scTD1 & 0xf0)!=0 ) {
            /* Parsing 2nd block T1/Tc/Td */

            if ((atr.scTD1 & 0x10) !=0) {
                atr.scTA2 = buf[offset];
                atr.mPrintable += String.format("TA2=%02x, ", atr.scTA2);
                offset++;
            }
            if ((atr.scTD1 & 0x20) !=0) {
                atr.scTB2 = buf[offset];
                atr.mPrintable += String.format("TB2=%02x, ", atr.scTB2);
                offset++;
            }
            if ((atr.scTD1 & 0x40) !=0) {
                atr.scTC2 = buf[offset];
                atr.mPrintable += String.format("TC2=%02x, ", atr.scTC2);
                offset++;
            }
            if ((atr.scTD1 & 0x80) !=0) {
                atr.scTD2 = buf[offset];
                atr.mPrintable += String.format("TD2=%02x, ", atr.scTD2);
                offset++;
            }

            if ((atr.scTD2 & 0xf0)!=0 ) {
                /* Parsing 3th block T1/Tc/Td */

                if ((atr.scTD2 & 0x10) !=0) {
                    atr.scTA3 = buf[offset];
                    atr.mPrintable += String.format("TA3=%02x, ", atr.scTA3);
                    offset++;
                    // TA3 is read unsigned: 0x20 sets the segment length to 32, while 0xFE (254)
                    // is not below 247 and leaves the default.
                    if ((0xff & atr.scTA3) < MAX_TPDU_LEN)
                        atr.scMaxSegmentLength = 0xff & atr.scTA3;
                }
                if ((atr.scTD2 & 0x20) !=0) {
                    atr.scTB3 = buf[offset];
                    atr.mPrintable += String.format("TB3=%02x, ", atr.scTB3);
                    offset++;
                }
                if ((atr.scTD2 & 0x40) !=0) {
                    atr.scTC3 = buf[offset];
                    atr.mPrintable += String.format("TC3=%02x, ", atr.scTC3);
                    offset++;
                }
                if ((atr.scTD2 & 0x80) !=0) {
                    atr.scTD3 = buf[offset];
                    atr.mPrintable += String.format("TD3=%02x, ", atr.scTD3);
                    offset++;
                }
            }
        }

        // Copied only if all announced bytes fit in what is left; otherwise scHistoricalBytes
        // stays empty while scHistoricalBytesLen keeps the announced count.
        if (atr.scHistoricalBytesLen <= buf.length - offset) {
            atr.scHistoricalBytes = new byte[atr.scHistoricalBytesLen];
            System.arraycopy(buf, offset, atr.scHistoricalBytes, 0, atr.scHistoricalBytesLen);
            atr.mPrintable += String.format("HB=%s, ", Hex.encodeToString(atr.scHistoricalBytes));
        }

        // Example: 3B 02 14 50 leaves two bytes after offset 2, so both are historical and no TCK
        // is taken. With one more byte, 2 == 5 - 2 - 1, so the last byte becomes TCK.
        if (atr.scHistoricalBytesLen == buf.length - offset -1) {   // last byte should be check byte
            atr.scChecksum = buf[buf.length-1];
            atr.scChecksumPresent = true;

            if (compute_tck(buf) == atr.scChecksum) {
                atr.scChecksumValid = true;
                atr.mPrintable += String.format("CK=%02x, ", atr.scChecksum);
            } else {
                atr.scChecksumValid = false;
                atr.mPrintable += String.format("Invalid CK=%02x (expected=%02X), ", atr.scChecksum, compute_tck(buf));
            }
        }

        atr.mPrintable += "RAW=" + Hex.encodeToString(atr.mAtr);


        return atr;
    }

    @Override
    public String toString() {
        return mPrintable;
    }

    public String toRawString() {
        return Hex.encodeToString(mAtr);
    }

}
