/*
 * Calls named server-side functions over SOAP and turns their URL-encoded replies into string
 * maps. Each nested subclass supplies the remote function name through getFuncName and builds its
 * own argument map. The shared execute path URL-encodes that map into a query string, gets a new
 * stub for the endpoint chosen once in the static initializer, invokes customFunction and decodes
 * the reply with decodeQueryString. Calls rejected because the server cannot locate the method are
 * repeated up to RETRY_MAX times. Remote failures surface as InsuiteException and encoding
 * failures as the two CannotEncodeDecodeException subclasses, which Test.executeTest turns into
 * readable error strings.
 */
package jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaConfig;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CustomFunction {
	/**
	 * Resolved once at class load; stays null when neither soapEndPoint nor a non-empty baseUrl is
	 * configured, and getSoapAddress then reports that on every call.
	 */
	private static String SOAP_ADDRESS = null;
	static {
		ItsukushimaConfig ic = Application.getHibikiApplication()
		.getConfigurations().getItsukushimaConfig();
		if (ic != null) {
			String soapEndPoint = ic.getSoapEndPoint();
			// Any non-null soapEndPoint wins, even an empty one, since only null falls through;
			// baseUrl is used only when non-empty, with the fixed path appended to it.
			if (soapEndPoint != null) {
				SOAP_ADDRESS = soapEndPoint;
			} else {
				String baseUrl = ic.getBaseUrl();
				if (baseUrl != null && baseUrl.length() > 0) {
					final String customIseSoapPath = "/custom/hibiki/sdb/soap/";
					SOAP_ADDRESS = baseUrl + customIseSoapPath;
				}
			}
		}
	}

	/**
	 * Throws instead of returning null, so every remote call fails with a ServiceException, which
	 * executeTest reports as a setup problem and execute rethrows as a plain RuntimeException.
	 */
	private static String getSoapAddress() throws ServiceException {
		if (SOAP_ADDRESS == null) {
			final String msg = "<property name=\"baseUrl\" value=\"http://...\"/> does not exist in <itsukushima> in hibiki.xml !";
			throw new ServiceException(msg);
		}
		
		return SOAP_ADDRESS;
	}
	
	/**
	 * Sent as the first argument of customFunction and shown in the profiling label.
	 */
	protected abstract String getFuncName();
	
	public static class Test extends CustomFunction {
		@Override
		protected String getFuncName() {
			return "test";
		}
		
		/**
		 * Sends no arguments, so the query string is empty, and requires the reply key RESULT to
		 * equal ok; a missing key fails the same way as a wrong value.
		 */
		public void check() throws CannotEncodeDecodeException.CannotEncodeArgumemtsException, ServiceException, InsuiteException, CannotEncodeDecodeException.CannotDecodeReturnValueException {
			Map<String, String> result = null;
			result = super.executeStrictlyWithRetry(null);
			
			final String RESULT = result.get("RESULT");
			if (!"ok".equals(RESULT)) {
				throw new IllegalStateException("RESULT(" + RESULT + ") is not 'ok' !");
			}
		}
		
		/**
		 * Returns null on success, otherwise a message whose prefix tells which exception type
		 * occurred; the specific catches must stay ahead of the final catch of Exception, which
		 * would otherwise absorb them all.
		 */
		public static String executeTest() {
			String error = null;
			try {
				new Test().check();
			} catch (CannotEncodeDecodeException.CannotEncodeArgumemtsException e) {
				error = "[SOAP ERROR](SDB側)SOAPに渡す引数をURLエンコードできずに失敗した 。" + e.getLocalizedMessage();
			} catch (ServiceException e) {
				error = "[SOAP ERROR](SDB側)設定などに問題があり、接続できなかった。" + e.getLocalizedMessage();
			} catch (InsuiteException e) {
				error = "[SOAP ERROR](ISE側)SOAPサーバへの接続は成功したが、ISE側がdieした。" + e.getLocalizedMessage();
			} catch (CannotEncodeDecodeException.CannotDecodeReturnValueException e) {
				error = "[SOAP ERROR](SDB側)SOAPサーバへの接続は成功したが、戻り値をURLデコードできなかった。" + e.getLocalizedMessage();
			} catch (Exception e) {
				error = "[SOAP ERROR](SDB側)" + e.getLocalizedMessage();
			}
			
			return error;
		}
	}
	
	public static class GetSuperior extends CustomFunction {
		@Override
		protected String getFuncName() {
			return "getSuperior";
		}
		
		/**
		 * A null account or type is sent as an empty string and ids as decimal text, so a source
		 * with id 12 becomes source=12.
		 */
		public Result execute(Account source, Account starter, Account.SuperiorType type) throws InsuiteException {
			Map<String, String> args = new HashMap<String, String>();
			args.put("source", source == null ? "" : Integer.toString(source.getId()));
			args.put("starter", starter == null ? "" : Integer.toString(starter.getId()));
			args.put("type", type == null ? "" : type.toString());
			Map<String, String> result = super.execute(args);
			
			return new Result(result);
		}
		
		public static class Result {
			public AccountList superiors = null;
			public String warning = null;
			
			/**
			 * A null map gives an empty list and an empty warning, and missing keys default to
			 * empty strings, so neither field ends up null.
			 */
			public Result(Map<String, String> map) {
				if (map == null) {
					this.superiors = new AccountList();
					this.warning = "";
				} else {
					this.superiors = new AccountList(StringUtils.defaultString(map.get("superiors")));
					this.warning = StringUtils.defaultString(map.get("warning"));
				}
			}
		}
	}
	
	public static class GetSuperiorExtColumnName extends CustomFunction {
		@Override
		protected String getFuncName() {
			return "getSuperiorExtColumnName";
		}
		
		public String execute() throws InsuiteException {
			Map<String, String> args = new HashMap<String, String>();
			Map<String, String> result = super.execute(args);
			
			// Returns null when the reply has no columnName key.
			return result.get("columnName");
		}
	}
	
	public static class GetSuperiorExceptionMid extends CustomFunction {
		@Override
		protected String getFuncName() {
			return "getSuperiorExceptionMid";
		}
		
		public int execute() throws InsuiteException {
			Map<String, String> args = new HashMap<String, String>();
			Map<String, String> result = super.execute(args);

			String strMid = result.get("mid");
			// Fallback when mid is missing or not an integer: mid=42 gives 42, while mid=abc logs
			// a warning and gives 1000000.
			final int UNKNOWN_MID = 1000000;
			int mid = UNKNOWN_MID;
			try {
				if (strMid != null) {
					mid = Integer.valueOf(strMid);
				}
			} catch (NumberFormatException e) {
				log.warn("Failed to convert strMid:" + strMid, e);
			}
			return mid;
		}
	}
	
	public static class GetSuperiorByGroup extends GetSuperior {
		@Override
		protected String getFuncName() {
			return "getSuperiorByGroup";
		}
		
		/**
		 * Overloads rather than overrides the parent execute; the getFuncName override alone
		 * redirects the call to the group function, and super.execute(args) resolves to the shared
		 * CustomFunction.execute(Map).
		 */
		public Result execute(Account group, int generationId, Account.SuperiorType type) throws InsuiteException {
			Map<String, String> args = new HashMap<String, String>();
			args.put("gid", group == null ? "" : Integer.toString(group.getId()));
			args.put("generationId", Integer.toString(generationId));
			args.put("type", type == null ? "" : type.toString());
			Map<String, String> result = super.execute(args);
			// Any non-empty databaseError makes this return null instead of a Result, so callers
			// must check for null.
			if (result.get("databaseError") != null && result.get("databaseError").length() > 0) {
				return null;
			}
			
			return new Result(result);
		}
	}
	
	public static class GetSuperiorByGroupList extends GetSuperior {
		@Override
		protected String getFuncName() {
			return "getSuperiorByGroupList";
		}
		
		public Map<Integer, Result> execute(AccountList groupList, int generationId, Account.SuperiorType type) throws InsuiteException {
			Map<Integer, Result> map = new HashMap<Integer, Result>();
			List<Integer> idList = groupList.getIdList();
			Map<String, String> args = new HashMap<String, String>();
			// Group ids are sent in the list's toString form, and idList order is also the order
			// in which reply segments are matched below.
			args.put("gidList", groupList == null ? "" : idList.toString());
			args.put("generationId", Integer.toString(generationId));
			args.put("type", type == null ? "" : type.toString());
			Map<String, String> result = super.execute(args);
			// A database error yields an empty map here, unlike GetSuperiorByGroup, which returns
			// null.
			if (result.get("databaseError") != null && result.get("databaseError").length() > 0) {return map;}
			
			// With no error, warning and superiors hold one colon-separated segment per group in
			// idList order; StringUtils.split merges adjacent colons, so indexes line up only when
			// every segment is non-empty. The literal Successed becomes an empty warning, so
			// warning Successed:X gives the first group an empty warning and the second X.
			if(((StringUtils.defaultString(result.get("error"))==null) || StringUtils.defaultString(result.get("error")).length()==0)){//合成
				String[] warnings = StringUtils.split(StringUtils.defaultString(result.get("warning")), ":");
				String[] superiors = StringUtils.split(StringUtils.defaultString(result.get("superiors")), ":");
				for(int i=0;i<idList.size();i++){
					int gid = idList.get(i);
					Map<String, String> m = new HashMap<String, String> ();
					if("Successed".equals(warnings[i])){
						warnings[i] ="";
					}
					m.put("warning", warnings[i]);
					m.put("superiors", superiors[i]);
					Result r = new Result(m);
					map.put(gid, r);
					
				}
			}else{//単体
				// When error is set, each group gets its own Result built from the same undivided
				// reply.
				for(int i=0;i<idList.size();i++){
					int gid = idList.get(i);
					Result r = new Result(result) ;
					map.put(gid, r);
				}
			}
			
			return map;
		}
	}
	
	public static class ActionOfEventHandler extends CustomFunction {
		@Override
		protected String getFuncName() {
			return "actionOfEventHandler";
		}
		
		public String execute(String argument) throws InsuiteException {
			Map<String, String> args = new HashMap<String, String>();
			// A null argument is sent as an empty string, and a missing result key comes back as
			// an empty string.
			args.put("argument", StringUtils.defaultString(argument));
			Map<String, String> result = super.execute(args);
			
			return StringUtils.defaultString(result.get("result"));
		}
	}

	public static class Custom extends CustomFunction {
		private String funcName = null;
		
		public Custom(String funcName) {
			// Surrounding whitespace is removed and null becomes an empty name.
			this.funcName = StringUtils.stripToEmpty(funcName);
		}
		
		@Override
		public String getFuncName() {
			return this.funcName;
		}
		
		/**
		 * Widens execute to public so callers can send any argument map to the function named in
		 * the constructor.
		 */
		@Override
		public Map<String, String> execute(Map<String, String> args)	throws InsuiteException {
			return super.execute(args);
		}
	}
	
	/**
	 * Unchecked wrapper for the RemoteException from the SOAP call; its message is what
	 * executeStrictlyWithRetry inspects to decide on a retry.
	 */
	public static class InsuiteException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InsuiteException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	/**
	 * Records the key and value that failed to encode or decode, with value null when the key
	 * itself failed; the two subclasses copy these fields to tell argument encoding apart from
	 * reply decoding.
	 */
	public static class CannotEncodeDecodeException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public static class CannotEncodeArgumemtsException extends CannotEncodeDecodeException {
			private static final long serialVersionUID = 1L;
			public CannotEncodeArgumemtsException(
					CannotEncodeDecodeException e) {
				super(e.getKey(), e.getValue());
			}
		}
		
		public static class CannotDecodeReturnValueException extends CannotEncodeDecodeException {
			private static final long serialVersionUID = 1L;
			public CannotDecodeReturnValueException(
					CannotEncodeDecodeException e) {
				super(e.getKey(), e.getValue());
			}
		}

		private String key	= null;
		private String value = null;
		
		public CannotEncodeDecodeException(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return this.key;
		}

		public String getValue() {
			return this.value;
		}
	}
	
	protected Map<String, String> executeStrictlyWithRetry(Map<String, String> args) 
		throws CannotEncodeDecodeException.CannotEncodeArgumemtsException, ServiceException, InsuiteException, CannotEncodeDecodeException.CannotDecodeReturnValueException {
		final String msg = "Failed to locate method (customFunction) in class (DA::API::Hibiki::SDB::WSDL)";
		Map<String, String> result = null;
		// RETRY_MAX counts all attempts, so with 3 there is one call and up to two repeats, with
		// no pause between them; if every attempt fails with the locate-method message the loop
		// ends and null is returned, while any other exception leaves at once.
		for (int i = 0; i < RETRY_MAX; i++) {
			try {
				result = executeStrictly(args);
				break;
			} catch (InsuiteException e) {
				// retry only while the server cannot locate the method yet
				if (e.getMessage().startsWith(msg)) {
					if (log.isTraceEnabled()) {
						log.trace(String.format("Retry Count: %d", i + 1));
					}
					System.out.println(String.format("Retry Count: %d", i + 1));
					continue;
				} else {
					throw e;
				}
			}
		}
		return result;
	}
	
	protected Map<String, String> executeStrictly(Map<String, String> args) 
		throws CannotEncodeDecodeException.CannotEncodeArgumemtsException, ServiceException, InsuiteException, CannotEncodeDecodeException.CannotDecodeReturnValueException {
		String queryString = null;
		try {
			// Encoding failures are rethrown as CannotEncodeArgumemtsException so callers can tell
			// them from failures decoding the reply.
			queryString = encodeQueryMap(args);
		} catch (CannotEncodeDecodeException e) {
			throw new CannotEncodeDecodeException.CannotEncodeArgumemtsException(e);
		}
		
		// Timing starts before the remote call and is finished in the finally block, so it is
		// closed on every outcome.
		DAProf prof = new DAProf("ISE-SOAP EXEC: customFunction(" + getFuncName() + ",\"" + queryString + "\") ", true).start();
		try {
			if (log.isTraceEnabled()) {
				log.trace(String.format("Calling IseForPe#customFunction, funcName: %s, customParam: %s", getFuncName(), queryString));
			}
			// A new stub is built for each call through getWSDL, which throws ServiceException
			// when no address is configured.
			String resultString = getWSDL().customFunction(getFuncName(), queryString);
			Map<String, String> result = null;
			result = decodeQueryString(resultString);
			return result;
		} catch (RemoteException e) {
			throw new InsuiteException(e.getMessage(), e);
		} catch (CannotEncodeDecodeException e) {
			throw new CannotEncodeDecodeException.CannotDecodeReturnValueException(e);
		} finally {
			prof.finish();
		}
	}
	
	/**
	 * Turns the checked ServiceException into an unchecked RuntimeException so subclasses declare
	 * only InsuiteException; the encode and decode exceptions are already unchecked and pass
	 * through.
	 */
	protected Map<String, String> execute(Map<String, String> args) throws InsuiteException {
		try {
			return executeStrictlyWithRetry(args);
		} catch (ServiceException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static DAAPIHibikiSDBWSDL getWSDL() throws ServiceException {
		DAAPIHibikiSDBWSDLServiceLocator locator = new DAAPIHibikiSDBWSDLServiceLocator();
		locator.setDAAPIHibikiSDBWSDLEndpointAddress(getSoapAddress());
		return locator.getDAAPIHibikiSDBWSDL();
	}

	/**
	 * Joins URL-encoded key=value pairs with & in the map's iteration order; type=A B and
	 * source=12 give source=12&type=A+B or the reverse, since URLEncoder writes a space as +. A
	 * null map gives an empty string.
	 */
	protected static String encodeQueryMap(Map<String, String> queryMap) throws CannotEncodeDecodeException {
		if (queryMap == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry: queryMap.entrySet()) {
			if (buf.length() > 0) {
				buf.append("&");
			}
			String key = entry.getKey();
			try {
				buf.append(URLEncoder.encode(key, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new CannotEncodeDecodeException(key, null);
			}
			
			buf.append("=");
			String value = entry.getValue();
			try {
				buf.append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new CannotEncodeDecodeException(key, value);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Splits on & and then on =, URL-decoding each part; RESULT=ok&warning= maps RESULT to ok and
	 * warning to an empty string, because split drops the trailing empty piece. A null reply gives
	 * an empty map, and a repeated key keeps its last value.
	 */
	protected static Map<String, String> decodeQueryString(String returnValue) throws CannotEncodeDecodeException {
		Map<String, String> result = new HashMap<String, String>();
		if (returnValue != null) {
			for (String entry: returnValue.split("&")) {
				String[] keyValue = entry.split("=");

				String key = keyValue[0];
				String value;
				if (keyValue.length > 1) {
					value = keyValue[1];
				} else {
					value = "";
				}
				
				try {
					key = URLDecoder.decode(key, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new CannotEncodeDecodeException(key, null);
				}
				
				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new CannotEncodeDecodeException(key, value);
				}
				
				result.put(key, value);
			}
		}
		return result;
	}
	
	
	/**
	 * Shared by the nested classes, such as the mid conversion warning.
	 */
	protected static final Log log = LogFactory.getLog(CustomFunction.class);
	private static final int RETRY_MAX = 3;
}
