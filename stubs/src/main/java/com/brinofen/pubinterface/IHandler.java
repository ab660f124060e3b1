/* Stand-in for the integration platform's message handler interface. */
package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

public interface IHandler {

    void process(HiMessageContext ctx) throws HiException;
}
