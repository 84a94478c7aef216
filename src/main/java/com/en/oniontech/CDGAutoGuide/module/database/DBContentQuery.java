/*
 * Carries the arguments of one SQLiteDatabase.query call, which DatabaseManager.DBQuery reads back
 * through the getters in the order table, columns, selection, selection arguments, group by,
 * having, order by. Table, columns and selection are fixed at construction, while grouping, having
 * and ordering are set afterwards. Any part left unset stays null and is passed on as null.
 */
package com.en.oniontech.CDGAutoGuide.module.database;

public class DBContentQuery
{
	private String m_strTableName;
	private String[] m_arrColumns;
	private String m_strSelection;
	private String[] m_arrSelectionArgs;
	private String m_strOrderby;
	private String m_strGropuby;
	private String m_strHaving;	
	
	public DBContentQuery(String tableName)
	{
		this.m_strTableName = tableName;
	}
	
	/**
	 * A null column array makes the query return every column.
	 */
	public DBContentQuery(String tableName, String[] strColumns)
	{
		this(tableName);
		this.m_arrColumns = strColumns;
	}
	
	/**
	 * Each ? in strSelection is bound, in order, to the matching entry of strSelectionArgs.
	 */
	public DBContentQuery(String tableName, String[] strColumns, String strSelection, String[] strSelectionArgs)
	{
		this(tableName, strColumns);
		this.m_strSelection = strSelection;
		this.m_arrSelectionArgs = strSelectionArgs;
	}
	
	@Override 
	public String toString()
	{
		return "asdlfkjasdlfkajsdlfkajsldfkjl";
	}
	
    public void setGroupBy (String strGroupByValue)
	{
    	this.m_strGropuby = strGroupByValue;
	}
    
    public void setOrderBy (String strOrderByValue)
	{
    	this.m_strOrderby = strOrderByValue;
	}
    
    public void setHaving (String strHavingValue)
	{
    	this.m_strHaving = strHavingValue;
	}
    
    /* getter value */
    public String getTableName()
    {
    	return m_strTableName;
    }
    
    public String[] getColumns()
    {
    	return m_arrColumns;
    }
    
    public String getSelection()
    {
    	return m_strSelection;
    }
    
    public String[] getSelectionValuse()
    {
    	return m_arrSelectionArgs;
    }
    
    public String getOrderBy()
    {
    	return m_strOrderby;
    }
    
    public String getGroupBy()
    {
    	return m_strGropuby;
    }
    
    public String getHaving()
    {
    	return m_strHaving;
    }
}
