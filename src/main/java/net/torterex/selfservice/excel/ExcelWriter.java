/*
 * Sends an ExcelData table to the HTTP response as a downloadable .xls file, using JExcelAPI.
 * write sets the content type and the attachment filename and creates a workbook on the response
 * output stream. For each column it puts the header in bold in row 0 and the values below it
 * starting at row 1. It then writes and closes the workbook, and any failure is rethrown as
 * SelfServiceException.
 */
package net.torterex.selfservice.excel;

import is.hugvit.bird.WebContext;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import net.torterex.selfservice.SelfServiceException;

public class ExcelWriter {

	public ExcelWriter(){
		
	}
	
	public static final void write(WebContext context, ExcelData exl) throws SelfServiceException{
		
		try{
			HttpServletResponse response=context.getResponseExclusive();
			response.setContentType("application/vnd.ms-excel");
			String filename=exl.getFilename()+".xls";
			// For example, the filename "report" is sent as report.xls.
			response.setHeader("Content-Disposition","attachment; filename=\""+filename+"\" ");
			
			WritableWorkbook w = Workbook.createWorkbook(response.getOutputStream());
			// When no sheet name is set, the sheet is called "Sheet 1"; it is placed at index 0.
			WritableSheet s = w.createSheet(exl.getSheetName()!=null?exl.getSheetName():"Sheet 1", 0);
	
			
			for(int i = 0; i < exl.getHeaders().size(); i++) {
				ExcelDataRow row = exl.getHeaders().get(i);
				   
				WritableFont headerFont = new WritableFont(WritableFont.ARIAL, 11, WritableFont.BOLD);
				headerFont.setColour(Colour.BLACK);
				
				s.addCell(new Label(i, 0, row.getValue(),new WritableCellFormat(headerFont)));
    
				CellView cv=new CellView();
				// The width comes from the column's rowSize, and autosize is turned on as well.
				cv.setSize(row.getRowSize());
				cv.setAutosize(true);
				s.setColumnView(i, cv);
					   
				// Row 0 holds the header, so values start at row 1; for example, the third value
				// goes into row 3.
				int rowCounter = 1;
				List<Object> data=exl.getData(row.getKey());
				if(data!=null){
					for(Object val:data) {
							if(row.getRowtype().equals(ExcelDataRow.RowType.NUMBER)) {
								// The value is parsed from its text form, so non-numeric text such
								// as "" throws NumberFormatException and the whole export ends in
								// SelfServiceException.
								Double dVal = Double.valueOf(val.toString());
								WritableCellFormat floatFormat = new WritableCellFormat (NumberFormats.FLOAT); 
					        	s.addCell(new jxl.write.Number(i,rowCounter,dVal,floatFormat));
							} else if(row.getRowtype().equals(ExcelDataRow.RowType.BOOLEAN)) {
								// The cast requires a String value; Boolean.valueOf gives true
								// only for "true" in any letter case, and false for anything else,
								// including "".
								Boolean bval = Boolean.valueOf((String)val);
								s.addCell(new jxl.write.Boolean(i,rowCounter, bval));
							} else {
								// Both DATE and TEXT columns end up here as text labels.
								s.addCell(new Label(i, rowCounter, (String)val));
							}
					        rowCounter++;
					}
				}
			}
			// The workbook is only written to the response stream when write() runs, and close()
			// then finishes it.
			w.write();
			w.close();
		}catch(Exception ex){
			throw new SelfServiceException("Error creating Excel document",ex);
		}
	}
}
