/*
 * Checks a payment-result notification carried in the message's INP_DAT node. execute reads the
 * notification fields and stops with -1 when a required one is absent. It then joins the fields in
 * a fixed order into signData and checks HMAC against it with the partner key from KEY, returning
 * 0 only when that check passes. Apart from the missing-INP_DAT case, failures are reported only
 * through the return code and the log, and nothing is written back into the message.
 */
package com.brinofen.pue.atc;

import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hctp.util.HiMD5SignUtil;
import com.brinofen.hctp.util.HiSignUtil;
import com.brinofen.hctp.util.StringUtil;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class GetNotifyMessage {
	/**
	 * Signature type codes; sType is set from these but is read only by the failure log further
	 * down.
	 */
	private final static int MD5TYPE = 1;
	private final static int RSATYPE = 2;
	
	public static int execute(HiATLParam argsMap ,HiMessageContext ctx) throws HiException{
		String signData;
		HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        HiETF root = msg.getETFBody();
        
		HiETF mblChgInfo = root.getChildNode("INP_DAT");
		// Only this failure also records a message in the context through addMsg; every later
		// check just logs and returns -1.
		if (null == mblChgInfo) {
            HiATCUtils
                    .addMsg(ctx, "INPUT_DATA IS NULL", new String[0]);
            log.error("INPUT_DATA IS NULL");
            return -1;
        }
		
		String merchantId =  mblChgInfo.getChildValue("MERC_ID");//合作方ID
		String payNo =  mblChgInfo.getChildValue("ORD_NO");//云账户支付编号
		String requestId =  mblChgInfo.getChildValue("MERC_ORD_NO");//合作方请求支付编号
		String returnCode =  mblChgInfo.getChildValue("MSG_CD");//支付结果编码
		String message =  mblChgInfo.getChildValue("MSG_DAT");//支付结果描述
		String signType =  mblChgInfo.getChildValue("SIGN_TYP");//签名方式
		String type =  mblChgInfo.getChildValue("BUS_TYP");//业务码
		String version =  mblChgInfo.getChildValue("VER_NO");//接口版本号
		String amount =  mblChgInfo.getChildValue("ORD_AMT");//支付金额
		if(null == amount) {
			log.error("ORD_AMT IS NULL");
			return -1;
		}
		String amtItem =  mblChgInfo.getChildValue("AMT_ITEM");//交易单网银金额
		// A missing AMT_ITEM is logged without returning, so execution continues and the value
		// later enters signData as the text "null".
		if(null == amtItem) {
			log.error("AMT_ITEM IS NULL");
		}
		String banks =  mblChgInfo.getChildValue("SPL_CAP_CORG");
		if(null == banks) {
			log.error("SPL_CAP_CORG IS NULL");
			return -1;
		}
		String contractName =  mblChgInfo.getChildValue("DLV_ADDR");//收货地址
		String invoiceTitle =  mblChgInfo.getChildValue("INV_TIT");//发票抬头
		String mobile =  mblChgInfo.getChildValue("MBL_NO");//手机号
		if(null == mobile) {
			log.error("MBL_NO IS NULL");
			return -1;
		}
		String orderId =  mblChgInfo.getChildValue("PE_ORD_NO");//交易编号
		if (null == orderId) {
		    log.error("PE_ORD_NO IS NULL");
		    return -1;
		}
		String payDate =  mblChgInfo.getChildValue("USR_PAY_DTTM");//用户支付日期时间
		if (null == payDate) {
		    log.error("USR_PAY_DTTM IS NULL");
		    return -1;
		}
		String reserved =  mblChgInfo.getChildValue("RSV_FLD");//保留字段
		String status =  mblChgInfo.getChildValue("PAY_RSL");//支付结果状态码
		if (null == status) {
		    log.error("PAY_RSL IS NULL");
		    return -1;
		}
		String keyType =  mblChgInfo.getChildValue("TYPE");//密钥类型（MD5/RSA）
		if (null == keyType) {
		    log.error("TYPE IS NULL");
		    return -1;
		}
		String hmac =  mblChgInfo.getChildValue("HMAC");//签名串
		if (null == hmac) {
		    log.error("HMAC IS NULL");
		    return -1;
		}
		
		// Any TYPE other than MD5 or RSA, compared case-insensitively, leaves sType at MD5TYPE.
		int sType = MD5TYPE;
		if(keyType.equalsIgnoreCase("MD5")) {
			sType = MD5TYPE;
		}
		if(keyType.equalsIgnoreCase("RSA")) {
			sType = RSATYPE;
		}

		String key =  mblChgInfo.getChildValue("KEY");//合作方签名KEY
		// Field order is fixed and must match the order the notifier signed in. Java concatenation
		// turns any absent optional field, such as RSV_FLD or INV_TIT, into the four characters
		// "null", so it still contributes to the checked string.
		signData = merchantId + payNo
					+ requestId + returnCode + message
					+ signType + type + version
					+ amount + banks + contractName
					+ invoiceTitle + mobile + orderId
					+ payDate + reserved + status
					+ amtItem;
		// verification always uses MD5, whatever the key type
		if(StringUtil.isNull(key)) {
			 log.info("使用1（MD5）方式验签，key不能为空！");
			 return -1;
		}
		HiSignUtil signUtil = new HiMD5SignUtil(key);
		
		// On a mismatch the signed string, type code and received HMAC are logged so they can be
		// compared with what the sender signed.
		if(!signUtil.verify(signData, hmac)) {
			log.info("================");
			log.info("验签失败！");
			log.info("================");
			log.info("SIGN_DATA:"+signData);
            log.info("sType:"+sType);
            log.info("HMAC:"+hmac);
			return -1;
		}
		return 0;
	}
}
