/*
 * Checks and strips the MAC on an incoming message body. process reads the transaction code from
 * the AnsTranCode element. Work key exchange codes pass through untouched. For all other codes,
 * SoftEnc.Init is first pointed at the key directory under the work dir, and SoftEnc then computes
 * a MAC over everything but the last 16 characters, which must equal those characters. On a match
 * the body is replaced by the data alone, re-decoded with enCoding when that is set. serverInit
 * supplies the logger and must run before process.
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

public class HiCEBPreHandler implements IHandler, IServerInitListener {
    private Logger log = null;
    /**
     * Path relative to the ICS work dir, joined as workDir + "/" + keyPath to give the directory
     * SoftEnc is initialised with on every call.
     */
    private String keyPath = null;
    /**
     * Charset name used to decode the checked data; when null the split text is used as is.
     */
    private String enCoding = null;

    public HiCEBPreHandler() {
    }

    /**
     * @param keyPath
     *            The keyPath to set.
     */
    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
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
            log.debug("HiCEBPreHandler start");
        }

        String xmlCnt = null;
        String sinMac = null;
        String soutMac = null;
        String sindataBody = null;
        int iindataLength = 0;
        int ibodyLength = 0;
        HiICSProperty prop = new HiICSProperty();
        String workDir = prop.getWorkDir();
        String Dir = workDir;
        Dir = Dir + "/" + keyPath;
        if (log.isInfoEnabled()) {
            log.info("Dir=workDir+dir=" + Dir);
        }
        SoftEnc.Init(Dir);

        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer bodyBytes = (HiByteBuffer) msg.getBody();
        String isWorkKey = bodyBytes.toString();
        if (log.isInfoEnabled()) {
            log.info("isWorkKey:" + isWorkKey);
        }
        // Adding 13 skips the length of "<AnsTranCode>", so "<AnsTranCode>ABC</AnsTranCode>"
        // yields "ABC"; a missing tag makes the start 12 and the end -1, which
        // StringUtils.substring counts from the end.
        String TTXN_CD = StringUtils.substring(isWorkKey, StringUtils.indexOf(
                isWorkKey, "<AnsTranCode>") + 13, StringUtils.indexOf(
                isWorkKey, "</AnsTranCode>"));
        if (log.isInfoEnabled()) {
            log.info("TTXN_CD:" + TTXN_CD);
        }
        // work key exchange messages carry no MAC
        if (("BJCEBRWKRes".equals(TTXN_CD)) || ("BJCEBRWKReq".equals(TTXN_CD))) {
            return;
        }
        // the last 16 bytes of the message are the MAC
        iindataLength = bodyBytes.length();
        // For a 116-character body the data is characters 0 to 99 and the MAC is characters 100 to
        // 115.
        ibodyLength = iindataLength - 16;
        sindataBody = bodyBytes.substr(0, ibodyLength);
        sinMac = bodyBytes.substr(ibodyLength, 16);
        if (log.isInfoEnabled()) {
            log.info("Get Msg Body:" + sindataBody);
            log.info("Get Msg MAC :" + sinMac);
        }
        try {
            soutMac = SoftEnc.GenMac(sindataBody.getBytes());
        } catch (Exception e) {
            throw new HiException(e);
        }
        // An exact string comparison, so a MAC differing only in letter case is rejected.
        if (!soutMac.equals(sinMac)) {
            if (log.isErrorEnabled()) {
                log.error("MAC does not match!");
                log.error("In  MAC :" + sinMac);
                log.error("Out MAC :" + soutMac);
            }
            throw new HiException("MAC does not match!");
        }
        if (enCoding != null) {
            try {
                // The data's default-charset bytes are decoded with enCoding, and the result is
                // stored again below as default-charset bytes.
                xmlCnt = new String(sindataBody.getBytes(), enCoding);
            } catch (UnsupportedEncodingException e) {
                throw new HiException(e);
            }
        } else {
            xmlCnt = sindataBody;
        }
        // Replacing the body drops the trailing MAC, so later handlers see only the data.
        msg.setBody(new HiByteBuffer(xmlCnt.getBytes()));

        if (log.isDebugEnabled())
            log.debug("HiCEBPreHandler end");
    }

    /**
     * process dereferences log, so this must be called before any message is handled.
     */
    public void serverInit(ServerEvent event) throws HiException {
        this.log = event.getLog();

    }
}
