/*
 * Bean that collects mail settings from configuration entries. SMTP settings are appended one at a
 * time, while the template directory and the connection limit arrive as name/value properties
 * through setProperty.
 */
package jp.co.fenritia.insuite.system.mail.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.system.conf.PropertyBean;

/**
 * HibikiMailManagerの設定を格納するBean.
 *
 */
public class MailConfig {

	/**
	 * SMTP 設定情報
	 */
	private List<SmtpConfig> smtpConfigList;

	/**
	 * メールのテンプレート設定ファイルが保存されているディレクトリ
	 */
	private String templateDirectory;

	/**
	 * SMTPに対する最大同時接続数
	 * （default = 5）
	 */
	private int maxConnections;

	/**
	 * 設定XMLファイルの記述に対応するプロパティ名
	 */
	private static final String PROP_TEMPLATE_DIRECTORY = "templateDirectory";
	private static final String PROP_MAX_CONNECTIONS = "maxConnections";

	/**
	 * コンストラクタ
	 */
	public MailConfig() {
		// Defaults are no SMTP entries, five connections and no template directory until
		// configured.
		smtpConfigList = new ArrayList<>();
		maxConnections = 5;
		templateDirectory = null;
	}

	/**
	 * プロパティBeanから各変数(templateDirectory、maxConnections)に設定値を格納する。
	 * maxConnectionsが数値でない場合は無視する。
	 *
	 * @param prop プロパティBean
	 */
	public void setProperty(PropertyBean prop) {
		String name = prop.getName();
		String value = prop.getValue();
		// Unknown property names are ignored. A maxConnections value that is missing or not an
		// integer, for example "ten", leaves the previous value, because Integer.parseInt throws
		// NumberFormatException in both cases.
		if (name != null){
			if(name.equals(PROP_TEMPLATE_DIRECTORY)) {
				setTemplateDirectory(value);
			} else if (name.equals(PROP_MAX_CONNECTIONS)) {
				try {
					setMaxConnections(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * SMTP設定のリストを取得する
	 */
	public List<SmtpConfig> getSmtpConfigList() {
		// Returns the internal list itself, so changes made by callers affect this config.
		return smtpConfigList;
	}

	/**
	 * SMTP設定を格納したBeanをリストに追加する
	 * @param smtpconf SMTP設定を格納したBean
	 */
	public void addSmtpConfig(SmtpConfig smtpconf) {
		this.smtpConfigList.add(smtpconf);
	}

	/**
	 * メールテンプレートのディレクトリを取得する
	 */
	public String getTemplateDirectory() {
		return templateDirectory;
	}

	/**
	 * メールテンプレートのディレクトリを設定する
	 * @param templateDirectory メールテンプレートディレクトリのパス
	 */
	public void setTemplateDirectory(String templateDirectory) {
		this.templateDirectory = templateDirectory;
	}

	/**
	 * 最大同時接続数を取得する
	 */
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * 最大同時接続数を設定する
	 * @param maxConnections 最大同時接続数
	 */
	public void setMaxConnections(int maxConnections) {
		// There is no range check; zero or negative values are stored as given.
		this.maxConnections = maxConnections;
	}

}
