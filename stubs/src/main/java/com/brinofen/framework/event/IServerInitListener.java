/* Stand-in for the integration platform's server start listener. */
package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

public interface IServerInitListener {

    void serverInit(ServerEvent event) throws HiException;
}
