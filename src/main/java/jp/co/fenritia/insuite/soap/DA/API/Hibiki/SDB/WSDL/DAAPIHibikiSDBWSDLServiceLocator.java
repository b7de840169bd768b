/*
 * Axis client service that hands out binding stubs for one SOAP port, keeping the endpoint address
 * and port name in mutable fields. Each stub is built from the address current at that moment and
 * given the current port name, so setters must run before a stub is requested to affect it. The
 * getPort overloads pick the port by interface type or by QName local part. setEndpointAddress
 * accepts either the short or the slash-separated port name.
 */
package jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL;

public class DAAPIHibikiSDBWSDLServiceLocator extends org.apache.axis.client.Service implements DAAPIHibikiSDBWSDLService {

    public DAAPIHibikiSDBWSDLServiceLocator() {
    }


    public DAAPIHibikiSDBWSDLServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public DAAPIHibikiSDBWSDLServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for DAAPIHibikiSDBWSDL
    private java.lang.String DAAPIHibikiSDBWSDL_address = "http://localhost:8001/custom/hibiki/sdb/soap/";

    public java.lang.String getDAAPIHibikiSDBWSDLAddress() {
        return DAAPIHibikiSDBWSDL_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String DAAPIHibikiSDBWSDLWSDDServiceName = "DA/API/Hibiki/SDB/WSDL";

    public java.lang.String getDAAPIHibikiSDBWSDLWSDDServiceName() {
        return DAAPIHibikiSDBWSDLWSDDServiceName;
    }

    public void setDAAPIHibikiSDBWSDLWSDDServiceName(java.lang.String name) {
        DAAPIHibikiSDBWSDLWSDDServiceName = name;
    }

    public DAAPIHibikiSDBWSDL getDAAPIHibikiSDBWSDL() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // A malformed address string surfaces to the caller as a ServiceException wrapping the
            // MalformedURLException.
            endpoint = new java.net.URL(DAAPIHibikiSDBWSDL_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getDAAPIHibikiSDBWSDL(endpoint);
    }

    public DAAPIHibikiSDBWSDL getDAAPIHibikiSDBWSDL(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // If stub construction raises AxisFault, the catch below returns null instead of
            // throwing, so callers of either getter overload receive null in that case.
            DAAPIHibikiSDBWSDLBindingStub _stub = new DAAPIHibikiSDBWSDLBindingStub(portAddress, this);
            _stub.setPortName(getDAAPIHibikiSDBWSDLWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setDAAPIHibikiSDBWSDLEndpointAddress(java.lang.String address) {
        DAAPIHibikiSDBWSDL_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Matches DAAPIHibikiSDBWSDL itself or any subtype; a null argument makes
            // isAssignableFrom throw NullPointerException, which the Throwable catch wraps into a
            // ServiceException.
            if (jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL.DAAPIHibikiSDBWSDL.class.isAssignableFrom(serviceEndpointInterface)) {
                DAAPIHibikiSDBWSDLBindingStub _stub = new DAAPIHibikiSDBWSDLBindingStub(new java.net.URL(DAAPIHibikiSDBWSDL_address), this);
                _stub.setPortName(getDAAPIHibikiSDBWSDLWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached only when the requested interface is not assignable to DAAPIHibikiSDBWSDL.
        throw new javax.xml.rpc.ServiceException("インターフェースに対するスタブの実装がありません:" + " / [en]-(There is no stub implementation for the interface:)  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Without a port name, selection falls back to matching by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // The known local part goes through the address-based getter, which returns null rather
        // than throwing on AxisFault.
        if ("DA/API/Hibiki/SDB/WSDL".equals(inputPortName)) {
            return getDAAPIHibikiSDBWSDL();
        }
        else  {
            // For any other name, a stub is obtained by interface and then renamed to the full
            // QName given.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://soap.insuite.fenritia.co.jp/DA/API/Hibiki/SDB/WSDL", "DA/API/Hibiki/SDB/WSDLService");
    }

    /**
     * Built lazily on the first getPorts call and reused afterwards; it only ever holds the single
     * port QName.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://soap.insuite.fenritia.co.jp/DA/API/Hibiki/SDB/WSDL", "DA/API/Hibiki/SDB/WSDL"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {

// Only the names "DAAPIHibikiSDBWSDL" and "DA/API/Hibiki/SDB/WSDL" are accepted; any other name, including null, throws.
if ("DAAPIHibikiSDBWSDL".equals(portName) || "DA/API/Hibiki/SDB/WSDL".equals(portName)) {
            setDAAPIHibikiSDBWSDLEndpointAddress(address);
        }

        else
{ 
            // The rejected port name is appended directly after the bilingual message text.
            throw new javax.xml.rpc.ServiceException(" 未知のポートに対してはエンドポイントのアドレスをセットできません" + " / [en]-(Cannot set Endpoint Address for Unknown Port)" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part is used and the namespace is ignored; a null QName throws
        // NullPointerException here.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
