/*
 * Checks that GetNotifyMessage.execute returns 0 for a notification whose HMAC matches its fields
 * under KEY, and -1 once a field is changed or left without a value. notification builds a fresh
 * context on each call, so each case alters its own copy.
 */
package com.brinofen.pue.atc;

import static org.junit.Assert.assertEquals;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import org.junit.Test;

public class GetNotifyMessageTest {

    /** a notification signed under KEY K3y; its HMAC was made outside this code */
    private HiMessageContext notification() {
        HiETF root = new HiETF("ROOT");
        HiETF inp = root.appendNode("INP_DAT");
        // These are name and value pairs. Changing any value that goes into the signature would
        // leave the fixed HMAC below unmatched and fail acceptsWellSignedNotification.
        String[] fields = { "MERC_ID", "888009941110001", "ORD_NO", "2026121700001",
                "MERC_ORD_NO", "20261217123000001", "MSG_CD", "000000", "MSG_DAT", "success",
                "SIGN_TYP", "MD5", "BUS_TYP", "DirectPayConfirm", "VER_NO", "2.0.0",
                "ORD_AMT", "100", "SPL_CAP_CORG", "CMB", "DLV_ADDR", "Beijing", "INV_TIT", "none",
                "MBL_NO", "13800000000", "PE_ORD_NO", "PE0001", "USR_PAY_DTTM", "20261217123005",
                "RSV_FLD", "r", "PAY_RSL", "SUCCESS", "AMT_ITEM", "100", "TYPE", "MD5",
                "KEY", "K3y", "HMAC", "ba5ea2aaed44bd734a9ea46112ba8111" };
        for (int i = 0; i < fields.length; i += 2) {
            inp.setChildValue(fields[i], fields[i + 1]);
        }
        return new HiMessageContext(new HiMessage("1", root));
    }

    @Test
    public void acceptsWellSignedNotification() throws Exception {
        assertEquals(0, GetNotifyMessage.execute(new HiATLParam(), notification()));
    }

    @Test
    public void refusesChangedOrIncompleteNotification() throws Exception {
        HiMessageContext changed = notification();
        // Raising ORD_AMT from 100 to 1000 leaves the HMAC as it was, so the signature no longer
        // fits the fields.
        changed.getCurrentMsg().getETFBody().getChildNode("INP_DAT").setChildValue("ORD_AMT", "1000");
        assertEquals(-1, GetNotifyMessage.execute(new HiATLParam(), changed));

        HiMessageContext incomplete = notification();
        // A null value keeps the PE_ORD_NO node but empties it, so execute must treat a null field
        // as missing.
        incomplete.getCurrentMsg().getETFBody().getChildNode("INP_DAT").setChildValue("PE_ORD_NO", null);
        assertEquals(-1, GetNotifyMessage.execute(new HiATLParam(), incomplete));
    }
}
