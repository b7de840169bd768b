/*
 * Log4j pattern layout that parses its pattern with HibikiPatternParser, which adds the
 * request-aware %e conversion. Configuration decides through showStackTrace whether appenders
 * print an event's stack trace.
 */
package jp.co.fenritia.insuite.system.logging;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class HibikiPatternLayout extends PatternLayout {

	/**
	 * スタックトレース出力の設定。
	 * @param showStackTrace ignoresThrowable()の戻り値として"true"/"false"で判定する。空の場合はtrue扱い。
	 */
	public void setShowStackTrace(String showStackTrace) {
		this.showStackTrace = showStackTrace;
	}
	public String getShowStackTrace() {
		return showStackTrace;
	}
	private String showStackTrace;

	@Override
	protected PatternParser createPatternParser(String pattern) {
		return new HibikiPatternParser(pattern);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String format(LoggingEvent event) {
		return super.format(event);
	}

	/**
	 * showStackTraceの設定値を返す。
	 * @return 設定が空の場合はtrue、それ以外は設定値をbooleanとして解釈した値
	 */
	@SuppressWarnings("deprecation")
	public boolean ignoresThrowable() {
		// Log4j appenders print the throwable themselves when this returns true, so a blank or
		// unset value shows stack traces; any text other than "true", in any case, gives false.
		if (StringUtils.isBlank(showStackTrace)) {
			return true;
		}
		return Boolean.valueOf(showStackTrace);
	}
}
