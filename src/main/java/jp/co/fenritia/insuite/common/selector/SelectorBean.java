/*
 * Plain serializable holder with no logic of its own. Every string starts null and multi starts at
 * 0, so a request that omits one of these parameters leaves that default in place.
 */
package jp.co.fenritia.insuite.common.selector;

import java.io.Serializable;

/**
 * フォームが持つインラインセレクタの状態 (HibikiActionForm の selector プロパティ)
 * 項目は InlineSelectorContainerForm の選択結果・タイプ・ウィンドウ名・オプション引数・サブタイプに対応し、
 * リクエストパラメータ selector.event などで設定される。
 */
public class SelectorBean implements Serializable {
    private static final long serialVersionUID = -6187920473624052135L;

    /** 選択結果 */
    private String event = null;

    /** タイプ */
    private int multi = 0;

    /** ウィンドウ名 */
    private String name = null;

    /** オプション引数 */
    private String param = null;

    /** サブタイプ */
    private String type = null;

    /**
     * The no-argument constructor lets the bean be created and then filled through its property
     * setters.
     */
    public SelectorBean() {
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    /**
     * The type as an int, 0 by default; this class only stores and returns it.
     */
    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
