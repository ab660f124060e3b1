/*
 * Requests a payment session id from a remote token service and stores it in OUT_DAT/SESS_ID.
 * execute gathers order fields from INP_DAT and fixed settings from context parameters, and
 * rejects the request when any checked field is missing. It signs the fields with MD5Sign,
 * form-encodes them with urlEncode and posts them through sendAndRecv. The name=value response is
 * read with getValue. A non-000000 returnCode or a failed MD5Verify of the response fields ends
 * with -1; otherwise the SESSIONID value is written out and 0 is returned.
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.lang.StringUtils;

public class GetSessionId {

    public int execute(HiATLParam args, HiMessageContext ctx)
            throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiETF root = null;
        Logger log = HiLog.getLogger("PUE.trc");
 		if (log.isInfoEnabled()) {
            log.info("MsgId:["+msg.getRequestId()+"]开始");
            log.info("Transaction Description:获取SessionId");
            log.info("HiMessage:"+msg.toString());
            log.info("");
        }
 		
        /** 获取输入报文参数 **/ 
        HiETF inp_dat = msg.getETFBody().getChildNode("INP_DAT");
        if(inp_dat == null){
        	HiATCUtils.addMsg(ctx,"PUE11201",new String[]{"INP_DAT IS NULL"});
        	log.info("ERROR:INPUT_DATA IS NULL");
        	log.info("MsgId:["+msg.getRequestId()+"]结束");
        	return -1;
        }
        
        root = msg.getETFBody();
        // OUT_DAT is created before any validation, so it exists in the message even when the
        // request later fails.
        if(root.getChildNode("OUT_DAT") == null){
        	root.appendNode("OUT_DAT");
    	}
        String token_url = (String) ctx.getPara("TOKEN_URL");
        String signKey = inp_dat.getChildValue("MERC_SIGNKEY");
        String callbackUrl = (String) ctx.getPara("CALLBACKURL");
        String hmac = "";
        String ipAddress = inp_dat.getChildValue("IPADDRESS");
        String merchantId = inp_dat.getChildValue("MERC_ID");
        String notifyUrl = (String) ctx.getPara("NOTIFYURL");
        String notifyEmail = (String) ctx.getPara("NOTIFYEMAIL");
        String notifyMobile = (String) ctx.getPara("NOTIFYMOBILE");
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The pattern yields a 17-digit id (4+2+2+2+2+2+3 digits, down to milliseconds) taken from
        // the current time.
        String requestId = sdf.format(date);
        String signType = (String) ctx.getPara("SIGNTYPE");
        String type = inp_dat.getChildValue("BUS_TYP");
        String version = (String) ctx.getPara("VERSION");
        String allowNote = (String) ctx.getPara("ALLOWNOTE");
        String amount = inp_dat.getChildValue("ORD_AMT");
        String authorizeMode = (String) ctx.getPara("AUTHMODE");
        String banks = (String) ctx.getPara("BANKS");
        String currency = inp_dat.getChildValue("CCY");
        String deliverFlag = (String) ctx.getPara("DLV_FLG");
        String invoiceFlag = (String) ctx.getPara("NEED_INV_FLG");
        String orderDate = inp_dat.getChildValue("ORD_DT");
        String orderId = inp_dat.getChildValue("ORD_NO");
        String pageStyle = (String) ctx.getPara("PAGSTYL");
        String period = (String) ctx.getPara("VLD_NUM");
        String periodUnit = (String) ctx.getPara("VLD_UNIT");
        String productDesc = inp_dat.getChildValue("PRODUCTDESC");
        String productId = inp_dat.getChildValue("PRODUCTID");
        String productName = inp_dat.getChildValue("PRODUCTNM");
        String reserved = inp_dat.getChildValue("RTN_FLD");
        String userToken = inp_dat.getChildValue("USR_ID");
        StringBuffer str=new StringBuffer();
        // This query-style string exists only for isExistNull, and each value is concatenated raw,
        // so a null field shows up as the text "null". reserved (RTN_FLD) and userToken (USR_ID)
        // are not listed here and are therefore not required. token_url and signKey are checked
        // here but are not sent as form fields.
        str.append("token_url="+token_url).
        append("&signKey="+signKey).
        append("&callbackUrl="+callbackUrl).
        append("&ipAddress="+ipAddress).
        append("&merchantId="+merchantId).
        append("&notifyUrl="+notifyUrl).
        append("&notifyEmail="+notifyEmail).
        append("&notifyMobile="+notifyMobile).
        append("&requestId="+requestId).
        append("&signType="+signType).
        append("&type="+type).
        append("&version="+version).
        append("&allowNote="+allowNote).
        append("&amount="+amount).
        append("&authorizeMode="+authorizeMode).
        append("&banks="+banks).
        append("&currency="+currency).
        append("&deliverFlag="+deliverFlag).
        append("&invoiceFlag="+invoiceFlag).
        append("&orderDate="+orderDate).
        append("&orderId="+orderId).
        append("&pageStyle="+pageStyle).
        append("&period="+period).
        append("&periodUnit="+periodUnit).
        append("&productDesc="+productDesc).
        append("&productId="+productId).
        append("&productName="+productName);
        
        
        // 签名数据
        StringBuffer signSb = new StringBuffer();
        // resultstr names the first missing field, e.g. "merchantId IS NULL"; an empty string
        // means every listed field is present.
        String resultstr = isExistNull(str.toString());
        if(!resultstr.equals("")){
        	HiATCUtils.addMsg(ctx,"PUE11201",new String[]{resultstr});
        	log.info("ERROR:"+resultstr);
        	log.info("MsgId:["+msg.getRequestId()+"]结束");
        	return -1;
        }else{
        	
            // 加签
            signSb.append(callbackUrl);                 // 支付结果回调URL
            signSb.append(ipAddress);                   // 客户端ip      
            signSb.append(merchantId);                  // 合作方ID
            signSb.append(notifyUrl);                   // 支付结果异步回调URL
            signSb.append(notifyEmail);                 // 错误通知邮箱
            signSb.append(notifyMobile);                // 错误通知手机
            signSb.append(requestId);   			 	// 请求支付编号
            signSb.append(signType);					// 签名方式
            signSb.append(type);						// 业务码
            signSb.append(version);						// 接口版本号
            signSb.append(allowNote);					// 是否允许电子商票支付方式标识 
            signSb.append(amount);						// 支付金额
            signSb.append(authorizeMode);				// 预授权标准
            signSb.append(banks);						// 支持的银行
            signSb.append(currency);                    // 交易单币种
            signSb.append(deliverFlag);                 // 是否需要收货地址
            signSb.append(invoiceFlag);                 // 是否需要发票
            signSb.append(orderDate);                   // 合作方业务订单时间
            signSb.append(orderId);                     // 商家系统订单号
            signSb.append(pageStyle);					// 支付页面样式
            signSb.append(period);                      // 有效期数值
            signSb.append(periodUnit);                  // 有效期单位
            signSb.append(productDesc); 				// 商品描述
            signSb.append(productId);					// 合作方商品ID
            signSb.append(productName);					// 合作方商品名称
            signSb.append(reserved);   					// 合作方信息回传字段
            signSb.append(userToken); 					// 用户token
            
            hmac = MD5Sign(signSb.toString(), signKey);
            StringBuilder buf = new StringBuilder();
        	
        	// sendAndRecv decodes each value again with GBK before handing it to the HTTP client,
        	// so the service receives the original text as a form field.
        	buf.append("callbackUrl="+urlEncode(callbackUrl));					//	支付结果回调URL
        	buf.append("&ipAddress="+urlEncode(ipAddress));					//	客户端ip
        	buf.append("&merchantId="+urlEncode(merchantId));					//	合作方ID
        	buf.append("&notifyUrl="+urlEncode(notifyUrl));					//	支付结果异步回调URL
        	buf.append("&notifyEmail="+urlEncode(notifyEmail));				//	错误通知邮箱
        	buf.append("&notifyMobile="+urlEncode(notifyMobile));				//	错误通知手机
            buf.append("&requestId="+urlEncode(requestId));					//	请求支付编号
            buf.append("&signType="+urlEncode(signType));						//	签名方式
        	buf.append("&type="+urlEncode(type));								//	业务码
            buf.append("&version="+urlEncode(version));						//	接口版本号
        	buf.append("&allowNote="+urlEncode(allowNote));					//	电子商票支付方式
        	buf.append("&amount="+urlEncode(amount));							//	支付金额
        	buf.append("&authorizeMode="+urlEncode(authorizeMode));			//	预授权标识
        	buf.append("&banks="+urlEncode(banks));							//	支持的银行
        	buf.append("&currency="+urlEncode(currency));						//	交易单币种
        	buf.append("&deliverFlag="+urlEncode(deliverFlag));				//	是否需要收货地址
        	buf.append("&invoiceFlag="+urlEncode(invoiceFlag));				//	是否需要发票
        	buf.append("&orderDate="+urlEncode(orderDate));					//	合作方业务订单时间
            buf.append("&orderId="+urlEncode(orderId));						//	商家系统订单号
        	buf.append("&pageStyle="+urlEncode(pageStyle));					//	支付页面样式
            buf.append("&period="+urlEncode(period));							//	支付有效期数值
        	buf.append("&periodUnit="+urlEncode(periodUnit));					//	支付有效期单位
        	buf.append("&productDesc="+urlEncode(productDesc));				//	商品描述
        	buf.append("&productId="+urlEncode(productId));					//	合作方商品ID
        	buf.append("&productName="+urlEncode(productName));				//	合作方商品名称
        	buf.append("&reserved="+urlEncode(reserved));						//	合作方信息回传字段
        	buf.append("&userToken="+urlEncode(userToken));					//	用户token
            
            // hmac goes first. The doubled '&' leaves an empty segment that sendAndRecv skips
            // because it has no '='.
            buf.insert(0, "hmac="+hmac+"&&");
            
            if(log.isInfoEnabled()){
            	log.info("requestMsg:[");
            	log.info("REQ待签名串:" + signSb.toString());
            	log.info("REQ签名:" + hmac);
            	log.info("]");
            }
            
            String res = null;
            try {
    			res = sendAndRecv(token_url, buf.toString());
    		} catch (IOException e) {
    			if(log.isInfoEnabled()){
    				log.info("sendAndRecv error:[");
    				log.info("IOException:" + e.toString());
    				log.info("IOException MSG:" + e.getMessage());
    				log.info("]");
    			}
    			log.info("MsgId:["+msg.getRequestId()+"]结束");
    			HiATCUtils.addMsg(ctx,"PUE11202",new String[]{"数据发送异常"});
    			return -1;
    		}
        	
            // getValue reparses the whole response on each call, and absent names come back as "",
            // so a response without hmac yields an empty hmac1.
            String hmac1 = getValue(res, "hmac");
            // Response fields are concatenated in the order the service signs them, using values
            // exactly as received, without URL decoding.
            StringBuilder signSb1 = new StringBuilder();
            signSb1.append(getValue(res, "merchantId"));              	//	合作方ID
            signSb1.append(getValue(res, "payNo"));					  	//	云账户支付编号
            signSb1.append(getValue(res, "requestId"));            		//	请求支付编号
            signSb1.append(getValue(res, "returnCode"));				//	返回码
            signSb1.append(getValue(res, "message"));					//	返回码对应结果
            signSb1.append(getValue(res, "signType"));					//	签名方式
            signSb1.append(getValue(res, "type"));						//	业务码
            signSb1.append(getValue(res, "version"));					//	接口版本号
            signSb1.append(getValue(res, "SESSIONID"));					//	sessionId
            
            String code = getValue(res, "returnCode");
            
            // The service's returnCode is stored in the context on success and failure alike; a
            // missing code is stored as an empty string.
            HiATCUtils.addMsg(ctx,code,new String[]{""});
        	
            if(log.isInfoEnabled()){
            	log.info("responseMsg:[");
            	log.info("RES待签名串:" + signSb1.toString());
            	log.info("RES签名:" + hmac1);
            	log.info("]");
            }
    			
	        // In this branch message is URL-decoded as UTF-8, and only for the log. The response
	        // signature is not checked on this path.
	        if(!code.equals("000000")){
		        log.info("");
	            log.info("GetSessionId Failed!");
	            log.info("errorCode:"+code);
	            try {
					log.info("errorMessage:" + URLDecoder.decode(getValue(res, "message"),"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	            log.info("");
	            log.info("MsgId:["+msg.getRequestId()+"]结束");
	    		return -1;
	        } 
	        boolean flag = false;
	        // The response signature is checked only after a success code, with the same signKey
	        // that signed the request.
	        flag = MD5Verify(signSb1.toString(), hmac1, signKey);
	        
	        if(!flag){
	        	HiATCUtils.addMsg(ctx,"PUE11203",new String[]{"验证签名失败！"});
	        	log.info("");
	        	log.info("ERROR:验证签名失败！");
	        	log.info("");
	        	log.info("MsgId:["+msg.getRequestId()+"]结束");
	    		return -1;
	        }
	        
            String sessionId = getValue(res, "SESSIONID");
            
            // SESSIONID is taken from the response as received. OUT_DAT is present because of the
            // step near the start of execute.
            root.getChildNode("OUT_DAT").setChildValue("SESS_ID", sessionId);
            if(log.isInfoEnabled()){
            	log.info("sessionId:["+sessionId+"]");
            	log.info("MsgId:["+msg.getRequestId()+"]结束");
    		}
        }
        return 0;
        
    }
    
    
    /**
     * desc:md5验签
     * 
     * @param srcData 签名字段
     * @param hmac 签名密文
     * @param key 签名密钥
     * @return
     */
    public boolean MD5Verify(String srcData, String hmac, String key) {
		// Recomputes the two-stage digest of srcData with MD5Sign and compares it to hmac with
		// String.equals, so case and every character must match exactly.
		boolean flag = false;
		String crypted = MD5Sign(srcData, key);
		if (crypted.equals(hmac)) {
			flag = true;
		}
		return flag;
	}
    
    /**
     * Posts buf as form fields to url and returns the response body. Each name=value segment is
     * split at its first '=' and its value is URL-decoded with GBK; segments without '=' are
     * dropped.
     */
    public String sendAndRecv(String url, String buf) throws IOException {
    	HttpClientParams params = new HttpClientParams();
		// Content charset used by the client; the read timeout set below is 120000 ms, two
		// minutes.
		params.setContentCharset("GB2312");
		HttpClient hc = new HttpClient();
		params.setSoTimeout(120000);
		hc.setParams(params);
		PostMethod pm = new PostMethod(url);
		pm.addRequestHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=GBK");
		String[] aParam = buf.split("&");
		// split drops trailing empty strings, so a length of 0 happens only when buf consists
		// solely of '&' characters. In that case null is returned and no request is sent.
		if(aParam.length == 0){
			return null;
		}else{
			int eqIndex = 0;
			for (int i = 0; i < aParam.length; i++) {
				eqIndex = aParam[i].indexOf('=');
				if(eqIndex != -1){
		            // eqIndex++ cuts the name before '=' and then moves past it, so "a=b=c" gives
		            // name a and value b=c.
		            pm.addParameter(aParam[i].substring(0, eqIndex++), URLDecoder.decode(aParam[i].substring(eqIndex), "GBK"));	
				}
			}
	    }
		String rspMsg = "";
		try{ 
            hc.executeMethod(pm); 
            rspMsg = pm.getResponseBodyAsString();
		}finally{      
            pm.releaseConnection();      
            pm = null;      
            hc = null; 
		}
		return rspMsg;
    }
    
    /**
     * Digests signData with an empty key first, then digests that result with signkey. Request
     * signing and response checking through MD5Verify both use this two-stage scheme.
     */
    public String MD5Sign(String signData, String signkey) {
		CryptUtilImpl impl = new CryptUtilImpl();
		String firstDigest = impl.cryptMd5(signData, "");
		String digest = impl.cryptMd5(firstDigest, signkey);
		return digest;
	}
    
    public String getValue(String respMsg, String name) {
		// A null response is treated as empty, so every lookup then returns "". When a name
		// repeats, the later pair overwrites the earlier one in resMap.
		String resArr[] = StringUtils.split(StringUtils.defaultString(respMsg), "&");
		Map resMap = new HashMap();
		for (int i = 0; i < resArr.length; i++) {
			String data = resArr[i];
			int index = StringUtils.indexOf(data, '=');
			String nm = StringUtils.substring(data, 0, index);
			String val = StringUtils.substring(data, index + 1);
			resMap.put(nm, val);
		}
		// Absent names map to "" rather than null, so callers such as code.equals in execute can
		// use the result directly.
		return resMap.get(name) == null ? "" : (String) resMap.get(name);
	}
    
    /**
     * desc:表单值编码, 使值中的&和=不被sendAndRecv拆开
     * 
     * @param value 表单值
     * @return
     */
    public static String urlEncode(String value) {
		// String.valueOf turns a null value into the text "null", which is what gets sent for an
		// absent field. A missing GBK charset surfaces as IllegalStateException.
		try {
			return URLEncoder.encode(String.valueOf(value), "GBK");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
    
    /**
     * Returns "<name> IS NULL" for the first pair whose value is empty or the text "null", or ""
     * when every pair has a value; pairs without '=' are ignored.
     */
    public String isExistNull(String str){
    	String[] pairs = str.split("&");
        int eqIndex = 0;
		for (int i = 0; i < pairs.length; i++) {
	        eqIndex = pairs[i].indexOf('=');
	        if(eqIndex != -1){
		        String name = pairs[i].substring(0, eqIndex++);
		        String value = pairs[i].substring(eqIndex);
		        //判断变量是否为空
		        if(value==null || value.equals("") || value.equals("null")){
		        	return name+" IS NULL";
		        }
	        }
		}
		return "";
    }
    
    
 
}
