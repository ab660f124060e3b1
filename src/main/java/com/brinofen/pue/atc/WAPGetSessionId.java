/*
 * Obtains a session id for a WAP payment from a remote token service and stores it in OUT_DAT as
 * SESS_ID. execute gathers order fields from INP_DAT and settings from ctx, then rejects the first
 * empty one with isExistNull. It signs the concatenated values with MD5Sign and posts them with
 * the hmac via sendAndRecv. It then parses the reply with getValue, records its returnCode, and on
 * 000000 checks the reply signature with MD5Verify before copying SESSIONID out. The helpers are
 * public, keep no state between calls, and can be used on their own.
 */
package com.brinofen.pue.atc;

import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.crypt.mac.CryptUtilImpl;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.lang.StringUtils;

public class WAPGetSessionId {

	/**
	 * Returns 0 on success and -1 otherwise. The codes added are PUE11201 for missing input or an
	 * empty field, PUE11202 for a send failure and PUE11203 for a bad reply signature; a remote
	 * failure leaves only its own returnCode.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		HiETF root = msg.getETFBody();
		HiETF inp_dat = root.getChildNode("INP_DAT");


		if (inp_dat == null) {
			HiATCUtils.addMsg(ctx, "PUE11201",
					new String[] { "INP_DAT IS NULL" });
			log.info("INPUT_DATA IS NULL");
			return -1;
		}

		if (root.getChildNode("OUT_DAT") == null) {
			root.appendNode("OUT_DAT");
		}

		/*
		 * get private parameter
		 */
		String token_url = (String) ctx.getPara("TOKEN_URL");// 请求路径
		String signKey = inp_dat.getChildValue("MERC_SIGNKEY"); // 签名密匙

		/*
		 * get common parameter
		 */

		String callbackUrl = (String) ctx.getPara("WAP_CALLBACKURL"); // 支付完成后返回的商户页面

		String hmac = ""; // 签名
		String ipAddress = inp_dat.getChildValue("IPADDRESS"); // 终端IP地址
		String merchantId = inp_dat.getChildValue("MERC_ID"); // 商户号字符串
		String notifyUrl = (String) ctx.getPara("NOTIFYURL"); // 支付结果通知地址
		String notifyEmail = (String) ctx.getPara("NOTIFYEMAIL"); // 支付邮件通知
		String notifyMobile = (String) ctx.getPara("NOTIFYMOBILE"); // 支付短信通知
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String requestId = sdf.format(date); // 移动商户的请求流水号
		String signType = (String) ctx.getPara("SIGNTYPE"); // 签名类型
		String type = inp_dat.getChildValue("BUS_TYP"); // 交易类型
		String version = (String) ctx.getPara("VERSION"); // 版本号
		String allowNote = (String) ctx.getPara("ALLOWNOTE"); // 是否允许多次提交
		String amount = inp_dat.getChildValue("ORD_AMT"); // 订单金额
		String authorizeMode = (String) ctx.getPara("AUTHMODE"); // 是否开启授权模式
		String banks = (String) ctx.getPara("BANKS"); // 支付银行
		String currency = inp_dat.getChildValue("CCY"); // 币种
		String deliverFlag = (String) ctx.getPara("DLV_FLG"); // 是否需要物流信息
		String invoiceFlag = (String) ctx.getPara("NEED_INV_FLG"); // 是否需要发票信息
		String orderDate = inp_dat.getChildValue("ORD_DT"); // 订单生成日期
		String orderId = inp_dat.getChildValue("ORD_NO"); // 订单号
		String pageStyle = (String) ctx.getPara("PAGSTYL"); // 页面风格
		String period = (String) ctx.getPara("VLD_NUM"); // 订单有效期
		String periodUnit = (String) ctx.getPara("VLD_UNIT"); // 订单有效单位
		String productDesc = inp_dat.getChildValue("PRODUCTDESC"); // 商品描述信息
		String productId = inp_dat.getChildValue("PRODUCTID"); // 商品代码
		String productName = inp_dat.getChildValue("PRODUCTNM"); // 商品名称
		// reserved and userToken are left out of checkStr below, so they are the only signed and
		// sent fields allowed to be empty.
		String reserved = inp_dat.getChildValue("RTN_FLD"); // 预留域
		String userToken = inp_dat.getChildValue("USR_ID"); // 用户ID
		
		
		String checkStr="token_url="+token_url+"&signKey="+signKey+"&callbackUrl="+callbackUrl+
		"&ipAddress="+ipAddress+"&merchantId="+merchantId+"&notifyUrl="+notifyUrl+
		"&notifyEmail="+notifyEmail+"&notifyMobile="+notifyMobile+"&requestId="+requestId+
		"&signType="+signType+"&type="+type+"&version="+version+
		"&allowNote="+allowNote+"&amount="+amount+"&authorizeMode="+authorizeMode+
		"&banks="+banks+"&currency="+currency+"&deliverFlag="+deliverFlag+
		"&invoiceFlag="+invoiceFlag+"&orderDate="+orderDate+"&orderId="+orderId+
		"&pageStyle="+pageStyle+"&period="+period+"&periodUnit="+periodUnit+
		"&productDesc="+productDesc+"&productId="+productId+"&productName="+productName;
		
		
		// Only the first empty field, in checkStr order, is reported; with banks and currency both
		// empty the message is "banks IS NULL".
		String resultstr=isExistNull(checkStr);
		if (!resultstr.equals("")){
			HiATCUtils.addMsg(ctx, "PUE11201",
					new String[] { resultstr });
			log.info("ERROR:"+resultstr);
			return -1;
		
		}
		
		
		

		// The concatenation order here must match the order the remote side uses to verify. It is
		// the same order as the form fields below, with reserved and userToken at the end.
		String signData = callbackUrl + ipAddress + merchantId + notifyUrl
				+ notifyEmail + notifyMobile + requestId + signType + type
				+ version + allowNote + amount + authorizeMode + banks
				+ currency + deliverFlag + invoiceFlag + orderDate + orderId
				+ pageStyle + period + periodUnit + productDesc + productId
				+ productName + reserved + userToken;

		hmac = MD5Sign(signData, signKey);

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
				+ "&allowNote=" + GetSessionId.urlEncode(allowNote)
				+ "&amount=" + GetSessionId.urlEncode(amount)
				+ "&authorizeMode=" + GetSessionId.urlEncode(authorizeMode)
				+ "&banks=" + GetSessionId.urlEncode(banks)
				+ "&currency=" + GetSessionId.urlEncode(currency)
				+ "&deliverFlag=" + GetSessionId.urlEncode(deliverFlag)
				+ "&invoiceFlag=" + GetSessionId.urlEncode(invoiceFlag)
				+ "&orderDate=" + GetSessionId.urlEncode(orderDate)
				+ "&orderId=" + GetSessionId.urlEncode(orderId)
				+ "&pageStyle=" + GetSessionId.urlEncode(pageStyle)
				+ "&period=" + GetSessionId.urlEncode(period)
				+ "&periodUnit=" + GetSessionId.urlEncode(periodUnit)
				+ "&productDesc=" + GetSessionId.urlEncode(productDesc)
				+ "&productId=" + GetSessionId.urlEncode(productId)
				+ "&productName=" + GetSessionId.urlEncode(productName)
				+ "&reserved=" + GetSessionId.urlEncode(reserved)
				+ "&userToken=" + GetSessionId.urlEncode(userToken);

		// The hmac leads the form; the "&&" produces an empty segment that sendAndRecv drops
		// because it has no '='.
		buf = ("hmac=" + hmac + "&&" + buf);

		if (log.isInfoEnabled()) {
			log.info("================================");
			log.info("REQ签名串:" + signData);
			log.info("REQ签名:" + hmac);
			log.info("================================");
		}

		String res = null;
		try {
			// Any IOException from the post or the read ends the call with PUE11202; the
			// connection has already been released inside sendAndRecv.
			res = sendAndRecv(token_url, buf);
		} catch (IOException e) {
			HiATCUtils.addMsg(ctx, "PUE11202",
					new String[] { "数据发送异常" });
			return -1;
		}
		String hmac1 = getValue(res, "hmac");

		// Absent fields add "" to vfsign. SESSIONID is read with the same upper-case name that is
		// later copied to OUT_DAT.
		String vfsign = getValue(res, "merchantId")
				+ getValue(res, "payNo") + getValue(res, "requestId")
				+ getValue(res, "returnCode") + getValue(res, "message")
				+ getValue(res, "signType") + getValue(res, "type")
				+ getValue(res, "version") + getValue(res, "SESSIONID");

		String code = getValue(res, "returnCode");

		// The remote returnCode is recorded before it is inspected, so a remote failure code
		// reaches ctx unchanged.
		HiATCUtils.addMsg(ctx, code, new String[] { "" });

		if (!code.equals("000000")) {
			log.info("================================");
			log.info("交易失败");
			log.info("返回码:" + code);
			log.info("错误信息:" + getValue(res, "message"));
			log.info("================================");
			return -1;

		}

		// 处理结果
		boolean flag = false;
		// The signature is checked only for successful replies; failures have already returned
		// above.
		flag = MD5Verify(vfsign, hmac1, signKey);
		if (!flag) {
			HiATCUtils.addMsg(ctx, "PUE11203",
					new String[] { "验证签名失败！" });
			log.info("================================");
			log.info("ERROR:验证签名失败！");
			log.info("RES签名串:" + vfsign);
			log.info("RES签名:" + hmac1);
			log.info("================================");
			return -1;
		}
		String sessionId = getValue(res, "SESSIONID");
		root.getChildNode("OUT_DAT").setChildValue("SESS_ID", sessionId);
		return 0;

	}

	/**
	 * Re-signs srcData with key through MD5Sign and compares the result with hmac byte for byte
	 * using MessageDigest.isEqual, so the match is exact and case-sensitive. Returns false if
	 * either side is null.
	 */
	public boolean MD5Verify(String srcData, String hmac, String key) {
		String crypted = MD5Sign(srcData, key);
		if (crypted == null || hmac == null) {
			return false;
		}
		return MessageDigest.isEqual(crypted.getBytes(), hmac.getBytes());
	}

	/**
	 * Turns the '&'-joined string back into form parameters and posts them to url. The name is the
	 * text before the first '=', and the value is the rest URL-decoded as GBK, so the value is
	 * handed over decoded. The socket read timeout is 120000 ms, that is 120 s. An IOException
	 * propagates to the caller, and the connection is released in finally on both paths.
	 */
	public String sendAndRecv(String url, String buf) throws IOException {
		HttpClientParams params = new HttpClientParams();
		params.setContentCharset("GB2312");
		HttpClient hc = new HttpClient();
		params.setSoTimeout(120000);
		hc.setParams(params);
		PostMethod pm = new PostMethod(url);
		pm.addRequestHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=GBK");
		String[] aParam = buf.split("&");
		// split drops trailing empty strings, so this is true only when buf consists solely of
		// '&'; for example "&&" gives zero elements and null is returned.
		if (aParam.length == 0)
			return null;
		int eqIndex = 0;
		for (int i = 0; i < aParam.length; i++) {
			eqIndex = aParam[i].indexOf('=');
			if (eqIndex != -1)
				pm.addParameter(aParam[i].substring(0, eqIndex++),
						URLDecoder.decode(aParam[i].substring(eqIndex), "GBK"));
		}
		String rspMsg = "";
		try {
			hc.executeMethod(pm);
			rspMsg = pm.getResponseBodyAsString();
		} finally {
			pm.releaseConnection();
			pm = null;
			hc = null;
		}
		return rspMsg;
	}

	/**
	 * Digests twice with CryptUtilImpl.cryptMd5: first signData with an empty key, then that first
	 * digest with signkey. Signing and verifying must both use this same two-step form.
	 */
	public String MD5Sign(String signData, String signkey) {
		CryptUtilImpl impl = new CryptUtilImpl();
		String firstDigest = impl.cryptMd5(signData, "");
		String digest = impl.cryptMd5(firstDigest, signkey);
		return digest;
	}

	/**
	 * Splits respMsg on '&' and each pair at its first '=' into a map, then looks up name. A null
	 * respMsg gives an empty map, an absent name returns "", and a repeated name keeps its last
	 * value.
	 */
	public String getValue(String respMsg, String name) {
		String[] resArr = StringUtils.split(StringUtils.defaultString(respMsg), "&");
		Map resMap = new HashMap();
		for (int i = 0; i < resArr.length; i++) {
			String data = resArr[i];
			int index = StringUtils.indexOf(data, '=');
			String nm = StringUtils.substring(data, 0, index);
			String val = StringUtils.substring(data, index + 1);

			resMap.put(nm, val);
		}
		return resMap.get(name) == null ? "" : (String) resMap.get(name);
	}
	
	/**
	 * Returns "name IS NULL" for the first pair whose value is empty or the text "null", otherwise
	 * "". For example, "a=1&b=&c=null" gives "b IS NULL". Segments without '=' are ignored, and
	 * only the text after the first '=' is tested.
	 */
	public String isExistNull(String paramStr) {
		String[] pairs = paramStr.split("&");
		int eqIndex = 0;
		for (int i = 0; i < pairs.length; i++) {
			eqIndex = pairs[i].indexOf('=');
			if (eqIndex != -1) {
				String name = pairs[i].substring(0, eqIndex++);
				String value = pairs[i].substring(eqIndex);
				if (value == null || value.equals("") || value.equals("null")) {

					return name + " IS NULL";

				}
			}
		}

		return "";

	}
}
