/*
 * Describes a database table (name, ordered columns, primary key, indexes and an
 * index-organization flag) and renders it as a CREATE TABLE statement for a named database
 * product. Columns are added in order through addColumn or addCommonColumns.
 * getCreateTableStatement walks them, converts each Oracle-style type through getColumnTypeString
 * and each default through getColumnDefaultValue, then appends a primary key constraint named by
 * getPrimaryKeyName. getColumnTypeString maps NUMBER and VARCHAR2 style types to MySQL,
 * PostgreSQL, HSQL or H2 equivalents. addIndex looks up its columns among those already added, so
 * columns must be added before the indexes that use them.
 */
package jp.co.fenritia.insuite.system.rdb;

import com.google.common.collect.ComparisonChain;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class TableDefinition {
   
	/** ID用カラム型 */
    public static final String ID_COLUMN = "NUMBER(18)";
    
   public static final String N18 = "NUMBER(18)";
   
   /** 日時 */
    public static final String DATE_COLUMN = "VARCHAR2(19)";
    public static final String VC20 = "VARCHAR2(20)";
    /**
     * Alias of DATE_COLUMN, so both render the same type.
     */
    public static final String VC19 = DATE_COLUMN;
    
	/** アカウントID, ユーザID type */
    public static final String ACCOUNT_COLUMN = "NUMBER(10)";
    public static final String N19 = "NUMBER(19)";
   public static final String N20 = "NUMBER(20)";
   public static final String N10 = "NUMBER(10)";
   public static final String N8  = "NUMBER(8)";
    public static final String N5 = "NUMBER(5)";
    public static final String N3 = "NUMBER(3)";
    public static final String N2 = "NUMBER(2)";
    public static final String N1 = "NUMBER(1)";
	/**
	 * Bare NUMBER with no precision; MySQL renders it as DECIMAL(20), PostgreSQL and HSQL as
	 * NUMERIC, H2 as DECIMAL.
	 */
	public static final String N0  = "NUMBER";
	public static final String VC4000  = "VARCHAR2(4000)";
      public static final String VC2000  = "VARCHAR2(2000)";
    public static final String VC480  = "VARCHAR2(480)";
    public static final String VC300  = "VARCHAR2(300)";
    
   public static final String VC255  = "VARCHAR2(255)";
    public static final String VC200  = "VARCHAR2(200)";
    public static final String VC150  = "VARCHAR2(150)";
   
    public static final String VC120 = "VARCHAR2(120)";
    public static final String VC50 = "VARCHAR2(50)";
    public static final String VC30 = "VARCHAR2(30)";
    public static final String VC10 = "VARCHAR2(10)";
	public static final String INTEGER    = "INTEGER";
	
    /** 日時 (ISO8601準拠) */
    public static final String ISO8601_COLUMN = "VARCHAR2(29)";
    /** 更新者 */
    public static final String UPD_ACCOUNT = "UPD_ACCOUNT";
    /** 更新日時 */
    public static final String UPD_DATE    = "UPD_DATE";
    /** 登録者 */
    public static final String REG_ACCOUNT = "REG_ACCOUNT";
    /** 登録日時 */
    public static final String REG_DATE    = "REG_DATE";
    /** 削除者 */
    public static final String DEL_ACCOUNT = "DEL_ACCOUNT";
    /** 削除日時 */
    public static final String DEL_DATE    = "DEL_DATE";
    /** 削除フラグ(0:初期値／1:削除済) */
    public static final String DEL_FLAG    = "DEL_FLAG";
    
    /** データ型(日付) */
    public static final String DATETIME   = "DATETIME";
    public static final String DATE   = "DATE";


    
    /**
     * Upper-cased by the constructor, but setName stores its argument unchanged.
     */
    private String name;
    /**
     * Insertion order is the column order in both CREATE TABLE and selectAllColumnsFromTable.
     */
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    /**
     * Only takes effect when the product is Oracle.
     */
    private boolean indexOrganized;
    /**
     * Null until setPrimaryKey is called; matched to column names without regard to case when
     * building the statement.
     */
    private String[] primaryKeyColumns;
   
    
    /**
     * Strips the name, rejects a blank name (null included, since strip keeps null) or one with
     * inner spaces with IllegalArgumentException, and upper-cases the rest; for example " tbl_user
     * " becomes "TBL_USER".
     */
    public TableDefinition( String name ) {
        name = StringUtils.strip(name);
        if ( StringUtils.isBlank(name) ) {
            throw new IllegalArgumentException("you cannot define a table with a blank name");
        }
        if ( StringUtils.contains(name, ' ') ) {
            throw new IllegalArgumentException("you cannot have spaces in a table name: " + name);
        }
        
        this.name = name.toUpperCase();
    }
    

    public String getName() {
        return name;
    }


    /**
     * Skips the constructor's blank, space and upper-case handling.
     */
    public void setName( String name ) {
        this.name = name;
    }


    /**
     * Duplicate names are not checked; getColumn returns the first match.
     */
    public void addColumn( String name, String type, boolean nullable ) {
        this.columns.add(new ColumnDefinition(name,type,nullable,null,false));
    }
    
    
    public void addColumn( String name, String type, boolean nullable, String defaultValue ) {
        this.columns.add(new ColumnDefinition(name,type,nullable,defaultValue,false));
    }
    

    /**
     * The int default is stored as its decimal text, e.g. 0 becomes "0", and is written after
     * DEFAULT unquoted.
     */
    public void addColumn( String name, String type, boolean nullable, int defaultValue ) {
        addColumn(name,type,nullable,String.valueOf(defaultValue));
    }

    
    public void addColumn( String name, String type, boolean nullable, boolean unique ) {
        this.columns.add(new ColumnDefinition(name,type,nullable,null,unique));
    }


    public void addColumn( String name, String type, boolean nullable, int defaultValue, boolean unique ) {
        this.columns.add(new ColumnDefinition(name,type,nullable,String.valueOf(defaultValue),unique));
    }


    /**
     * Audit columns, all NOT NULL; DEL_FLAG defaults to 0.
     */
    public void addCommonColumns() {
        addColumn(UPD_ACCOUNT, ACCOUNT_COLUMN, false );
        addColumn(UPD_DATE,   DATE_COLUMN, false );
        addColumn(REG_ACCOUNT, ACCOUNT_COLUMN, false );
        addColumn(REG_DATE,   DATE_COLUMN, false );
        addColumn(DEL_FLAG,   N5, false, 0 );
    }

    
    /**
     * Same as addCommonColumns, plus the nullable DEL_ACCOUNT and DEL_DATE before DEL_FLAG.
     */
    public void addCommonColumns2() {
        addColumn(UPD_ACCOUNT, ACCOUNT_COLUMN, false );
        addColumn(UPD_DATE,   DATE_COLUMN, false );
        addColumn(REG_ACCOUNT, ACCOUNT_COLUMN, false );
        addColumn(REG_DATE,   DATE_COLUMN, false );
        addColumn(DEL_ACCOUNT, ACCOUNT_COLUMN, true );
        addColumn(DEL_DATE,   DATE_COLUMN, true );
        addColumn(DEL_FLAG,   N5, false, 0 );
    }

    
    /**
     * Linear, case-insensitive search that returns the first match and throws
     * NoSuchElementException when none matches, which addIndex relies on for its check.
     */
    protected ColumnDefinition getColumn( String name ) {
        for ( int i = 0; i < columns.size(); i++ ) {
            if ( columns.get(i).name.equalsIgnoreCase(name) ) {
                return columns.get(i);
            }
        }
        throw new NoSuchElementException("no column named " + name + " could be found in table " + this.name );
    }
    
    
    /**
     * Returns a new array, so changes to it do not alter the column list.
     */
    protected ColumnDefinition[] getColumns() {
        ColumnDefinition[] array = new ColumnDefinition[columns.size()];
        return columns.toArray(array);
    }
    
    
    /**
     * Result order follows columnNames; the first unknown name aborts with NoSuchElementException.
     */
    protected ColumnDefinition[] getColumns( String[] columnNames ) {
        ColumnDefinition [] result = new ColumnDefinition[columnNames.length];
        for ( int i = 0; i < result.length; i++ ) {
            result[i] = getColumn(columnNames[i]);
        }
        
        return result;
    }


    public void setOrganizationIndex( boolean index ) {
        this.indexOrganized = index;
    }


    /**
     * Replaces any earlier key with a single-column key.
     */
    public void setPrimaryKey( String column ) {
        this.primaryKeyColumns = new String[]{column};
    }
    

    /**
     * Stores a copy, so later changes to the caller's array do not affect the key; a null argument
     * leaves the key null.
     */
    public void setPrimaryKey( String[] columnNames ) {
        this.primaryKeyColumns = (String[]) ArrayUtils.clone(columnNames);
    }
    
    
    /**
     * Returns the stored array itself, not a copy.
     */
    protected String[] getPrimaryKey() {
        return primaryKeyColumns;
    }
           
    
    protected String getCreateTableStatement( 
         String databaseProduct) {
        // Lower-cased so that key membership below ignores case.
        Set<String> pkey = new HashSet<String>();
        if ( primaryKeyColumns != null && primaryKeyColumns.length > 0 ) {
            for ( String primaryKeyColumn: primaryKeyColumns ) {
                pkey.add(primaryKeyColumn.toLowerCase());
            }
        }
        
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        sql.append(name).append("\n(");
        boolean first = true;
        for ( ColumnDefinition element : columns ) {
            if ( !first ) {
                sql.append("\n,");
            }
            first = false;
            sql.append(element.name).append(" ");
           
            // Unique columns count as keys here; only the MySQL branch of getColumnTypeString uses
            // this flag.
            boolean ispkey = pkey.contains(element.name.toLowerCase()) || element.unique;
            // Throws UnsupportedOperationException when the product or type has no mapping.
            sql.append( getColumnTypeString( databaseProduct, element.type, ispkey)  );

            if (element.defaultValue != null) {
                sql.append(" DEFAULT ")
			   .append( getColumnDefaultValue( databaseProduct, element.defaultValue) );
            }
            
            if (element.unique) {
                sql.append(" UNIQUE ");
            }


            if (!element.nullable) {
                sql.append(" NOT NULL ");
            }
        }

        if ( primaryKeyColumns != null && primaryKeyColumns.length > 0 ) {
        	// Key column names are written exactly as passed to setPrimaryKey. For table TBL_USER
        	// with NOT NULL column ID NUMBER(18) as key on Oracle, the result is "CREATE TABLE
        	// TBL_USER\n(ID NUMBER(18) NOT NULL ,\n CONSTRAINT pk_user PRIMARY KEY(ID)\n)\n".
        	sql.append(",\n CONSTRAINT " + getPrimaryKeyName(name) + " PRIMARY KEY(");
            for ( int i = 0; i < primaryKeyColumns.length; i++ ) {
                if ( i > 0 ) {
                    sql.append(",");
                }
                sql.append(primaryKeyColumns[i]);
            }
            sql.append(")\n");
        }
         
        
        // Closes the column list opened after the table name.
        sql.append(")\n");
        
        // Added after the closing parenthesis, only for Oracle.
        if ( indexOrganized && DatabaseSessionJDBC.isOracle(databaseProduct) ) {
            sql.append( " ORGANIZATION INDEX ");
        }
        return sql.toString();
    }
     
    
    /**
     * Lower-cases the name, then swaps a leading "tbl_" for "pk_" or otherwise prefixes "pk_":
     * "TBL_USER" gives "pk_user", "ACCOUNT" gives "pk_account".
     */
    protected String getPrimaryKeyName( String name ) {
       	name = name.toLowerCase();
       	if( name.startsWith("tbl_") ) {
   	   	    name = name.replaceFirst("tbl_", "pk_");
       	} else {
       		name = "pk_" + name;
       	}

        return name;
    }

    /**
     * Immutable description of one column.
     */
    protected static class ColumnDefinition {
        private final String name;
        private final String type;
        private final boolean nullable;
        /**
         * Null means no DEFAULT clause is written.
         */
        private final String defaultValue;
        private final boolean unique;


        public ColumnDefinition( String name, String type, boolean nullable, String defaultValue, 
                boolean unique ) {
            this.name = name;
            this.type = type;
            this.nullable = nullable;
            this.defaultValue = defaultValue;
            this.unique = unique;
        }


        protected String getName(){
            return name;
        }
        
    }

    // "型名(桁数)" 形式から桁数を取り出す
    private static int  _getLength(String ltype) throws ParseException { 
    	// Parses "name(n)" and returns n: "varchar2(300)" yields 300. Input without parentheses
    	// throws ParseException, which the MySQL branch turns into UnsupportedOperationException.
    	MessageFormat mf=new MessageFormat("{0}({1})");
    	Object pt[] = mf.parse(ltype);
    	String result = (String)pt[1];
    	return Integer.parseInt(result);
    }
    /**
     * Oracle形式のカラム型を各データベース(MySQL, PostgreSQL, HSQL, H2)の型に変換する
     */
    public static String getColumnTypeString( String databaseProduct, String type ) {
        return getColumnTypeString(databaseProduct, type, false);
    }
    
    /**
     * Types are matched case-insensitively per product. Oracle passes types through unchanged
     * except DATETIME, which becomes DATE.
     */
    public static String getColumnTypeString( String databaseProduct, String type, boolean ispkey) {
    	databaseProduct = databaseProduct.toLowerCase();
    	
        if ( DatabaseSessionJDBC.isOracle(databaseProduct) ) {   
            if(type.equalsIgnoreCase("DATETIME")){
               return "DATE";
            }
            
        	return type;
        } 
        
        // MySQLデータベースをサポート
        try {        	
	        // Example: "NUMBER(18)" gives 18, so BIGINT; "NUMBER(5)" gives INT; "NUMBER(10)" is
	        // already BIGINT here.
	        if ("mysql".equals(databaseProduct)) { 
	        	String ltype  = type.toLowerCase();
	        	
	        	if(ltype.startsWith("number(")){
	                // 小数点以下桁数の指定は未対応
	                if(ltype.contains(",")){
	                   // Thrown outside the ParseException catch, so it reaches the caller as is.
	                   throw new NotImplementedException();
	                }  
	
	                // INT or BIGINT ?
	                int digit = _getLength(ltype);
	                if (digit < 10){
	                    return "INT";
	                }else{
	                    return "BIGINT";
	                }
	       	    } else if(ltype.equals("number")){
	                // NUMBERの場合
	        		return "DECIMAL(20)";
	        		
	        	} else if (ltype.startsWith("varchar2(")){
	        		// VARCHAR2の場合
	                String ret = "VARCHAR("+ ltype.substring("varchar2(".length(),ltype.length()); 
	                // The substring keeps the closing parenthesis, so "varchar2(300)" becomes
	                // "VARCHAR(300)"; as a key or unique column, lengths over 255 also get the
	                // ascii character set.
	                int digit = _getLength(ltype);
	                if (ispkey && digit > 255) {
	                    // 255文字を超えるキー列はascii文字セットにする
	                    ret = ret + " CHARACTER SET ascii collate ascii_bin";
	                }
	                return ret;
	                
	        	} else if (ltype.equals("datetime")){
	        		// DATETIMEの場合
	        		return "DATETIME";
	        		
	        	} else if (ltype.equals("date")){
	        		// DATEの場合
	        		return "DATE";
	        		
	        	} else if (ltype.startsWith("raw")){
	        		//BLOB
	                return "BLOB";
	        	} else if (ltype.startsWith("clob")){
	        		//CLOB
	                return "LONGTEXT";
	        	} else if (ltype.startsWith("blob")){
	        		//BLOB
	                return "LONGBLOB";
	        	} else {
	        		// Unmatched types are returned in their original case.
	        		return  type;
	        	}       
	        }        	       
        }catch(ParseException e){
       	    throw new UnsupportedOperationException("unsupported columnType " + type  + " for database " + databaseProduct );
        }
        
        // PostgreSQLをサポート 
        if (DatabaseSessionJDBC.isPostgresql(databaseProduct)) { 
        	// Only NUMBER(n), NUMBER and VARCHAR2(n) are mapped here. Any other type falls through
        	// the HSQL and H2 checks and ends in the UnsupportedOperationException at the end.
        	// Unlike MySQL, BIGINT starts above 10 digits, so NUMBER(10) becomes INT.
        	String ltype  = type.toLowerCase();
        	
        	if(ltype.startsWith("number(")){
                // NUMBER(xxx)の括弧内の文字列取得 
                
        		try {
		        	MessageFormat mf = new MessageFormat("number({0})");
		            Object result[] = mf.parse(ltype); 
		            // This initial value is always overwritten or an exception is thrown.
		            int digit = 18;
		            try {
		            	digit = Integer.parseInt((String)result[0]);
		            }catch(NumberFormatException e) {
		            	throw new UnsupportedOperationException("unsupported columnType " + type  + " for database " + databaseProduct );
		            }
		            if (digit > 10){
		                return "BIGINT";
		            }else{
		                return "INT";
		            }
	            }catch(ParseException e){
	            	throw new UnsupportedOperationException("unsupported columnType " + type  + " for database " + databaseProduct );
	            }	            
       	    } else if(ltype.equals("number")){
                // NUMBERの場合
        		return "NUMERIC";
        		
        	} else if (ltype.startsWith("varchar2(")){
        		// VARCHAR2の場合
                return "VARCHAR("+ ltype.substring("varchar2(".length(),ltype.length()); 
        	}       
        }    
        
        // HSQL をサポート 
        if ("hsql database engine".equals(databaseProduct)) { 
        	// Matched only by this exact product name after lower-casing. RAW(n) becomes BLOB(n);
        	// unmapped types pass through unchanged.
        	String ltype  = type.toLowerCase();
        	
        	if(ltype.startsWith("number(")){
                // NUMBER(xxx)の括弧内の文字列取得 
                
        		try {
		        	MessageFormat mf = new MessageFormat("number({0})");
		            Object result[] = mf.parse(ltype); 
		            int digit = 18;
		            try {
		            	digit = Integer.parseInt((String)result[0]);
		            }catch(NumberFormatException e) {
		            	throw new UnsupportedOperationException("unsupported columnType " + type  + " for database " + databaseProduct );
		            }
		            if (digit > 10){
		                return "BIGINT";
		            }else{
		                return "INT";
		            }
	            }catch(ParseException e){
	            	throw new UnsupportedOperationException("unsupported columnType " + type  + " for database " + databaseProduct );
	            }	            
       	    } else if(ltype.equals("number")){
                // NUMBERの場合
        		return "NUMERIC";
        		
        	} else if (ltype.startsWith("varchar2(")){
        		// VARCHAR2の場合
                return "VARCHAR("+ ltype.substring("varchar2(".length(),ltype.length()); 
        	}  else if (ltype.startsWith("raw(")){
        		// RAWの場合
                return "BLOB("+ ltype.substring("raw(".length(),ltype.length()); 
        	} else {
        		return type;
        	}    
        }
        
        // H2 databaseエンジンをサポート 
        if ("h2".equals(databaseProduct)) { 
        	// Also maps DATETIME to TIMESTAMP and bare NUMBER to DECIMAL; other unmapped types
        	// pass through.
        	String ltype  = type.toLowerCase();
        	
        	if(ltype.startsWith("number(")){
                // NUMBER(xxx)の括弧内の文字列取得 
                
        		try {
		        	MessageFormat mf = new MessageFormat("number({0})");
		            Object result[] = mf.parse(ltype); 
		            int digit = 18;
		            try {
		            	digit = Integer.parseInt((String)result[0]);
		            }catch(NumberFormatException e) {
		            	throw new UnsupportedOperationException("unsupported columnType " + type  + " for database " + databaseProduct );
		            }
		            if (digit > 10){
		                return "BIGINT";
		            }else{
		                return "INT";
		            }
	            }catch(ParseException e){
	            	throw new UnsupportedOperationException("unsupported columnType " + type  + " for database " + databaseProduct );
	            }	            
       	    } else if(ltype.equals("number")) {
                // NUMBERの場合
       	    	return "DECIMAL";
       	    	
       	    }else if (ltype.startsWith("varchar2(")){
        		// VARCHAR2の場合
                return "VARCHAR("+ ltype.substring("varchar2(".length(),ltype.length()); 
                
        	}else if (ltype.startsWith("raw(")){
        		// RAWの場合
                return "BLOB("+ ltype.substring( "raw(".length(), ltype.length()); 
                
        	}else if ( ltype.equals("datetime")){
        		// TIMESTAMPの場合
        		return "TIMESTAMP";
        		
        	}else {
        		return type;
        	}    
        }
        
        // Reached for any product not handled above, and for PostgreSQL types outside its mapped
        // set.
        throw new UnsupportedOperationException("unsupported columnType " + type  + " for database " + databaseProduct );
        
    }
    

     /**
      * Ordered by name, then by the space-joined column names, then by unique (false first);
      * equals is defined through this order.
      */
     public static class IndexDefinition implements Comparable<IndexDefinition> {
        protected String [] columnNames;
        protected String name;
        protected boolean unique;


        /**
         * Used by addIndex, so those indexes are never unique.
         */
        private IndexDefinition( String name, String [] columnNames ) {
            this.name = name;
            this.columnNames = columnNames;
        }


        public IndexDefinition( String name, String [] columnNames, boolean unique ) {
            this.name = name;
            this.columnNames = columnNames;
            this.unique = unique;
        }


        public String getName(){
            return this.name;
        }


        protected String[] getColumnNames() {
            return columnNames;
        }


        @Override
        public int compareTo( IndexDefinition other ) {
            return ComparisonChain.start()
                .compare(name, other.name)
                .compare(StringUtils.join(columnNames,' '), StringUtils.join(other.columnNames,' '))
                .compareFalseFirst(unique, other.unique)
                .result();
        }


        @Override
        public int hashCode() {
            int hash = 3;
            // Each step sets hash to 20 times hash plus the part's hash: 3 becomes 60 plus the
            // column array hash, and so on for name and unique.
            hash += 19 * hash + (this.columnNames != null ? Arrays.hashCode(this.columnNames) : 0);
            hash += 19 * hash + (this.name != null ? this.name.hashCode() : 0);
            hash += 19 * hash + (this.unique ? 1 : 0);
            return hash;
        }


        @Override
        public boolean equals( Object obj ) {
            // Null and other types give false, since instanceof is false for them.
            return obj instanceof IndexDefinition ? compareTo((IndexDefinition) obj) == 0 : false;
        }

    }

    /**
     * A list, so the same index can be added twice.
     */
    private final List<IndexDefinition> indices = new ArrayList<IndexDefinition>();


    /**
     * getColumn throws NoSuchElementException for an unknown column before anything is added.
     */
    public void addIndex( String columnName, String indexName ) {
        getColumn(columnName); // validate
        indices.add(new IndexDefinition(indexName, new String [] {
                    columnName
                }));
    }


    /**
     * Checks every name first; the caller's array is stored without copying.
     */
    public void addIndex( String [] columnNames, String indexName ) {
        getColumns(columnNames); // validate
        indices.add(new IndexDefinition(indexName, columnNames));
    }


    protected IndexDefinition[] getIndices() {
        IndexDefinition[] array = new IndexDefinition[indices.size()];
        return indices.toArray(array);
    }


    /**
     * this convenience method returns a select sql statement for selecting all columns from the table that this
     * TableDefinition Object defines.
     * @return the select statement
     */
    public StringBuilder selectAllColumnsFromTable() {
        // Initial capacity estimate: 100 characters plus 30 per column.
        StringBuilder sql = new StringBuilder(100 + 30 * columns.size());
        sql.append("select ");
        for ( ColumnDefinition column : columns ) {
            sql.append(column.getName()).append(",");
        }
        // With no columns, this removes the space after "select" instead of a comma.
        sql.deleteCharAt(sql.length() - 1); // remove last comma
        sql.append("\n    from ").append(getName());
        return sql;
    }
    
    // デフォルト値の調整のためのメソッド
    private String getColumnDefaultValue(String databaseProduct, String defaultValue){
           if( DatabaseSessionJDBC.isOracle(databaseProduct)){
              return defaultValue;      	 	  
           }else if ( "mysql".equalsIgnoreCase( databaseProduct) 
        		   && ("SYSTIMESTAMP").equalsIgnoreCase(defaultValue)){
              return "CURRENT_TIMESTAMP";
           }else{
        	  return defaultValue;
           }
        
    }
    
    
}
