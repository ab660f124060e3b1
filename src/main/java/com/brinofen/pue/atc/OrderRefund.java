/*
 * Sends a refund request for one order to a remote payment service and writes the returned refund
 * status into the message body. It reads the order fields from INP_DAT and the remaining settings
 * from context parameters, then stops at the first empty value. It signs the values with a
 * two-step MD5 keyed by the merchant sign key and posts them as a form, with the hmac, through a
 * GetSessionId helper. It reads returnCode from the '&'-separated reply and, only when that code
 * is 000000 and the reply signature verifies, copies status into OUT_DAT.
 */
package com.brinofen.pue.atc;

import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderRefund {

	/**
	 * Returns 0 once the reply is accepted and -1 on any early exit. Each -1 path adds its own PUE
	 * message code to ctx, except the failed-returnCode path, which relies on the remote code
	 * already recorded a few steps earlier.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("PUE.trc");

		if (log.isInfoEnabled()) {
			log.info("MsgId:[" + msg.getRequestId() + "]开始");
			log.info("Transaction Description:退款交易");
			log.info("HiMessage:" + msg.toString());
			log.info("");
		}

		HiETF root = msg.getETFBody();
		HiETF inp_dat = root.getChildNode("INP_DAT");

		if (inp_dat == null) {
			HiATCUtils.addMsg(ctx, "PUE11204",
					new String[] { "INP_DAT IS NULL" });
			log.info("INPUT_DATA IS NULL");
			log.info("MsgId:[" + msg.getRequestId() + "]结束");
			return -1;
		}

		// OUT_DAT is created up front so the success path can set STATUS on it without a null
		// check.
		if (root.getChildNode("OUT_DAT") == null) {
			root.appendNode("OUT_DAT");
		}

		/*
		 * get private parameter
		 */
		String refund_url = (String) ctx.getPara("REFUND_URL");// 请求路径
		String signKey = inp_dat.getChildValue("MERC_SIGNKEY"); // 签名密匙

		/*
		 * get common parameter
		 */

		String callbackUrl = (String) ctx.getPara("CALLBACKURL"); // 支付完成后返回的商户页面
		String hmac = ""; // 签名
		String ipAddress = (String) ctx.getPara("IPADDRESS"); // 终端IP地址
		String merchantId = inp_dat.getChildValue("MERC_ID"); // 商户号字符串
		String notifyUrl = (String) ctx.getPara("NOTIFYURL"); // 支付结果通知地址
		String notifyEmail = (String) ctx.getPara("NOTIFYEMAIL"); // 支付邮件通知
		String notifyMobile = (String) ctx.getPara("NOTIFYMOBILE"); // 支付短信通知
		Date date = new Date();
		// requestId is the current time to the millisecond as 17 digits, pattern
		// yyyyMMddHHmmssSSS; it is generated here, not taken from the input, and is both signed
		// and sent.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String requestId = sdf.format(date); // 移动商户的请求流水号
		String signType = (String) ctx.getPara("SIGNTYPE"); // 签名类型
		String type = inp_dat.getChildValue("BUS_TYP"); // 交易类型
		String version = (String) ctx.getPara("VERSION"); // 版本号
		String amount = inp_dat.getChildValue("ORD_AMT"); // 订单金额
		String orderId = inp_dat.getChildValue("ORD_NO"); // 订单号

		// checkStr is used only for the empty-value scan. It also carries refund_url and signKey,
		// which are never sent, so a missing URL or key stops the call before any network work. A
		// Java null concatenates as the text "null", which isExistNull treats as empty.
		String checkStr = "refund_url=" + refund_url + "&signKey=" + signKey
				+ "&callbackUrl=" + callbackUrl + "&ipAddress=" + ipAddress
				+ "&merchantId=" + merchantId + "&notifyUrl=" + notifyUrl
				+ "&notifyEmail=" + notifyEmail + "&notifyMobile="
				+ notifyMobile + "&requestId=" + requestId + "&signType="
				+ signType + "&type=" + type + "&version=" + version
				+ "&amount=" + amount + "&orderId=" + orderId;

		GetSessionId gssid = new GetSessionId();
		String resultstr = gssid.isExistNull(checkStr);
		if (!resultstr.equals("")) {

			HiATCUtils.addMsg(ctx, "PUE11204", new String[] { resultstr });
			log.info("ERROR:" + resultstr);
			log.info("MsgId:[" + msg.getRequestId() + "]结束");
			return -1;

		}

		// Values are joined with no separators in a fixed order that must match the order the
		// remote side uses to verify; reordering or adding a field changes the hmac.
		String signData = callbackUrl + ipAddress + merchantId + notifyUrl
				+ notifyEmail + notifyMobile + requestId + signType + type
				+ version + amount + orderId;

		hmac = gssid.MD5Sign(signData, signKey);

		String buf = "callbackUrl=" + GetSessionId.urlEncode(callbackUrl)
				+ "&ipAddress=" + GetSessionId.urlEncode(ipAddress)
				+ "&merchantId=" + GetSessionId.urlEncode(merchantId)
				+ "&notifyUrl=" + GetSessionId.urlEncode(notifyUrl)
				+ "&notifyEmail=" + GetSessionId.urlEncode(notifyEmail)
				+ "&notifyMobile=" + GetSessionId.urlEncode(notifyMobile)
				+ "&requestId=" + GetSessionId.urlEncode(requestId)
				+ "&signType=" + GetSessionId.urlEncode(signType)
				+ "&type=" + GetSessionId.urlEncode(type)
				+ "&version=" + GetSessionId.urlEncode(version)
				+ "&amount=" + GetSessionId.urlEncode(amount)
				+ "&orderId=" + GetSessionId.urlEncode(orderId);

		// The hmac is placed first, followed by "&&". Splitting on '&' then yields an empty
		// segment with no '=', which sendAndRecv skips.
		buf = ("hmac=" + hmac + "&&" + buf);

		if (log.isInfoEnabled()) {
			log.info("requestMsg:[");
			log.info("REQ待签名串:" + signData);
			log.info("REQ签名:" + hmac);
			log.info("]");
		}
		String res = null;
		try {
			res = gssid.sendAndRecv(refund_url, buf);
		} catch (IOException e) {
			if (log.isInfoEnabled()) {
				log.info("sendAndRecv error:[");
				log.info("IOException:" + e.toString());
				log.info("IOException MSG:" + e.getMessage());
				log.info("]");
			}
			log.info("MsgId:[" + msg.getRequestId() + "]结束");
			HiATCUtils.addMsg(ctx, "PUE11205", new String[] { "数据发送异常" });
			return -1;
		}
		// The reply is a name=value string joined by '&'. Each getValue call reparses it and
		// yields "" for an absent name, so a missing field simply drops out of vfsign.
		String hmac1 = gssid.getValue(res, "hmac");

		String vfsign = gssid.getValue(res, "merchantId")
				+ gssid.getValue(res, "payNo") + gssid.getValue(res, "requestId")
				+ gssid.getValue(res, "returnCode") + gssid.getValue(res, "message")
				+ gssid.getValue(res, "signType") + gssid.getValue(res, "type")
				+ gssid.getValue(res, "version") + gssid.getValue(res, "amount")
				+ gssid.getValue(res, "orderId")
				+ gssid.getValue(res, "status");

		String code = gssid.getValue(res, "returnCode");
		// The remote returnCode itself is recorded as the message code before it is checked, so
		// both success and the remote failure code reach ctx.
		HiATCUtils.addMsg(ctx, code, new String[] { "" });

		if (log.isInfoEnabled()) {
			log.info("responseMsg:[");
			log.info("RES待签名串:" + vfsign);
			log.info("RES签名:" + hmac1);
			log.info("]");
		}
		// Failed replies return here, before the signature check, so their fields are only logged,
		// never verified.
		if (!code.equals("000000")) {
			log.info("");
			log.info("OrderRefund Failed!");
			log.info("errorCode:" + code);
			try {
				// message is URL-decoded as UTF-8 only for this log line.
				log.info("errorMessage:"
						+ URLDecoder.decode(gssid.getValue(res, "message"),
								"utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			log.info("");
			log.info("MsgId:[" + msg.getRequestId() + "]结束");
			return -1;

		}

		boolean flag = false;
		// Recomputes the two-step MD5 over vfsign with the same merchant key and compares it with
		// the reply's hmac.
		flag = gssid.MD5Verify(vfsign, hmac1, signKey);
		if (!flag) {
			HiATCUtils.addMsg(ctx, "PUE11206", new String[] { "验证签名失败！" });
			log.info("");
			log.info("ERROR:验证签名失败！");
			log.info("");
			log.info("MsgId:[" + msg.getRequestId() + "]结束");
			return -1;
		}

		String status = gssid.getValue(res, "status");
		// Only status is copied out, into the OUT_DAT node ensured at the start.
		root.getChildNode("OUT_DAT").setChildValue("STATUS", status);

		if (log.isInfoEnabled()) {
			log.info("status:[" + status + "]");
			log.info("MsgId:[" + msg.getRequestId() + "]结束");
		}

		return 0;
	}
}
