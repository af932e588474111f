package com.norvato.NFC_ReTAG_PRO;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an NFC tag's NDEF technology: a tag is a device, so this records what the app
 * writes instead of sending it.
 */
@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {

    static final List<NdefMessage> written = new ArrayList<NdefMessage>();

    @Implementation
    protected void writeNdefMessage(NdefMessage message) {
        written.add(message);
    }
}
