/*
 * Declares the contract for an event that is delivered to a list of target accounts. An event
 * carries an id, a type, an auto-delete flag, two string parameters, a numeric sender, start, end
 * and update dates, and display values such as a mail resource, action URLs, an icon type and
 * popup window size. The lifecycle operations fire, delete, execute and cancel each take an open
 * DatabaseSession and the acting Account. Because the interface extends Serializable, every
 * implementation must be serializable too.
 */
package jp.co.fenritia.insuite.event;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * イベントインターフェース<br>
 */
public interface Event extends Serializable {

    // ID
    public long getId();

    /**
     * The id is a long, the same type EventBucket.findById takes to look an event up.
     */
    public void setId(long id);

    // 配信先リスト
    public AccountList getTargetAccountList();

    /**
     * Replaces the whole list of accounts the event is delivered to.
     */
    public void setTargetAccountList(AccountList accountList);

    // イベント種別
    public int getType();

    // 自動削除フラグ
    public int getAutoDeleteFlag();

    /**
     * The flag is a plain int, not a boolean, so its meaning depends on the values implementations
     * define.
     */
    public void setAutoDeleteFlag(int autoDeleteFlag);

    // EventReceiverごとに設定すべき値
    public void setType(int type);

    /**
     * The two parameters are free strings; EventBucket.findEventSetByParam and
     * findEventsByTypeAndParam select events by a param value together with a type.
     */
    public void setParam1(String parameter);

    public void setParam2(String parameter);

    // メールテンプレートリソース情報
    public String getMailResource();

    // キャプションアクションURL
    public String getCaptionActionUrl();

    // 本文アクションURL
    public String getDescription();

    // 送信者
    public int getSender();

    /**
     * The sender is kept as an int, while fire, delete, execute and cancel receive the acting
     * sender as an Account.
     */
    public void setSender(int sender);

    // 差出人アクションURL
    public String getSenderActionUrl();

    // ＥＶＥＮＴ（表示）開始日時
    public Date getStartDate();

    /**
     * Start and end dates are set independently, and no ordering between them is enforced here.
     */
    public void setStartDate(Date date);

    // Event終了日時
    public Date getEndDate();

    public void setEndDate(Date date);

    // 更新日時
    public Date getUpdateDate();

    /**
     * The update date is supplied by the caller rather than derived from the other setters.
     */
    public void setUpdateDate(Date date);

    // 了解済み設定
    public boolean isConfirmable();

    // アイコンタイプ
    public int getIconType();

    // イベントを発火します。
    public void fire(DatabaseSession dbsession, Account sender) throws Exception;

    // イベントを削除します。
    public void delete(DatabaseSession dbsession, Account sender) throws Exception;

    // イベントに対する登録ユーザの返答
    public void execute(DatabaseSession dbsession, Account sender) throws Exception;

    // イベントに対する取り消し処理を実施
    public void cancel(DatabaseSession dbsession, Account sender) throws Exception;

    // 詳細画面のポップアップウインドウ幅
    public int getWindowWidth();

    // 詳細画面のポップアップウインドウ高さ
    public int getWindowHeight();

    // Eventから詳細情報へのリンクパラメータを生成する関数
    // key：配置する文字列、value:url
    public Map getParameter(DatabaseSession dbSession) throws Exception;
}
