/*
 * Sends the single customFunction SOAP call through Axis. The static block builds the operation
 * description once, when the class is loaded. The constructor binds the stub to an Axis Service
 * and stores the endpoint. Each customFunction call asks createCall for a new Call, sets the
 * operation, SOAP action and SOAP 1.1 encoding on it, invokes it with the two strings, and returns
 * the response as a String. Calls share only the settings cached on the stub, never a Call object.
 */
package jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL;

/**
 * Axis 1.4 client stub for the single SOAP operation customFunction(funcName, customParam),
 * rpc/encoded in the service namespace, both arguments and the result xsd:string. Built by
 * DAAPIHibikiSDBWSDLServiceLocator with the endpoint address.
 */
public class DAAPIHibikiSDBWSDLBindingStub extends org.apache.axis.client.Stub implements DAAPIHibikiSDBWSDL {

    /**
     * Used as the namespace of the operation name and, with "#customFunction" appended, as the
     * SOAPAction value.
     */
    private static final java.lang.String NAMESPACE = "http://soap.insuite.fenritia.co.jp/DA/API/Hibiki/SDB/WSDL";

    private static final javax.xml.namespace.QName XSD_STRING = new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string");

    /**
     * Filled once by the static initializer; customFunction reads slot 0 on every call.
     */
    static org.apache.axis.description.OperationDesc[] _operations;

    static {
        // Has room for exactly the one operation that _initOperationDesc1 stores.
        _operations = new org.apache.axis.description.OperationDesc[1];
        _initOperationDesc1();
    }

    private static void _initOperationDesc1() {
        org.apache.axis.description.OperationDesc oper = new org.apache.axis.description.OperationDesc();
        oper.setName("customFunction");
        org.apache.axis.description.ParameterDesc param;
        // Both parameters are unqualified, IN-mode and mapped to java.lang.String, and the two
        // false flags mean neither is carried in a SOAP header.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "funcName"), org.apache.axis.description.ParameterDesc.IN, XSD_STRING, java.lang.String.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "customParam"), org.apache.axis.description.ParameterDesc.IN, XSD_STRING, java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(XSD_STRING);
        oper.setReturnClass(java.lang.String.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "customFunctionReturn"));
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        _operations[0] = oper;
    }

    public DAAPIHibikiSDBWSDLBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        // Without a caller-supplied service a new Axis Service is created. Any service passed in
        // must be an org.apache.axis.client.Service, or the cast below throws ClassCastException.
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
        ((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
        // The endpoint is only stored here; createCall copies it onto each Call, and
        // customFunction refuses to run while it is null.
        super.cachedEndpoint = endpointURL;
    }

    /**
     * A new Call per invocation, carrying the properties set on this stub (endpoint, timeout,
     * user name, password, port name).
     */
    protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = super._createCall();
            // Session maintenance is copied only when it was set explicitly, so otherwise the Call
            // keeps its own default.
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            // Extra properties cached on the stub are copied last, key by key, with each key cast
            // to String.
            java.util.Enumeration keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                java.lang.String key = (java.lang.String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            return _call;
        } catch (java.lang.Throwable _t) {
            // Any failure, runtime ones included, is wrapped in an AxisFault, which is a
            // RemoteException, so callers deal with one checked type.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    @Override
    public java.lang.String customFunction(java.lang.String funcName, java.lang.String customParam) throws java.rmi.RemoteException {
        // Checked before any Call is built, so a stub without an endpoint fails with no network
        // work.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[0]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI(NAMESPACE + "#customFunction");
        _call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName(NAMESPACE, "customFunction"));

        setRequestHeaders(_call);
        setAttachments(_call);
        // Arguments follow the order of the parameter descriptions: funcName first, then
        // customParam.
        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {funcName, customParam});

        // A RemoteException returned rather than thrown is rethrown here, before any attachments
        // are read.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException) _resp;
        }
        extractAttachments(_call);
        // A null or String response is returned as it is; any other type is converted to String by
        // JavaUtils.convert.
        if (_resp == null || _resp instanceof java.lang.String) {
            return (java.lang.String) _resp;
        }
        return (java.lang.String) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String.class);
    }
}
