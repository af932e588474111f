/*
 * Declares an empty class with no fields or methods.
 */
package com.norvato.NFC_ReTAG_PRO;

public class PM_dummy {
}
