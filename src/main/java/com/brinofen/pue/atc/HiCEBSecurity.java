/*
 * Points SoftEnc at the key path from KEY_PATH and writes the key block from KEY_BLCK through it,
 * returning 0 on success.
 */
package com.brinofen.pue.atc;

import cebenc.softenc.SoftEnc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

public class HiCEBSecurity
{
    public int WriteCEBKey(HiATLParam args, HiMessageContext ctx) throws HiException
    {
        int ret = -1;
        String sPath = HiArgUtils.getStringNotNull(args, "KEY_PATH");
        String sBlck = HiArgUtils.getStringNotNull(args, "KEY_BLCK");
        
        // Init runs outside the try, so only WriteKeyFile failures are wrapped by
        // HiException.makeException.
        SoftEnc.Init(sPath);

        try{
        SoftEnc.WriteKeyFile(sBlck);
        ret = 0;
        }catch(Exception e){
        	  throw HiException.makeException(e);
        }
        return ret;
    }
}
