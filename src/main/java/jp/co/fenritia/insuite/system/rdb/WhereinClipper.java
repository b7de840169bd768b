package jp.co.fenritia.insuite.system.rdb;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.insuite.system.objectfilter.CollectionMemberFilterCondition;

import org.apache.commons.dbutils.RowProcessor;

public class WhereinClipper {
    
    /**
     * Holds no state; the private constructor makes this the only instance.
     */
    public final static WhereinClipper singleton = new WhereinClipper();
    
    /**
     * Always-true and always-false conditions keep the surrounding SQL valid when no value list is
     * emitted.
     */
    private static final String TRUE = " 1=1 ";
    private static final String FALSE = " 1=0 ";
    
    
    /**
     * Oracleでは1000以上の定数を含むwhere句はエラーになる 自動的に100件毎に分割
     */
    private static final int limit = 100;
    
    
    private WhereinClipper() {
    }


    /**
     * Creates a sql condition matching values in a field with an IN clause. For example: (S_NAME = 'abc')
     * <P>
     * Safety note: values are inserted using toString() without any quoting
     * </p>
     * <p>
     * Examples:
     * <pre> whereInClauser.makeSQL([],'sex') => ' 1=0 ' , no items in list means it cannot match anything
     *
     * whereInClauser.makeSQL[{1},'p_id']
     *                => (p_id = 1)
     *
     * whereInClauser.makeSQL[{1,2,3},'p_id']
     *                => (p_id in (1,2,3) )
     *
     * whereInClauser.makeSQL[{1,2,3, ...100 ...},'p_id']
     *                => (p_id in (1,2,3, ...100 ... ) )
     *
     * whereInClauser.makeSQL[{1,2,3, ...150 ...},'p_id']
     *                => (p_id in (1,2,3, ...100 ... ) OR
     *                          (p_id in (...00 ... ) )
     * </pre></p>
     * @param values the values that the field must match one of
     * @param fieldname the name of the field to compare
     * @return the SQL condition that can be slot directly into the sql
     */
    @Deprecated
    public String makeSQL( Collection<?> values, String fieldname ) {
    	if ( values == null || values.isEmpty() ) {
    		return FALSE;
    	}
    	final Iterator<?> it=values.iterator();
    	if ( values.size() == 1 ) {
        	//特殊ケース
			return "("+fieldname+" = "+it.next()+")";
		} 
        
		//値分だけのバッファを最初に確保
		final StringBuilder value=new StringBuilder(values.size()*10);
		value.append("(");
		while(it.hasNext()){
			//100件毎に区切る
			value.append(fieldname+" IN  (");
			// pos counts values in the current IN list; at the limit a new list starts, joined by
			// OR, so 250 values give lists of 100, 100 and 50.
			int pos = 0;
			while(it.hasNext() && pos<limit){
				if(pos>0 ){
					value.append(',');
				}
				pos++;
				value.append(it.next());
			}
			value.append(") ");
			if(it.hasNext()){
				value.append(" OR ");
			}
		}
		value.append(")");
		return value.toString();
    }
    

    /**
     * @param values パラメータ値
     * @param fieldname フィールド名
     * @param targetSQL リテラル(?)を含むSQL追加
     * @param targetBinds リテラル(?)と紐づきパラメータ値追加
     */
    public void makeSQL( Collection<?> values, String fieldname,
			StringBuilder targetSQL, List<Object> targetBinds ) {
    	if ( values == null || values.isEmpty() ) {
    		targetSQL.append(FALSE);
    		return;
    	}
    	
    	// Binds are appended in iteration order, matching the order of the "?" placeholders
    	// written here.
    	final Iterator<?> it=values.iterator();
    	targetSQL.append("(");
    	// The opening parenthesis is already written, so the single-value form only adds the
    	// closing one.
    	if ( values.size() == 1 ) {
        	//特殊ケース
    		targetSQL.append(fieldname+" = ?)");
        	targetBinds.add(it.next());
        	return;
		} 
        
		while(it.hasNext()){
			//100件毎に区切る
			targetSQL.append(fieldname+" IN  (");
			int pos = 0;
			while(it.hasNext() && pos<limit){
				if(pos>0){
					targetSQL.append(',');
				}
				pos++;
				targetSQL.append("?");
				targetBinds.add(it.next());
			}
			targetSQL.append(") ");
			if(it.hasNext()){
				targetSQL.append(" OR ");
			}
		}
		targetSQL.append(")");
    }
     
	/**
	 * makeSQL の改善
	 * <p>
	 * ・100件以下の場合、元々のmakeSQL()を利用する。<br>
	 * ・100件を超える場合、SQLには条件を付けず、RowProcessorのフィルター機能で値を絞り込む。
	 * </p>
	 * @param values パラメータ値。空またはnullの場合、何にも一致しない条件を追加
	 * @param field　フィールド名
	 * @param targetSQL リテラル(?)を含むSQL追加　
	 * @param targetBinds リテラル(?)と紐づきパラメータ値追加
	 * @param rowpro RowProcessor
	 * @return RowProcessor
	 */
	public RowProcessor makeSQL(Collection<?> values, String field,
			StringBuilder targetSQL, List<Object> targetBinds,RowProcessor rowpro) {
		 if ( values == null || values.isEmpty() ) {
			 targetSQL.append(FALSE);
			 return rowpro;
		 }
		// Exactly 100 values still go into the SQL. From 101 on, the SQL gets " 1=1 " and rows are
		// filtered against the values instead, so the caller must use the returned processor.
		if ( values.size() <= limit ) {			
			this.makeSQL(values, field, targetSQL,targetBinds);
		} else {
			targetSQL.append(TRUE);
			// リストフィルター設定
			FilteringRowProcessor filter = new FilteringRowProcessor(rowpro);
			filter.addSingleColumnFilter(field,
					new CollectionMemberFilterCondition<>(
							values
					)
			);
			return filter;
		}
		return rowpro;
	}
    
	/**
	 * makeSQL(Collection<?> values, String fieldname, StringBuilder targetSQL, List<Object> targetBinds)
	 * で作成したSQLを文字列で返す
	 */
	public String makeSQL( Collection<?> values, String fieldname,
			List<Object> binds ) {
    	// A null or empty collection yields " 1=0 " and adds no binds.
    	final StringBuilder sb=new StringBuilder();
		makeSQL(values,fieldname,sb,binds);
		return sb.toString();
    }
}
