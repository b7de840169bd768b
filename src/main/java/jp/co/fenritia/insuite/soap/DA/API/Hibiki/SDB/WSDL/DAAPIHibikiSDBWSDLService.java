/*
 * Declares the JAX-RPC service that reports its endpoint address and hands out DAAPIHibikiSDBWSDL
 * stubs for the default address or a given URL.
 */
package jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface DAAPIHibikiSDBWSDLService extends Service {
    public String getDAAPIHibikiSDBWSDLAddress();

    public DAAPIHibikiSDBWSDL getDAAPIHibikiSDBWSDL() throws ServiceException;

    public DAAPIHibikiSDBWSDL getDAAPIHibikiSDBWSDL(URL portAddress) throws ServiceException;
}
