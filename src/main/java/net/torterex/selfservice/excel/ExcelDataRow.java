/*
 * Describes one spreadsheet column. key picks the column's values in ExcelData, value is the
 * header text, rowtype decides how ExcelWriter writes the cells, and rowSize sets the column
 * width.
 */
package net.torterex.selfservice.excel;

public class ExcelDataRow {
	 
	/**
	 * ExcelWriter handles only NUMBER and BOOLEAN specially; DATE and TEXT cells are both written
	 * as plain text labels.
	 */
	public enum RowType {
	  TEXT, 
	  NUMBER,
	  DATE,
	  BOOLEAN
	}
	
	private String key;
	private String value;
	/**
	 * These defaults, TEXT and 10, apply when a constructor does not give a type or a size.
	 */
	private RowType rowtype=RowType.TEXT;
	private int rowSize=10;
	
	public ExcelDataRow(String key,String value){
		this.key=key;
		this.value=value;
	}

	public ExcelDataRow(String key,String value,int rowSize){
		this.key=key;
		this.value=value;
		this.rowSize=rowSize;
	}
	
	public ExcelDataRow(String key,String value,RowType type){
		this.key=key;
		this.value=value;
		this.rowtype=type;
	}
	
	public ExcelDataRow(String key,String value,RowType type,int rowSize){
		this.key=key;
		this.value=value;
		this.rowtype=type;
		this.rowSize=rowSize;
	}
	
	
	
	public String getKey() {
		return key;
	}
	
	public RowType getRowtype(){
		return this.rowtype;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getRowSize() {
		return rowSize;
	}
	
}
