package com.dratetro.app.android.dratetro.core.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;

import com.dratetro.app.android.dratetro.core.Utils;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

/**
 * All state is static. setPackMan must run before enableGreedyNFC, and disableGreedyNFC clears the
 * stored activity and adapter.
 */
public class NFC {
    private static final Logger logger = LoggerFactory.getLogger(NFC.class);
    // URI Record prefix for dratetro URLs
    private static final byte[] uriRecordPrefix = new byte[]{3, 99, 110, 46, 103, 116, 47};
    // Text Record prefix for dratetro URLs
    private static final byte[] textRecordPrefix = new byte[]{0, 99, 111, 110, 116, 97, 103, 116, 58};
    private static final String className = NFC.class.getSimpleName();
    // Required NFC related classes and objects
    private static Activity activity = null;
    private static NfcAdapter nfcAdapter;
    private static PackageManager packageManager = null;

    /**
     * Check whether the device has capabilities for handling NFC tags
     *
     * @return boolean indicating whether the device supports the handling of NFC tags
     */
    private static boolean hasNfcFeature() {
        // Throws IllegalStateException until setPackMan has supplied a manager.
        Preconditions.checkState(packageManager != null, "%s must not be 'null'", "Package manager");
        return packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * Check whether NFC ID belongs to dratetro NFC Tag
     *
     * @param tag The NFC Tag to check for ownership
     * @return boolean indicating whether the tag is an official dratetro tag or not.
     */
    private static boolean isDratetroTag(Tag tag) {
        if (tag == null) return false;
        NdefMessage ndefMessage = Ndef.get(tag).getCachedNdefMessage();

        boolean valid = true;
        int i = 0;
        // Accepted layouts: three records (prefix record, URI record, application record) or two
        // (URI record, application record). Case 3 deliberately falls through into case 2 with i =
        // 1; any other count is rejected.
        switch (ndefMessage.getRecords().length) {
            case 3:
                valid = true;
                NdefRecord ndefRecord = ndefMessage.getRecords()[i];
                // Non-short-circuit &, so every check still runs after one has failed.
                valid = valid & (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN);
                valid = valid & Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI);

                // copyOf pads a short payload with zeros, so it fails the comparison instead of
                // throwing.
                final byte[] prefix = Arrays.copyOf(ndefRecord.getPayload(), textRecordPrefix.length);
                valid = valid & Arrays.equals(textRecordPrefix, prefix);
                i = 1;    // Now we know the array records are at index +1
            case 2:
                ndefRecord = ndefMessage.getRecords()[i];
                valid = valid & (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN);
                valid = valid & Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI);

                byte[] uriRecordPrefix = Arrays.copyOf(ndefRecord.getPayload(), NFC.uriRecordPrefix.length);
                valid = valid & Arrays.equals(NFC.uriRecordPrefix, uriRecordPrefix);
                // Index 2 in the three-record layout, 1 in the two-record layout.
                ndefRecord = ndefMessage.getRecords()[i + 1]; // The Android application record follows the URI record
                valid = valid & (ndefRecord.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE);
                // Strict check: the application record must name the dratetro package.
                valid = valid & "android.com:pkg".equals(new String(ndefRecord.getType()));
                // Both strings are decoded with the platform default charset and must match
                // exactly.
                valid = valid & "com.dratetro.android".equals(new String(ndefRecord.getPayload()));
                break;
            default:
                valid = false;
        }
        return valid;
    }

    /**
     * Read the URI from a dratetro issued NFC Tag. The tag must pass the dratetro check,
     * and the URI is only returned if its record starts with the expected prefix.
     *
     * @param tag The tag for which the URI is to be read
     * @return returns a URI when the record carries the expected prefix, or null otherwise
     */
    private static Uri parseUrlFromTag(Tag tag) {
        // Both checks throw IllegalArgumentException rather than returning null.
        Preconditions.checkArgument(tag != null, "%s must not be 'null'", "Tag");
        Preconditions.checkArgument(isDratetroTag(tag), "Tag must be from dratetro");

        Uri outURI = null;
        try {
            Ndef ndef = Ndef.get(tag);
            // The URI record sits at index 0 in two-record tags and index 1 when the extra prefix
            // record comes first.
            final byte[] message = ndef.getCachedNdefMessage().getRecords()[
                    ndef.getCachedNdefMessage().getRecords().length <= 2 ? 0 : 1].getPayload();
            if (Utils.ArrayStartsWith(message, uriRecordPrefix))
                //Remove prefix
                outURI = Uri.parse("http://" + new String(message, 1, message.length - 1, Charsets.US_ASCII));
            // Any exception is swallowed; the result is then null unless parsing had already
            // finished.
            ndef.close();
        } catch (Exception e) {
        }
        return outURI;
    }

    /**
     * Disable the greedy NFC hook for <ACTION_TAG_DISCOVERED> events
     */
    public static void disableGreedyNFC() {
        // The static fields are cleared either way, so repeated calls are harmless.
        if (NFC.activity != null && NFC.nfcAdapter != null)
            NFC.nfcAdapter.disableForegroundDispatch(NFC.activity);
        NFC.activity = null;
        NFC.nfcAdapter = null;
    }

    /**
     * Enable the greedy NFC hook for <ACTION_TAG_DISCOVERED> Events by enabling foreground
     * dispatch to the given activity, if the device supports NFC.
     *
     * @param activity From which is called, and which will receive the NFC tag intent
     */
    public static void enableGreedyNFC(Activity activity) {
        Preconditions.checkArgument(activity != null, "%s must not be 'null'", "Context (Activity)");

        // Without the NFC feature nothing is stored and dispatch stays off.
        if (NFC.hasNfcFeature()) {
            Timber.d("Catching all further <ACTION_TAG_DISCOVERED> intents (hopefully).");
            NFC.activity = activity;
            NFC.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            // Targets the calling activity's own class; SINGLE_TOP delivers the tag intent to the
            // running instance instead of stacking a new one.
            Intent whyTheF = new Intent(activity, activity.getClass());
            whyTheF.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // From Android 12 a mutability flag is mandatory; FLAG_MUTABLE lets the system add the
            // tag extras to the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, whyTheF, (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT)
                    ? PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT);
            // getDefaultAdapter returns null without an adapter. Null filters and tech lists route
            // every tag to this activity.
            if (NFC.nfcAdapter != null)
                NFC.nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    /**
     * Check whether the intent is an NFC intent carrying a dratetro tag
     *
     * @param intent The intent that we check, possibly null
     * @return boolean indicator whether the intent originates from a dratetro NFC tag
     */
    public static boolean isDratetroNFC(Intent intent) {
        logger.trace("Verifying dratetro origin of NFC intent");
        // A null intent yields false; only NDEF_DISCOVERED intents reach the tag check.
        return ((intent != null)
                && NFC.isNfcIntent(intent)
                && NFC.isDratetroTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG))
        );
    }

    /**
     * Check whether an intent was received in an NFC context
     *
     * @param intent The intent we check
     * @return boolean indicator whether the "origin" was NFC
     */
    public static boolean isNfcIntent(Intent intent) {
        logger.trace("Checking whether intent is NFC based");
        // The intent must not be null. TECH_DISCOVERED and TAG_DISCOVERED actions yield false.
        return intent.getAction() != null && (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()));
    }

    /**
     * Read dratetro flyer URL from an NFC tag. If the intent is not flagged from an dratetro NFC
     * Tag it will not read the URI.
     *
     * @param intent An intent that carried the recognizer tag information
     * @return A Uri that is to be loaded
     */
    public static Uri readUrl(Intent intent) {
        // Returns null when the tag extra is missing or the tag fails the dratetro check. The
        // intent must not be null.
        return (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null
                && NFC.isDratetroNFC(intent)
        ) ? NFC.parseUrlFromTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG))
                : null;
    }

    /**
     * Setter for the package manager object
     *
     * @param packageManager PackageManager object to check device features
     */
    public static void setPackMan(PackageManager packageManager) {
        // Must run before enableGreedyNFC.
        NFC.packageManager = packageManager;
    }
}
