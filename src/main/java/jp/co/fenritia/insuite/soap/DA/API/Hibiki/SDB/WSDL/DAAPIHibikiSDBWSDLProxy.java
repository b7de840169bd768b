/*
 * Wraps a stub obtained from DAAPIHibikiSDBWSDLServiceLocator and forwards customFunction to it,
 * creating the stub whenever it is still null. The endpoint field and the stub's endpoint address
 * property are kept in step: a given endpoint is pushed into the stub, otherwise the stub's own
 * address is read back.
 */
package jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

public class DAAPIHibikiSDBWSDLProxy implements DAAPIHibikiSDBWSDL {
  private String _endpoint = null;
  private DAAPIHibikiSDBWSDL dAAPIHibikiSDBWSDL = null;
  
  public DAAPIHibikiSDBWSDLProxy() {
    _initDAAPIHibikiSDBWSDLProxy();
  }
  
  public DAAPIHibikiSDBWSDLProxy(String endpoint) {
    _endpoint = endpoint;
    _initDAAPIHibikiSDBWSDLProxy();
  }
  
  /**
   * A ServiceException is swallowed, leaving the stub null so the next getDAAPIHibikiSDBWSDL or
   * customFunction call tries again.
   */
  private void _initDAAPIHibikiSDBWSDLProxy() {
    try {
      dAAPIHibikiSDBWSDL = (new DAAPIHibikiSDBWSDLServiceLocator()).getDAAPIHibikiSDBWSDL();
      if (dAAPIHibikiSDBWSDL != null) {
        if (_endpoint != null)
          ((Stub)dAAPIHibikiSDBWSDL)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((Stub)dAAPIHibikiSDBWSDL)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  /**
   * Without a stub the address is only stored, and it is applied when the stub is next created.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (dAAPIHibikiSDBWSDL != null)
      ((Stub)dAAPIHibikiSDBWSDL)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  public DAAPIHibikiSDBWSDL getDAAPIHibikiSDBWSDL() {
    if (dAAPIHibikiSDBWSDL == null)
      _initDAAPIHibikiSDBWSDLProxy();
    return dAAPIHibikiSDBWSDL;
  }
  
  @Override
  public String customFunction(String funcName, String customParam) throws RemoteException{
    if (dAAPIHibikiSDBWSDL == null)
      _initDAAPIHibikiSDBWSDLProxy();
    return dAAPIHibikiSDBWSDL.customFunction(funcName, customParam);
  }
  
  
}
