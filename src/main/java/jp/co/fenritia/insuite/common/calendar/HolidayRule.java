/*
 * Plain data holder for one holiday rule, pairing each stored field with a getter and setter that
 * do no checks or conversion.
 */
package jp.co.fenritia.insuite.common.calendar;

import java.util.Date;

public class HolidayRule {
    /**
     * Fields have package access, so classes in this calendar package can read and write them
     * directly, bypassing the accessors; unset ints stay 0 and unset references stay null.
     */
    int type;
    int rule;
    Date dstart;
    Date dend;
    String wday;
    int bymonth;
    int bymonthday;
    int byday;
    int bysetpos;
    String memo;
    int substitute;
    int substitute2;

    public int getByday() {
        return byday;
    }
    public void setByday(int byday) {
        this.byday = byday;
    }
    public int getBymonth() {
        return bymonth;
    }
    public void setBymonth(int bymonth) {
        this.bymonth = bymonth;
    }
    public int getBymonthday() {
        return bymonthday;
    }
    public void setBymonthday(int bymonthday) {
        this.bymonthday = bymonthday;
    }
    public int getBysetpos() {
        return bysetpos;
    }
    public void setBysetpos(int bysetpos) {
        this.bysetpos = bysetpos;
    }
    public Date getDend() {
        return dend;
    }
    /**
     * The Date is stored by reference, so later changes the caller makes to that object show
     * through getDend.
     */
    public void setDend(Date dend) {
        this.dend = dend;
    }
    public Date getDstart() {
        return dstart;
    }
    /**
     * Same as setDend: the caller's Date object itself is kept, not a copy.
     */
    public void setDstart(Date dstart) {
        this.dstart = dstart;
    }
    public String getMemo() {
        return memo;
    }
    public void setMemo(String memo) {
        this.memo = memo;
    }
    public int getRule() {
        return rule;
    }
    public void setRule(int rule) {
        this.rule = rule;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public String getWday() {
        return wday;
    }
    public void setWday(String wday) {
        this.wday = wday;
    }
    public int getSubstitute() {
        return substitute;
    }
    public void setSubstitute(int substitute) {
        this.substitute = substitute;
    }
    public int getSubstitute2() {
        return substitute2;
    }
    public void setSubstitute2(int substitute2) {
        this.substitute2 = substitute2;
    }
}
