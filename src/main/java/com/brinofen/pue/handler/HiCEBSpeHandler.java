/*
 * Appends a MAC to an outgoing message body. process first turns the body into bytes, encoded with
 * enCoding when that is set and raw otherwise. It then reads the transaction code from the
 * AnsTranCode element. Work key exchange codes get those bytes as the new body with nothing added.
 * Other messages get SoftEnc.GenMac over the same bytes appended, after SoftEnc.Init is pointed at
 * the key directory under the work dir. serverInit supplies the logger and must run before
 * process.
 */
package com.brinofen.pue.handler;

import cebenc.softenc.SoftEnc;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiICSProperty;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class HiCEBSpeHandler implements IHandler, IServerInitListener {
    private Logger log = null;
    private String keyPath = null;

    private String enCoding = null;

    public String getKeyPath() {
        return keyPath;
    }

    /**
     * @param keyPath
     *            The keyPath to set.
     */
    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    /**
     * @return Returns the enCoding.
     */
    public String getEnCoding() {
        return enCoding;
    }

    /**
     * @param enCoding
     *            The enCoding to set.
     */
    public void setEnCoding(String enCoding) {
        this.enCoding = enCoding;
    }

    public void process(HiMessageContext ctx) throws HiException {

        if (log.isDebugEnabled()) {
            log.debug("HiCEBSpeHandler start");
        }
        HiByteBuffer houtDataBuffer;
        byte[] boutBody = null;
        String soutMac = null;

        HiICSProperty prop = new HiICSProperty();

        String workDir = prop.getWorkDir();

        String Dir = workDir;

        // The key directory is rebuilt and SoftEnc re-initialised on every message, before GenMac
        // is used.
        Dir = Dir + "/" + keyPath;
        if (log.isInfoEnabled()) {
            log.info("Dir=workDir+dir=" + Dir);
        }
        SoftEnc.Init(Dir);

        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer bodyBytes = (HiByteBuffer) msg.getBody();
        try {
            // The MAC is computed over exactly the bytes that are sent, so the encoding step comes
            // before GenMac, while the transaction code below is still read from the unencoded
            // text.
            if (enCoding != null) {
                boutBody = bodyBytes.toString().getBytes(enCoding);
            } else {
                boutBody = bodyBytes.getBytes();
            }
        } catch (UnsupportedEncodingException e) {
            throw new HiException(e);
        }
        String isWorkKey = bodyBytes.toString();
        if (log.isInfoEnabled()) {
            log.info(" isWorkKey :" + isWorkKey);
        }
        // Adding 13 skips the length of "<AnsTranCode>", so "<AnsTranCode>ABC</AnsTranCode>"
        // yields "ABC".
        String TTXN_CD = StringUtils.substring(isWorkKey, StringUtils.indexOf(
                isWorkKey, "<AnsTranCode>") + 13, StringUtils.indexOf(
                isWorkKey, "</AnsTranCode>"));
        if (log.isInfoEnabled()) {
            log.info(" TTXN_CD :" + TTXN_CD);
        }
        // work key exchange messages are sent without a MAC
        if (("BJCEBRWKRes".equals(TTXN_CD)) || ("BJCEBRWKReq".equals(TTXN_CD))) {
            // The body is still replaced here so the enCoding conversion applies to key exchange
            // messages too.
            houtDataBuffer = new HiByteBuffer(boutBody);
            msg.setBody(houtDataBuffer);
            return;
        }

        try {
            soutMac = SoftEnc.GenMac(boutBody);
        } catch (Exception e) {
            throw new HiException(e);
        }
        houtDataBuffer = new HiByteBuffer(boutBody);
        // The MAC string's default-charset bytes follow the data; HiCEBPreHandler takes the last
        // 16 characters of a body as its MAC.
        houtDataBuffer.append(soutMac.getBytes());
        msg.setBody(houtDataBuffer);

        if (log.isInfoEnabled())
            log.info("Out CEB MSG:"
                    + ((HiByteBuffer) msg.getBody()).toString());
        if (log.isDebugEnabled())
            log.debug("HiCEBSpeHandler end");
    }

    /**
     * process dereferences log, so this must be called before any message is handled.
     */
    public void serverInit(ServerEvent event) throws HiException {
        this.log = event.getLog();

    }
}
