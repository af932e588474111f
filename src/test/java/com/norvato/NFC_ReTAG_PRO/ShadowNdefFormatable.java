package com.norvato.NFC_ReTAG_PRO;

import android.nfc.NdefMessage;
import android.nfc.tech.NdefFormatable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an NFC tag's formatable technology: records the message a format writes.
 */
@Implements(NdefFormatable.class)
public class ShadowNdefFormatable extends ShadowBasicTagTechnology {

    static final List<NdefMessage> formatted = new ArrayList<NdefMessage>();

    @Implementation
    protected void format(NdefMessage message) {
        formatted.add(message);
    }
}
