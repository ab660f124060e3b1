/*
 * Runs the GetSessionId, WAPGetSessionId and OrderRefund jobs against a local payment gateway. The
 * gateway is started once for the class on a free port and stopped after the last test. Each test
 * builds its own context with request, then checks the job's return value, the codes recorded in
 * getMsgs and the fields written to OUT_DAT. The gateway holds only the key MERCKEY01, so a
 * request signed with any other key is refused.
 */
package com.brinofen.pue.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PaymentGateway;

public class GatewayJobsTest {
    private static HttpServer gateway;
    private static String url;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 lets the system choose a free port, and url is built from the port actually
        // bound, so no fixed port has to be free.
        gateway = PaymentGateway.start(0, "MERCKEY01");
        url = "http://127.0.0.1:" + gateway.getAddress().getPort();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    /**
     * The url argument lets a test aim the jobs at a port with no listener, and signKey goes into
     * INP_DAT as MERC_SIGNKEY.
     */
    private static HiMessageContext request(String url, String signKey) {
        HiETF root = new HiETF("ROOT");
        HiETF inp = root.appendNode("INP_DAT");
        String[] fields = { "MERC_SIGNKEY", signKey, "IPADDRESS", "10.0.0.5", "MERC_ID", "888009941110001",
                "BUS_TYP", "DirectPayConfirm", "ORD_AMT", "100", "CCY", "00", "ORD_DT", "20261217",
                "ORD_NO", "ORD001", "PRODUCTDESC", "话费充值", "PRODUCTID", "P001", "PRODUCTNM", "充值卡" };
        for (int i = 0; i < fields.length; i += 2) {
            inp.setChildValue(fields[i], fields[i + 1]);
        }
        HiMessageContext ctx = new HiMessageContext(new HiMessage("1", root));
        // These are the component parameters, also given as name and value pairs;
        // missingFieldIsRefusedBeforeSending empties BANKS from this set.
        String[] paras = { "TOKEN_URL", url + "/token", "REFUND_URL", url + "/refund",
                "CALLBACKURL", "http://shop/return", "WAP_CALLBACKURL", "http://shop/wap", "IPADDRESS", "10.0.0.5",
                "NOTIFYURL", "http://shop/notify", "NOTIFYEMAIL", "ops@shop", "NOTIFYMOBILE", "13800000000",
                "SIGNTYPE", "MD5", "VERSION", "2.0.0", "ALLOWNOTE", "1", "AUTHMODE", "0", "BANKS", "CMB",
                "DLV_FLG", "0", "NEED_INV_FLG", "0", "PAGSTYL", "1", "VLD_NUM", "30", "VLD_UNIT", "00" };
        for (int i = 0; i < paras.length; i += 2) {
            ctx.setPara(paras[i], paras[i + 1]);
        }
        return ctx;
    }

    /**
     * Throws NullPointerException when the job left no OUT_DAT node, since getChildNode then gives
     * null.
     */
    private static String out(HiMessageContext ctx, String name) {
        return ctx.getCurrentMsg().getETFBody().getChildNode("OUT_DAT").getChildValue(name);
    }

    @Test
    public void getSessionIdPutsSessionId() throws Exception {
        HiMessageContext ctx = request(url, "MERCKEY01");
        assertEquals(0, new GetSessionId().execute(new HiATLParam(), ctx));
        assertEquals("000000", ctx.getMsgs().get(0)[0]);
        // A random UUID has 36 characters, and the gateway removes its four hyphens, leaving 32.
        assertEquals(32, out(ctx, "SESS_ID").length());
    }

    @Test
    public void wapGetSessionIdPutsSessionId() throws Exception {
        HiMessageContext ctx = request(url, "MERCKEY01");
        assertEquals(0, new WAPGetSessionId().execute(new HiATLParam(), ctx));
        assertEquals(32, out(ctx, "SESS_ID").length());
    }

    @Test
    public void orderRefundPutsStatus() throws Exception {
        HiMessageContext ctx = request(url, "MERCKEY01");
        assertEquals(0, new OrderRefund().execute(new HiATLParam(), ctx));
        assertEquals("SUCCESS", out(ctx, "STATUS"));
    }

    @Test
    public void formCharactersInValuesAreSentWhole() throws Exception {
        HiMessageContext[] ctxs = { request(url, "MERCKEY01"), request(url, "MERCKEY01"), request(url, "MERCKEY01") };
        for (HiMessageContext ctx : ctxs) {
            // The values hold &, =, space, % and +, which delimit or encode form fields. Unless
            // the jobs encode them, the gateway's split on & and = alters the values and its hmac
            // over them no longer matches, so the job would get 100001 instead of returning 0.
            ctx.getCurrentMsg().getETFBody().getChildNode("INP_DAT").setChildValue("PRODUCTNM", "A&B=C 50%+");
            ctx.setPara("NOTIFYURL", "http://shop/notify?a=1&b=%41");
        }
        assertEquals(0, new GetSessionId().execute(new HiATLParam(), ctxs[0]));
        assertEquals(0, new WAPGetSessionId().execute(new HiATLParam(), ctxs[1]));
        assertEquals(0, new OrderRefund().execute(new HiATLParam(), ctxs[2]));
    }

    @Test
    public void missingFieldIsRefusedBeforeSending() throws Exception {
        HiMessageContext ctx = request(url, "MERCKEY01");
        ctx.setPara("BANKS", "");
        assertEquals(-1, new GetSessionId().execute(new HiATLParam(), ctx));
        // Exactly one message shows that the check failed before any gateway reply was recorded.
        assertEquals(1, ctx.getMsgs().size());
        assertEquals("PUE11201", ctx.getMsgs().get(0)[0]);
        assertEquals("banks IS NULL", ctx.getMsgs().get(0)[1]);
    }

    @Test
    public void keyThatGatewayDoesNotHoldIsRefused() throws Exception {
        HiMessageContext ctx = request(url, "OTHERKEY");
        assertEquals(-1, new GetSessionId().execute(new HiATLParam(), ctx));
        assertEquals("100001", ctx.getMsgs().get(0)[0]);
        // out needs an OUT_DAT node, so this passes only if the job creates one on refusal yet
        // leaves SESS_ID unset.
        assertTrue(out(ctx, "SESS_ID") == null);
    }

    @Test
    public void unreachableGatewayIsReported() throws Exception {
        // Binding port 0 and then closing the socket gives a port with no listener, unless another
        // process takes it in between, so connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        String nowhere = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        HiMessageContext session = request(nowhere, "MERCKEY01");
        assertEquals(-1, new GetSessionId().execute(new HiATLParam(), session));
        // The session and refund jobs report the same failure under different codes, PUE11202 and
        // PUE11205.
        assertEquals("PUE11202", session.getMsgs().get(0)[0]);
        HiMessageContext refund = request(nowhere, "MERCKEY01");
        assertEquals(-1, new OrderRefund().execute(new HiATLParam(), refund));
        assertEquals("PUE11205", refund.getMsgs().get(0)[0]);
    }
}
