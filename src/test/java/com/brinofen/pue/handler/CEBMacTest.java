/*
 * Runs HiCEBSpeHandler, which appends a MAC to a message body, and HiCEBPreHandler, which checks
 * the MAC and removes it. Both use a work key stored by HiCEBSecurity.WriteCEBKey. Each test gets
 * a fresh temporary folder set as HWORKDIR, and the key is written under its keys directory. The
 * handlers are given the relative path keys and must find the key there.
 */
package com.brinofen.pue.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.pue.atc.HiCEBSecurity;
import com.brinofen.util.HiByteBuffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CEBMacTest {
    /**
     * A new folder is made for each test, so a key written in one test is absent in the next;
     * handlerWithoutKeyIsRefused relies on that.
     */
    @Rule
    public TemporaryFolder workDir = new TemporaryFolder();

    @Before
    public void setWorkDir() {
        System.setProperty("HWORKDIR", workDir.getRoot().getPath());
    }

    private void writeKey(String keyBlock) throws HiException {
        HiATLParam args = new HiATLParam();
        // This is an absolute path, while the handlers get the relative keys; both must lead to
        // the same directory under HWORKDIR.
        args.put("KEY_PATH", workDir.getRoot().getPath() + "/keys");
        args.put("KEY_BLCK", keyBlock);
        assertEquals(0, new HiCEBSecurity().WriteCEBKey(args, new HiMessageContext(null)));
    }

    private static String spe(String body) throws HiException {
        HiCEBSpeHandler handler = new HiCEBSpeHandler();
        handler.setKeyPath("keys");
        handler.setEnCoding("GBK");
        return process(handler, body);
    }

    private static String pre(String body) throws HiException {
        HiCEBPreHandler handler = new HiCEBPreHandler();
        handler.setKeyPath("keys");
        handler.setEnCoding("GBK");
        return process(handler, body);
    }

    /** starts the handler as the platform does, then runs body through it */
    private static String process(IHandler handler, String body) throws HiException {
        ((IServerInitListener) handler).serverInit(new ServerEvent(HiLog.getLogger("test")));
        // getBytes uses the default charset; the bodies here are ASCII, so the bytes match their
        // GBK form.
        HiMessage msg = new HiMessage("1", new HiByteBuffer(body.getBytes()));
        handler.process(new HiMessageContext(msg));
        return msg.getBody().toString();
    }

    @Test
    public void macAddedByOneHandlerIsCheckedAndStrippedByTheOther() throws HiException {
        writeKey("0123456789ABCDEF");
        String body = "<Msg><TranCode>BJCEBQBIReq</TranCode><Amt>100</Amt></Msg>";
        String sent = spe(body);
        // DES CBC-MAC of the zero-padded body under the key, made outside this code
        assertEquals(body + "FA332810CBF61322", sent);
        // The MAC is the last 16 characters of sent, and pre checks them and gives back the bare
        // body.
        assertEquals(body, pre(sent));
    }

    @Test(expected = HiException.class)
    public void changedBodyIsRefused() throws HiException {
        writeKey("0123456789ABCDEF");
        // Changing the amount after the MAC was made must make pre throw.
        pre(spe("<Msg><Amt>100</Amt></Msg>").replace("100", "900"));
    }

    @Test
    public void workKeyMessagePassesWithoutMac() throws HiException {
        // No key is written in this test, so these messages pass both handlers without a MAC and
        // need none.
        String body = "<Msg><AnsTranCode>BJCEBRWKReq</AnsTranCode></Msg>";
        assertEquals(body, spe(body));
        assertEquals(body, pre(body));
    }

    @Test
    public void keyBlockThatIsNoKeyOrMissingIsRefused() {
        String[] blocks = { "0123456789ABCDEZ", null };
        for (String block : blocks) {
            try {
                writeKey(block);
                // fail throws AssertionError, which the catch below does not take, so a block that
                // is accepted ends the test.
                fail("no HiException for " + block);
            } catch (HiException expected) {
            }
        }
    }

    @Test(expected = HiException.class)
    public void handlerWithoutKeyIsRefused() throws HiException {
        spe("<Msg><Amt>100</Amt></Msg>");
    }
}
