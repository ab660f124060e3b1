/* Stand-in for the integration platform's ATC helpers: records a response code on the context. */
package com.brinofen.atc.common;

import com.brinofen.message.HiMessageContext;

public class HiATCUtils {

    public static void addMsg(HiMessageContext ctx, String code, String[] texts) {
        String[] msg = new String[texts.length + 1];
        msg[0] = code;
        System.arraycopy(texts, 0, msg, 1, texts.length);
        ctx.getMsgs().add(msg);
    }
}
