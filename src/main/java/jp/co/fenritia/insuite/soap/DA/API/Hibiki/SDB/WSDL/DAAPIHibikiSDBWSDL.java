/*
 * Declares the single remote SOAP operation, which takes a function name and encoded parameters
 * and returns a string.
 */
package jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DAAPIHibikiSDBWSDL extends Remote {
    public String customFunction(String funcName, String customParam) throws RemoteException;
}
