/*
 * Extends log4j pattern parsing with an %e conversion that writes details of the current HTTP
 * request into each log line. When the parser reaches the e character it builds a
 * HibikiPatternConverter holding the text from the following braces. At formatting time that
 * converter fetches the request from SessionValidator and substitutes placeholders in that text.
 * Every other conversion character goes through the standard log4j handling.
 */
package jp.co.fenritia.insuite.system.logging;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class HibikiPatternParser extends PatternParser {

	int state;
	PatternConverter head;
	PatternConverter tail;

	public HibikiPatternParser(String pattern) {
		super(pattern);
	}

	@Override
	protected void finalizeConverter(char c) {
		// currentLiteral is cleared before the converter is added so the parsed conversion text is
		// not emitted as literal output, as log4j does for its own converters.
		if(c == 'e') {
			PatternConverter pc = new HibikiPatternConverter(formattingInfo, extractOption());
			currentLiteral.setLength(0);
			addConverter(pc);
		}else{
			super.finalizeConverter(c);
		}
	}

	static class HibikiPatternConverter extends PatternConverter {

		private String optionFormat = null;

		protected HibikiPatternConverter(FormattingInfo formattingInfo, String optionFormat){
			super(formattingInfo);
			this.optionFormat = optionFormat;
		}

		@Override
		protected String convert(LoggingEvent event) {

			HttpServletRequest request = SessionValidator.getRequestContext();

			// When no request is bound, the conversion writes an empty string.
			if( request == null) {
				return "";
			}
			// Placeholders %remoteAddr%, %method%, %uri%, %query%, %parameters% and %accountId%
			// are replaced in turn; a query of a=1 becomes ?a=1, and an absent query or URI
			// becomes empty text.
			String buffer	 = optionFormat;

			String remoteAddr = request.getRemoteAddr();
			buffer = StringUtils.replace(buffer, "%remoteAddr%", remoteAddr);

			String method = request.getMethod();
			buffer = StringUtils.replace(buffer, "%method%", method);

			String uri = request.getRequestURI();
			buffer = StringUtils.replace(buffer, "%uri%", uri != null ? uri : "");

			String query = request.getQueryString();
			buffer = StringUtils.replace(buffer, "%query%", query != null ? "?" + query : "");

			String params = getParameters(request);
			buffer = StringUtils.replace(buffer, "%parameters%", params != null ? params : "");

			Account viewer = SessionValidator.getAccount(request);
			if (viewer != null) {
				buffer = StringUtils.replace(buffer, "%accountId%", String.valueOf(viewer.getId()));
			}else{
				buffer = StringUtils.replace(buffer, "%accountId%", "unknown");
			}

			return buffer;
		}

		/**
		 * Builds {key=value,...} in the map's iteration order; a multi-valued parameter is wrapped
		 * in parentheses, so a=1 plus b with values x and y gives {a=1,b=(x,y)}, while a
		 * single-element array prints without them. A null map gives null, which convert writes as
		 * empty text.
		 */
		@SuppressWarnings("unchecked")
		private String getParameters(HttpServletRequest request) {
			Map<String, ?> parameterMap = request.getParameterMap();
			if(parameterMap != null) {
				StringBuilder param = new StringBuilder();
				for(Map.Entry<String, ?> entry : parameterMap.entrySet()) {
					String key = entry.getKey();
					if(param.length() != 0) {
						param.append(",");
					}
					param.append(key).append("=");
					Object val = entry.getValue();
					// Masks the value for any key whose name contains "password", in any case. Other
					// keys are logged as sent.
					if(key != null && key.toLowerCase().indexOf("password") >= 0) {
						val = "********";
					}
					if(val instanceof String) {
						param.append(val);
					}else if(val instanceof String[]) {
						String[] strArray = (String[])val;
						if(strArray.length > 1) {
							param.append("(");
						}
						for(int i = 0; i < strArray.length; i++) {
							if(i > 0) {
								param.append(",");
							}
							param.append(strArray[i]);
						}
						if(strArray.length > 1) {
							param.append(")");
						}
					}else{
						param.append(entry.getValue());
					}

				}
				return "{" + param.toString() + "}";
			}
			return null;
		}
	}

}
