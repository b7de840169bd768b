/*
 * Builds a fixed two-level tab tree for indexing Japanese text by its first kana, in the order of
 * the syllabary rows. Each row tab (あ行, か行 and so on) has no search keys of its own. It only
 * groups sub-tabs, and each sub-tab carries the kana strings it matches. An "その他" tab reuses the
 * tabs of an IntlTabbedIndex built first, and a "全件" tab is appended only when the system default
 * allows it. findTabById and getDefaultTab read the list the constructor filled, so they only see
 * tabs added there.
 */
package jp.co.fenritia.insuite.common.tabbedidx.ja;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.tabbedidx.Tab;
import jp.co.fenritia.insuite.common.tabbedidx.TabbedIndex;
import jp.co.fenritia.insuite.common.tabbedidx.intl.IntlTabbedIndex;
import jp.co.fenritia.insuite.system.Application;

/**
 * 日本語用タブインデックスクラス
 */
public class JapaneseTabbedIndex implements TabbedIndex {
    /** タブリスト */
    private final List<Tab> tabList = new ArrayList<>();

    /** 国際用タブインデックス */
    private final IntlTabbedIndex intlTabbedIndex;

    /**
     * 全件タブの利用可否を表す設定キー
     */
    public static final String CONF_USE_SELECT_ALL = "hibiki.japanese-tabbed-index.use-select-all";

    /**
     * getter
     * @return タブリスト
     */
    public List<Tab> getTabList() {
        // Returns the field itself, not a copy, so a caller that adds or removes entries changes
        // the tabs this instance serves to everyone else.
        return tabList;
    }

    /**
     * タブIDで取得
     * @param id タブID
     * @return Tabオブジェクト
     */
    public Tab findTabById(final int id) {
        // Only the entries held directly in tabList are compared: the row tabs, "その他" and, when
        // enabled, "全件". Sub-tab IDs are not searched.
        for (Tab _tab : tabList) {
            if (_tab.getTabId() == id) {
                return _tab;
            }
        }
        // Reached when no top-level tab has the ID. For example, findTabById(1001) ends here,
        // because 1001 belongs to the あ sub-tab, which sits inside あ行 and not in tabList.
        return null;
    }

    /**
     * デフォルトのタブを取得する
     *
     * @return Tabオブジェクト
     */
    public Tab getDefaultTab() {
        // 1000 is the ID given to the あ行 row tab below, so the default is the first row tab.
        // Changing that ID without changing this one makes this method return null.
        return findTabById(1000);
    }

    /**
     * コンストラクタ
     * @throws Exception 例外
     */
    public JapaneseTabbedIndex() throws Exception {
        // Created before any tab because the "その他" tab further down copies this index's tabs as
        // its own sub-tabs.
        this.intlTabbedIndex = new IntlTabbedIndex();
        // IDs follow the pattern row × 1000 plus the vowel position, with 0 for the row tab
        // itself. For example, 6003 is row 6 (は行), position 3 (ふ). The keys of each sub-tab are
        // the hiragana and katakana forms of that sound, plus the half-width katakana, small kana
        // and voiced variants that should land in the same tab.
        Tab tabA = new Tab();
        tabA.setLabel("あ");
        tabA.setTabId(1001);
        tabA.addSearchKey("あ");
        tabA.addSearchKey("ぁ");
        tabA.addSearchKey("ア");
        tabA.addSearchKey("ｱ");
        tabA.addSearchKey("ァ");
        tabA.addSearchKey("ｧ");

        Tab tabI = new Tab();
        tabI.setLabel("い");
        tabI.setTabId(1002);
        tabI.addSearchKey("い");
        tabI.addSearchKey("ぃ");
        // The archaic ゐ/ヰ are grouped with い, as ゑ/ヱ are grouped with え below.
        tabI.addSearchKey("ゐ");
        tabI.addSearchKey("イ");
        tabI.addSearchKey("ｲ");
        tabI.addSearchKey("ィ");
        tabI.addSearchKey("ｨ");
        tabI.addSearchKey("ヰ");


        Tab tabU = new Tab();
        tabU.setLabel("う");
        tabU.setTabId(1003);
        tabU.addSearchKey("う");
        tabU.addSearchKey("ぅ");
        tabU.addSearchKey("ウ");
        tabU.addSearchKey("ｳ");
        tabU.addSearchKey("ゥ");
        tabU.addSearchKey("ｩ");

        Tab tabE = new Tab();
        tabE.setLabel("え");
        tabE.setTabId(1004);
        tabE.addSearchKey("え");
        tabE.addSearchKey("ぇ");
        tabE.addSearchKey("ゑ");
        tabE.addSearchKey("エ");
        tabE.addSearchKey("ｴ");
        tabE.addSearchKey("ェ");
        tabE.addSearchKey("ｪ");
        tabE.addSearchKey("ヱ");


        Tab tabO = new Tab();
        tabO.setLabel("お");
        tabO.setTabId(1005);
        tabO.addSearchKey("お");
        tabO.addSearchKey("ぉ");
        // を and ヲ are keys here and also of the わ行 "を" sub-tab (10005), so the same character is
        // listed under two row tabs. The half-width ｦ appears only in the わ行 one.
        tabO.addSearchKey("を");
        tabO.addSearchKey("オ");
        tabO.addSearchKey("ｵ");
        tabO.addSearchKey("ォ");
        tabO.addSearchKey("ｫ");
        tabO.addSearchKey("ヲ");

        // The row tab gets sub-tabs but no search keys. The order of the addSubTab calls is the
        // order of the sub-tabs within it, and the order of tabList.add calls across rows is the
        // order of the row tabs.
        Tab tabAA = new Tab();
        tabAA.setLabel("あ行");
        tabAA.setTabId(1000);
        tabAA.addSubTab(tabA);
        tabAA.addSubTab(tabI);
        tabAA.addSubTab(tabU);
        tabAA.addSubTab(tabE);
        tabAA.addSubTab(tabO);
        tabList.add(tabAA);

        Tab tabKa = new Tab();
        tabKa.setLabel("か");
        tabKa.setTabId(2001);
        tabKa.addSearchKey("か");
        // Voiced forms (が, ガ) are keys of the unvoiced sub-tab, so words starting with either fall
        // under か. The small ヵ is grouped here, as ヶ is grouped under け.
        tabKa.addSearchKey("が");
        tabKa.addSearchKey("カ");
        tabKa.addSearchKey("ｶ");
        tabKa.addSearchKey("ガ");
        tabKa.addSearchKey("ヵ");

        Tab tabKi = new Tab();
        tabKi.setLabel("き");
        tabKi.setTabId(2002);
        tabKi.addSearchKey("き");
        tabKi.addSearchKey("ぎ");
        tabKi.addSearchKey("キ");
        tabKi.addSearchKey("ｷ");
        tabKi.addSearchKey("ギ");


        Tab tabKu = new Tab();
        tabKu.setLabel("く");
        tabKu.setTabId(2003);
        tabKu.addSearchKey("く");
        tabKu.addSearchKey("ぐ");
        tabKu.addSearchKey("ク");
        tabKu.addSearchKey("ｸ");
        tabKu.addSearchKey("グ");

        Tab tabKe = new Tab();
        tabKe.setLabel("け");
        tabKe.setTabId(2004);
        tabKe.addSearchKey("け");
        tabKe.addSearchKey("げ");
        tabKe.addSearchKey("ケ");
        tabKe.addSearchKey("ｹ");
        tabKe.addSearchKey("ゲ");
        tabKe.addSearchKey("ヶ");

        Tab tabKo = new Tab();
        tabKo.setLabel("こ");
        tabKo.setTabId(2005);
        tabKo.addSearchKey("こ");
        tabKo.addSearchKey("ご");
        tabKo.addSearchKey("コ");
        tabKo.addSearchKey("ｺ");
        tabKo.addSearchKey("ゴ");


        Tab tabKK = new Tab();
        tabKK.setLabel("か行");
        tabKK.setTabId(2000);
        tabKK.addSubTab(tabKa);
        tabKK.addSubTab(tabKi);
        tabKK.addSubTab(tabKu);
        tabKK.addSubTab(tabKe);
        tabKK.addSubTab(tabKo);
        tabList.add(tabKK);

        Tab tabSa = new Tab();
        tabSa.setLabel("さ");
        tabSa.setTabId(3001);
        tabSa.addSearchKey("さ");
        tabSa.addSearchKey("ざ");
        tabSa.addSearchKey("サ");
        tabSa.addSearchKey("ｻ");
        tabSa.addSearchKey("ザ");

        Tab tabSi = new Tab();
        tabSi.setLabel("し");
        tabSi.setTabId(3002);
        tabSi.addSearchKey("し");
        tabSi.addSearchKey("じ");
        tabSi.addSearchKey("シ");
        tabSi.addSearchKey("ｼ");
        tabSi.addSearchKey("ジ");


        Tab tabSu = new Tab();
        tabSu.setLabel("す");
        tabSu.setTabId(3003);
        tabSu.addSearchKey("す");
        tabSu.addSearchKey("ず");
        tabSu.addSearchKey("ス");
        tabSu.addSearchKey("ｽ");
        tabSu.addSearchKey("ズ");

        Tab tabSe = new Tab();
        tabSe.setLabel("せ");
        tabSe.setTabId(3004);
        tabSe.addSearchKey("せ");
        tabSe.addSearchKey("ぜ");
        tabSe.addSearchKey("セ");
        tabSe.addSearchKey("ｾ");
        tabSe.addSearchKey("ゼ");


        Tab tabSo = new Tab();
        tabSo.setLabel("そ");
        tabSo.setTabId(3005);
        tabSo.addSearchKey("そ");
        tabSo.addSearchKey("ぞ");
        tabSo.addSearchKey("ソ");
        tabSo.addSearchKey("ｿ");
        tabSo.addSearchKey("ゾ");

        Tab tabSS = new Tab();
        tabSS.setLabel("さ行");
        tabSS.setTabId(3000);
        tabSS.addSubTab(tabSa);
        tabSS.addSubTab(tabSi);
        tabSS.addSubTab(tabSu);
        tabSS.addSubTab(tabSe);
        tabSS.addSubTab(tabSo);
        tabList.add(tabSS);

        Tab tabTa = new Tab();
        tabTa.setLabel("た");
        tabTa.setTabId(4001);
        tabTa.addSearchKey("た");
        tabTa.addSearchKey("だ");
        tabTa.addSearchKey("タ");
        tabTa.addSearchKey("ﾀ");
        tabTa.addSearchKey("ダ");

        Tab tabTi = new Tab();
        tabTi.setLabel("ち");
        tabTi.setTabId(4002);
        tabTi.addSearchKey("ち");
        tabTi.addSearchKey("ぢ");
        tabTi.addSearchKey("チ");
        tabTi.addSearchKey("ﾁ");
        tabTi.addSearchKey("ヂ");


        Tab tabTu = new Tab();
        tabTu.setLabel("つ");
        tabTu.setTabId(4003);
        tabTu.addSearchKey("つ");
        tabTu.addSearchKey("づ");
        // The small っ, ッ and ｯ count as つ, so a reading starting with a small tsu is indexed under
        // つ.
        tabTu.addSearchKey("っ");
        tabTu.addSearchKey("ツ");
        tabTu.addSearchKey("ﾂ");
        tabTu.addSearchKey("ヅ");
        tabTu.addSearchKey("ッ");
        tabTu.addSearchKey("ｯ");

        Tab tabTe = new Tab();
        tabTe.setLabel("て");
        tabTe.setTabId(4004);
        tabTe.addSearchKey("て");
        tabTe.addSearchKey("で");
        tabTe.addSearchKey("テ");
        tabTe.addSearchKey("ﾃ");
        tabTe.addSearchKey("デ");


        Tab tabTo = new Tab();
        tabTo.setLabel("と");
        tabTo.setTabId(4005);
        tabTo.addSearchKey("と");
        tabTo.addSearchKey("ど");
        tabTo.addSearchKey("ト");
        tabTo.addSearchKey("ﾄ");
        tabTo.addSearchKey("ド");

        Tab tabTT = new Tab();
        tabTT.setLabel("た行");
        tabTT.setTabId(4000);
        tabTT.addSubTab(tabTa);
        tabTT.addSubTab(tabTi);
        tabTT.addSubTab(tabTu);
        tabTT.addSubTab(tabTe);
        tabTT.addSubTab(tabTo);
        tabList.add(tabTT);

        Tab tabNa = new Tab();
        tabNa.setLabel("な");
        tabNa.setTabId(5001);
        // な行 and the rows ま, ら and や that follow have no voiced forms, so each sub-tab has only
        // three keys: hiragana, full-width katakana and half-width katakana.
        tabNa.addSearchKey("な");
        tabNa.addSearchKey("ナ");
        tabNa.addSearchKey("ﾅ");

        Tab tabNi = new Tab();
        tabNi.setLabel("に");
        tabNi.setTabId(5002);
        tabNi.addSearchKey("に");
        tabNi.addSearchKey("ニ");
        tabNi.addSearchKey("ﾆ");

        Tab tabNu = new Tab();
        tabNu.setLabel("ぬ");
        tabNu.setTabId(5003);
        tabNu.addSearchKey("ぬ");
        tabNu.addSearchKey("ヌ");
        tabNu.addSearchKey("ﾇ");

        Tab tabNe = new Tab();
        tabNe.setLabel("ね");
        tabNe.setTabId(5004);
        tabNe.addSearchKey("ね");
        tabNe.addSearchKey("ネ");
        tabNe.addSearchKey("ﾈ");


        Tab tabNo = new Tab();
        tabNo.setLabel("の");
        tabNo.setTabId(5005);
        tabNo.addSearchKey("の");
        tabNo.addSearchKey("ノ");
        tabNo.addSearchKey("ﾉ");

        Tab tabNN = new Tab();
        tabNN.setLabel("な行");
        tabNN.setTabId(5000);
        tabNN.addSubTab(tabNa);
        tabNN.addSubTab(tabNi);
        tabNN.addSubTab(tabNu);
        tabNN.addSubTab(tabNe);
        tabNN.addSubTab(tabNo);
        tabList.add(tabNN);

        Tab tabHa = new Tab();
        tabHa.setLabel("は");
        tabHa.setTabId(6001);
        tabHa.addSearchKey("は");
        // は行 sub-tabs take both the voiced (ば) and semi-voiced (ぱ) forms with their katakana,
        // giving seven keys each.
        tabHa.addSearchKey("ば");
        tabHa.addSearchKey("ぱ");
        tabHa.addSearchKey("ハ");
        tabHa.addSearchKey("ﾊ");
        tabHa.addSearchKey("バ");
        tabHa.addSearchKey("パ");


        Tab tabHi = new Tab();
        tabHi.setLabel("ひ");
        tabHi.setTabId(6002);
        tabHi.addSearchKey("ひ");
        tabHi.addSearchKey("び");
        tabHi.addSearchKey("ぴ");
        tabHi.addSearchKey("ヒ");
        tabHi.addSearchKey("ﾋ");
        tabHi.addSearchKey("ビ");
        tabHi.addSearchKey("ピ");


        Tab tabHu = new Tab();
        tabHu.setLabel("ふ");
        tabHu.setTabId(6003);
        tabHu.addSearchKey("ふ");
        tabHu.addSearchKey("ぶ");
        tabHu.addSearchKey("ぷ");
        tabHu.addSearchKey("フ");
        tabHu.addSearchKey("ﾌ");
        tabHu.addSearchKey("ブ");
        tabHu.addSearchKey("プ");

        Tab tabHe = new Tab();
        tabHe.setLabel("へ");
        tabHe.setTabId(6004);
        tabHe.addSearchKey("へ");
        tabHe.addSearchKey("べ");
        tabHe.addSearchKey("ぺ");
        tabHe.addSearchKey("ヘ");
        tabHe.addSearchKey("ﾍ");
        tabHe.addSearchKey("ベ");
        tabHe.addSearchKey("ペ");

        Tab tabHo = new Tab();
        tabHo.setLabel("ほ");
        tabHo.setTabId(6005);
        tabHo.addSearchKey("ほ");
        tabHo.addSearchKey("ぼ");
        tabHo.addSearchKey("ぽ");
        tabHo.addSearchKey("ホ");
        tabHo.addSearchKey("ﾎ");
        tabHo.addSearchKey("ボ");
        tabHo.addSearchKey("ポ");

        Tab tabHH = new Tab();
        tabHH.setLabel("は行");
        tabHH.setTabId(6000);
        tabHH.addSubTab(tabHa);
        tabHH.addSubTab(tabHi);
        tabHH.addSubTab(tabHu);
        tabHH.addSubTab(tabHe);
        tabHH.addSubTab(tabHo);
        tabList.add(tabHH);


        Tab tabMa = new Tab();
        tabMa.setLabel("ま");
        tabMa.setTabId(7001);
        tabMa.addSearchKey("ま");
        tabMa.addSearchKey("マ");
        tabMa.addSearchKey("ﾏ");

        Tab tabMi = new Tab();
        tabMi.setLabel("み");
        tabMi.setTabId(7002);
        tabMi.addSearchKey("み");
        tabMi.addSearchKey("ミ");
        tabMi.addSearchKey("ﾐ");

        Tab tabMu = new Tab();
        tabMu.setLabel("む");
        tabMu.setTabId(7003);
        tabMu.addSearchKey("む");
        tabMu.addSearchKey("ム");
        tabMu.addSearchKey("ﾑ");

        Tab tabMe = new Tab();
        tabMe.setLabel("め");
        tabMe.setTabId(7004);
        tabMe.addSearchKey("め");
        tabMe.addSearchKey("メ");
        tabMe.addSearchKey("ﾒ");


        Tab tabMo = new Tab();
        tabMo.setLabel("も");
        tabMo.setTabId(7005);
        tabMo.addSearchKey("も");
        tabMo.addSearchKey("モ");
        tabMo.addSearchKey("ﾓ");

        Tab tabMM = new Tab();
        tabMM.setLabel("ま行");
        tabMM.setTabId(7000);
        tabMM.addSubTab(tabMa);
        tabMM.addSubTab(tabMi);
        tabMM.addSubTab(tabMu);
        tabMM.addSubTab(tabMe);
        tabMM.addSubTab(tabMo);
        tabList.add(tabMM);


        // や行 has only three sub-tabs. Their IDs keep the vowel position, giving 8001, 8003 and
        // 8005 with no 8002 or 8004.
        Tab tabYa = new Tab();
        tabYa.setLabel("や");
        tabYa.setTabId(8001);
        tabYa.addSearchKey("や");
        tabYa.addSearchKey("ヤ");
        tabYa.addSearchKey("ﾔ");

        Tab tabYu = new Tab();
        tabYu.setLabel("ゆ");
        tabYu.setTabId(8003);
        tabYu.addSearchKey("ゆ");
        tabYu.addSearchKey("ユ");
        tabYu.addSearchKey("ﾕ");


        Tab tabYo = new Tab();
        tabYo.setLabel("よ");
        tabYo.setTabId(8005);
        tabYo.addSearchKey("よ");
        tabYo.addSearchKey("ヨ");
        tabYo.addSearchKey("ﾖ");

        Tab tabYY = new Tab();
        tabYY.setLabel("や行");
        tabYY.setTabId(8000);
        tabYY.addSubTab(tabYa);
        tabYY.addSubTab(tabYu);
        tabYY.addSubTab(tabYo);
        tabList.add(tabYY);



        Tab tabRa = new Tab();
        tabRa.setLabel("ら");
        tabRa.setTabId(9001);
        tabRa.addSearchKey("ら");
        tabRa.addSearchKey("ラ");
        tabRa.addSearchKey("ﾗ");

        Tab tabRi = new Tab();
        tabRi.setLabel("り");
        tabRi.setTabId(9002);
        tabRi.addSearchKey("り");
        tabRi.addSearchKey("リ");
        tabRi.addSearchKey("ﾘ");

        Tab tabRu = new Tab();
        tabRu.setLabel("る");
        tabRu.setTabId(9003);
        tabRu.addSearchKey("る");
        tabRu.addSearchKey("ル");
        tabRu.addSearchKey("ﾙ");

        Tab tabRe = new Tab();
        tabRe.setLabel("れ");
        tabRe.setTabId(9004);
        tabRe.addSearchKey("れ");
        tabRe.addSearchKey("レ");
        tabRe.addSearchKey("ﾚ");


        Tab tabRo = new Tab();
        tabRo.setLabel("ろ");
        tabRo.setTabId(9005);
        tabRo.addSearchKey("ろ");
        tabRo.addSearchKey("ロ");
        tabRo.addSearchKey("ﾛ");

        Tab tabRR = new Tab();
        tabRR.setLabel("ら行");
        tabRR.setTabId(9000);
        tabRR.addSubTab(tabRa);
        tabRR.addSubTab(tabRi);
        tabRR.addSubTab(tabRu);
        tabRR.addSubTab(tabRe);
        tabRR.addSubTab(tabRo);
        tabList.add(tabRR);

        // わ行 follows the same position rule: わ is 10001 and を is 10005, and ん takes position 6
        // (10006) because it has no vowel slot.
        Tab tabWa = new Tab();
        tabWa.setLabel("わ");
        tabWa.setTabId(10001);
        tabWa.addSearchKey("わ");
        tabWa.addSearchKey("ワ");
        tabWa.addSearchKey("ﾜ");

        Tab tabWo = new Tab();
        tabWo.setLabel("を");
        tabWo.setTabId(10005);
        tabWo.addSearchKey("を");
        tabWo.addSearchKey("ヲ");
        tabWo.addSearchKey("ｦ");

        Tab tabWn = new Tab();
        tabWn.setLabel("ん");
        tabWn.setTabId(10006);
        tabWn.addSearchKey("ん");
        tabWn.addSearchKey("ン");
        tabWn.addSearchKey("ﾝ");

        Tab tabWW = new Tab();
        tabWW.setLabel("わ行");
        tabWW.setTabId(10000);
        tabWW.addSubTab(tabWa);
        tabWW.addSubTab(tabWo);
        tabWW.addSubTab(tabWn);
        tabList.add(tabWW);


        // 99999 lies outside the row-based N000 range, so it cannot collide with a kana row ID.
        // Its label stands for everything not covered by the kana rows.
        Tab tabIntl = new Tab();
        tabIntl.setLabel("その他");
        tabIntl.setTabId(99999);
        // Each tab returned by the IntlTabbedIndex becomes a sub-tab here in the order that list
        // gives. The international tabs are therefore one level below "その他" and are not reachable
        // through findTabById.
        for (Tab _tab : intlTabbedIndex.getTabList()) {
            tabIntl.addSubTab(_tab);
        }
        tabList.add(tabIntl);

        // システム既定値から全件タブの利用可否を取得する。
        Boolean useSelectAll = Application.getHibikiApplication().getSystemDefault().getBoolean(CONF_USE_SELECT_ALL, true);
        // When the setting is true, or true is used as the default, a "全件" tab with ID 20000 is
        // appended last, after "その他". It gets neither search keys nor sub-tabs. When the setting
        // is false, tabList ends with "その他" and findTabById(20000) returns null.
        if (useSelectAll) {
            Tab tabAll = new Tab();
            tabAll.setLabel("全件");
            tabAll.setTabId(20000);
            tabList.add(tabAll);
        }
    }
}
