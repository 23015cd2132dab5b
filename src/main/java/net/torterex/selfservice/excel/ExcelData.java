/*
 * Holds a table for an Excel export, organized by column. headers lists the column definitions,
 * and data maps each column key to that column's values in row order. loadFromXml fills the table
 * from XML nodes, one row per node: for each header key it reads the text of the node that key
 * selects, or an empty string when nothing matches. ExcelWriter later reads the headers, data,
 * filename and sheet name back out.
 */
package net.torterex.selfservice.excel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;

import org.dom4j.Node;

public class ExcelData {

	private List<ExcelDataRow> headers=new ArrayList<ExcelDataRow>();
	private Hashtable<String,List<Object>> data=new Hashtable<String, List<Object>>();
	private String filename;
	private String sheetName;
	
	
	public ExcelData(String filename){
		this.filename=filename;
		
	}
	
	public List<ExcelDataRow> getHeaders() {
		return headers;
	}

	public Hashtable<String,List<Object>> getData() {
		return data;
	}
	
	public List<Object> getData(String rowKey) {
		return data.get(rowKey);
	}

	public void loadFromXml(List<ExcelDataRow> rowHeaders,List<Node> list)throws SelfServiceException{
	
		// Headers are appended, not replaced, but the value list for each of these keys is reset
		// to a new empty list.
		headers.addAll(rowHeaders);
		for(ExcelDataRow row:rowHeaders){
			data.put(row.getKey(), new ArrayList<Object>());
		}

		for(Node node:list){

			// The loop walks every header collected so far, including any from earlier calls, not
			// only rowHeaders.
			Iterator<ExcelDataRow> it=headers.iterator();
			while(it.hasNext()){
				ExcelDataRow row=it.next();
				String key=row.getKey();
				
				String xmlValue="";
				try{
					xmlValue=node.selectSingleNode(key).getText();
				}catch(NullPointerException ex){
					xmlValue="";
				}
				
				List<Object> l=data.get(key);
				if(l!=null){
					// Every value is stored as a String, and each column grows by one entry per
					// node, so the columns stay the same length and rows line up.
					l.add(xmlValue);
				}
				
			}
		}
	
	}



	public String getFilename() {
		return filename;
	}



	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void setSheetName(String name){
		sheetName=name;
	}
	
	public String getSheetName(){
		return sheetName;
	}
	
}
