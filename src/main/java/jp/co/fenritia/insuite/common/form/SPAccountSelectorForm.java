/*
 * Form state for an account selector. It holds the situation and selector name, the keyword and
 * selection types, and minimum and maximum selection counts. It also holds a search condition and
 * targets, the function type, the current and candidate account IDs, and a generation ID. It
 * carries a Params object whose hidden-field HTML lets extra parameters travel along with the
 * form. hasSearchTarget tests the targets array for membership, and getExtraParamsHiddenHtml
 * delegates to the Params object.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.common.action.params.Params;

import org.apache.commons.lang.StringUtils;

public class SPAccountSelectorForm extends HibikiActionForm {

  private static final long serialVersionUID = -1134088756376135214L;

  // シチュエーション
  private String context;

  // セレクター名（ボタンが複数で選択先を変える場合に使う）
  private String selectorName;

  /** 選択対象アカウントID */
  private int candidateId;

  // キーワード
  private String keyword;
  // サジェストの選択タイプ
  private int type = 0;

  // 選択タイプ
  private String selectorType;

  // 関数アカウント検索時の最大選択数（スマートフォン）
  private int maxSelected = 0;
  // 関数アカウント検索時の最小選択数（スマートフォン）
  private int minSelected = 0;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getMaxSelected() {
    return maxSelected;
  }

  public void setMaxSelected(int maxSelected) {
    this.maxSelected = maxSelected;
  }

  public int getMinSelected() {
    return minSelected;
  }

  public void setMinSelected(int minSelected) {
    this.minSelected = minSelected;
  }

  public String getSelectorType() {
    return selectorType;
  }

  public void setSelectorType(String selectorType) {
    this.selectorType = selectorType;
  }

  public int getSearchCondition() {
    return searchCondition;
  }

  public void setSearchCondition(int searchCondition) {
    this.searchCondition = searchCondition;
  }

  // 検索条件
  private int searchCondition;

  public String getKeyword() {
    return keyword;
  }

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public String[] getSearchTargets() {
    return searchTargets;
  }

  public void setSearchTargets(String[] searchTargets) {
    this.searchTargets = searchTargets;
  }

  private String[] searchTargets;

  /**
   * Returns false when either the array or the target is null. Otherwise it returns true at the
   * first element equal to the target. For example, targets {"name", "mail"} with "mail" gives
   * true, and a null element never matches.
   */
  public boolean hasSearchTarget(String target) {
    if (searchTargets == null || target == null) {
      return false;
    }
    for (String t : searchTargets) {
      if (StringUtils.equals(t, target)) {
        return true;
      }
    }
    return false;
  }

  public int getCandidateId() {
    return candidateId;
  }

  public void setCandidateId(int candidateId) {
    this.candidateId = candidateId;
  }

  public String getSelectorName() {
    return selectorName;
  }

  public void setSelectorName(String selectorName) {
    this.selectorName = selectorName;
  }

  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  /**
   * 機能種別
   */
  private String func;

  /**
   * func is kept in this class's own field, and these overrides read and write that field.
   */
  @Override
  public String getFunc() {
    return func;
  }

  @Override
  public void setFunc(String func) {
    this.func = func;
  }

  /**
   * 選択対象から無効のアカウントを表示するか
   */
  private boolean displayDisabledAccount;

  public boolean getDisplayDisabledAccount() {
    return displayDisabledAccount;
  }

  public void setDisplayDisabledAccount(boolean displayDisabledAccount) {
    this.displayDisabledAccount = displayDisabledAccount;
  }

  /**
   * スケジュールアクションの選択中アカウントID
   */
  private int currentAccountId;

  public int getCurrentAccountId() {
    return currentAccountId;
  }

  public void setCurrentAccountId(int currentAccountId) {
    this.currentAccountId = currentAccountId;
  }

  private int generationId;

  public int getGenerationId() {
    return generationId;
  }

  public void setGenerationId(int generationId) {
    this.generationId = generationId;
  }


  /**
   * 引き回されるパラメータ
   */
  private Params extraParams = new Params();

  public Params getExtraParams() {
    return extraParams;
  }

  public void setExtraParams(Params extraParams) {
    this.extraParams = extraParams;
  }

  public String getExtraParamsHiddenHtml() {
    return extraParams.getHiddenHtml();
  }

}
