/*
 * Copies a document's key/value metadata onto a GDF document type, creating entries for keys it
 * lacks and choosing a value type for each. Both public methods first try to parse the application
 * form's XML when its form template has schema version 2.0 or higher. If that load fails, a
 * warning is logged and typing falls back to inspecting each value itself. Existing entries are
 * found by name through getMetadataByKey, and declared field types come from getMetadataValue,
 * which looks up the form element whose id equals the metadata key. A config switch turns typing
 * off, leaving every entry as STRING.
 */
package net.torterex.selfservice.gdf.helpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

public class GDFMetadata {

	/**
	 * Maps the gpf prefix used in getMetadataValue's XPath to its namespace URI; it is shared by
	 * all calls and filled only in the static block below.
	 */
	private static Map<String, String> uris = new HashMap<String, String>();
	static {
		uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");
	}

	/**
	 * Sets value and value type on every entry it touches, new or existing, so a second call
	 * re-types entries already on docType. Keys or values that fail StringUtil.isValid are
	 * skipped.
	 */
	public static void setMetadata(BaseDocument doc, DocumentBaseType docType) {
		List<MetaData> metadataList = doc.getMetadata();
		Document xdoc = null;
		// A missing setting reads as "true"; any text other than "true" (ignoring case) turns
		// typing off.
		boolean enforceMetaType = Boolean.parseBoolean(SelfServiceEngine.getConfig("goproforms.metatype.enforce", "true"));
		try {
			if (doc instanceof ApplicationForm) {
				ApplicationForm app = (ApplicationForm) doc;
				FormTemplate ft = FormService.getFormTemplate(((ApplicationForm) doc).getFormtemplateId(), false);
				if (ft != null && ft.getSchemaVersion() >= 2.0) {
					// The passed form may carry no content bytes, so the stored copy is loaded and
					// its stream is used to build the XML instead.
					if (app.getStream() == null || app.getStream().length == 0) {
						app = (ApplicationForm) CaseService.getSubDocument(app.getId(), true);
					}
					xdoc = FormsUtil.createDocument(app.getStream());
				}
			}
		} catch (SelfServiceException ex) {
			SelfServiceEngine.getLogger().warn("Could not load form template for metadata type definitions", ex);
		} catch (FormException ex) {
			SelfServiceEngine.getLogger().warn("Could not load xml form for metadata type definitions", ex);
		}
		
		for (MetaData md : metadataList) {
			if (StringUtil.isValid(md.getKey())) {
				if (StringUtil.isValid(md.getValue())) {
					boolean isNew = false;
					// The lookup ignores case and treats hyphens in the key as underscores, so key
					// "birth-date" updates an entry named "BIRTH_DATE" rather than adding a second
					// one.
					MetaDataType mt = getMetadataByKey(docType.getMetaDataEntries(), md.getKey());
					if (mt == null) {
						mt = new MetaDataType();
						mt.setName(md.getKey());
						isNew = true;
					}
					mt.setValue(md.getValue());
					if (enforceMetaType) {
						if (xdoc != null) {
							// The form only declares a type; INT and FLOAT are kept only if the
							// value actually parses, so "12a" declared as int ends up STRING.
							MetaValueType valueType = getMetadataValue(xdoc, md.getKey());
							if (MetaValueType.INT.equals(valueType)) {
								try {
									Integer.parseInt(md.getValue());
								} catch (NumberFormatException ex) {
									valueType = MetaValueType.STRING;
								}
							} else if (MetaValueType.FLOAT.equals(valueType)) {
								try {
									Float.parseFloat(md.getValue());
								} catch (NumberFormatException ex) {
									valueType = MetaValueType.STRING;
								}
							}
							mt.setValueType(valueType);
						} else {
							// Without form XML, a plain digit string becomes INT unless it passes
							// the kennitala checksum or exceeds int range: "42" is INT, but
							// "3000000000" overflows and stays STRING.
							if (NumberUtils.isDigits(md.getValue()) && !isSocialSecurityNumber(md.getValue())) {
								try {
									Integer.parseInt(md.getValue());
									mt.setValueType(MetaValueType.INT);
								} catch (NumberFormatException ex) {
									mt.setValueType(MetaValueType.STRING);
								}
							} else {
								mt.setValueType(MetaValueType.STRING);
							}
						}
					} else {
						mt.setValueType(MetaValueType.STRING);
					}
					
					// Only entries created here are appended; entries that were found have already
					// been changed in place.
					if (isNew) {
						docType.addMetaDataEntry(mt);
					}	
				}
			}
		}
	}

	/**
	 * Unlike setMetadata, existing entries only get their value replaced and keep their current
	 * type; a type is chosen only for entries added here, and a type read from the form is taken
	 * as is.
	 */
	public static void updateMetadata(BaseDocument doc, DocumentBaseType docType) {
		List<MetaData> metadataList = doc.getMetadata();
		Document xdoc = null;
		boolean enforceMetaType = Boolean.parseBoolean(SelfServiceEngine.getConfig("goproforms.metatype.enforce", "true"));
		try {
			if (doc instanceof ApplicationForm) {
				ApplicationForm app = (ApplicationForm) doc;
				FormTemplate ft = FormService.getFormTemplate(((ApplicationForm) doc).getFormtemplateId(), false);
				if (ft != null && ft.getSchemaVersion() >= 2.0) {
					if (app.getStream() == null || app.getStream().length == 0) {
						app = (ApplicationForm) CaseService.getSubDocument(app.getId(), true);
					}
					xdoc = FormsUtil.createDocument(app.getStream());
				}
			}
		} catch (SelfServiceException ex) {
			SelfServiceEngine.getLogger().warn("Could not load form template for metadata type definitions", ex);
		} catch (FormException ex) {
			SelfServiceEngine.getLogger().warn("Could not load xml form for metadata type definitions", ex);
		}
		
		for (MetaData md : metadataList) {
			if (StringUtil.isValid(md.getKey())) {
				// This groups as (valid value and not deleted) or dirty, so a dirty entry is
				// written even when it is deleted or its value is empty.
				if (StringUtil.isValid(md.getValue()) && !md.isDeleted() || md.isDirty()) {
					MetaDataType existingMeta = getMetadataByKey(docType.getMetaDataEntries(), md.getKey());
					if (existingMeta != null) {
						existingMeta.setValue(md.getValue());
					} else {
						MetaDataType mt = new MetaDataType();
						mt.setName(md.getKey());
						mt.setValue(md.getValue());
						if (enforceMetaType) {
							if (xdoc != null) {
								MetaValueType valueType = getMetadataValue(xdoc, md.getKey());
								mt.setValueType(valueType);
							} else {
								if (NumberUtils.isDigits(md.getValue()) && !isSocialSecurityNumber(md.getValue())) {
									try {
										Integer.parseInt(md.getValue());
										mt.setValueType(MetaValueType.INT);
									} catch (NumberFormatException ex) {
										mt.setValueType(MetaValueType.STRING);
									}
								} else {
									mt.setValueType(MetaValueType.STRING);
								}
							}
						} else {
							mt.setValueType(MetaValueType.STRING);
						}
						docType.addMetaDataEntry(mt);
					}
				}
			}
		}
	}

	/**
	 * For each entry in order, compares its name ignoring case with the key as given and with
	 * every "-" replaced by "_"; the first entry matching either form is returned, and null when
	 * none matches.
	 */
	private static MetaDataType getMetadataByKey(MetaDataType[] list, String metaKey) {
		for (MetaDataType meta : list) {
			if (meta.getName().equalsIgnoreCase(metaKey)) {
				return meta;
			} else if (meta.getName().equalsIgnoreCase(metaKey.replaceAll("-", "_"))) {
				return meta;
			}
		}
		return null;
	}

	/**
	 * Finds the first element in the gpf namespace whose id attribute equals fieldId and maps it
	 * to a value type; when no element matches, the result is STRING.
	 */
	private static MetaValueType getMetadataValue(Document doc, String fieldId) {
		// The field id is bound as a variable so it is never parsed as XPath
		String query = "//gpf:*[@id=$fieldId]";
		XPath xpath = doc.createXPath(query);
		xpath.setNamespaceURIs(uris);
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("fieldId", fieldId);
		xpath.setVariableContext(variables);
		Node node = xpath.selectSingleNode(doc);
		if (node != null) {
			// A range element counts as INT, whatever its attributes say.
			if ("range".equals(node.getName())) {
				return MetaValueType.INT;
			} else {
				String dataType = node.valueOf("@datatype");
				if (dataType != null) {
					// "number" and "int" both give INT; any other datatype, including none, gives
					// STRING.
					if ("number".equals(dataType) || "int".equals(dataType)) {
						return MetaValueType.INT;
					} else if ("boolean".equals(dataType)) {
						return MetaValueType.BOOLEAN;
					} else if ("float".equals(dataType)) {
						return MetaValueType.FLOAT;
					} else {
						return MetaValueType.STRING;
					}
				}
			}
		}
		return MetaValueType.STRING;
	}
	
	/**
	 * True only for a 10-digit string whose ninth digit matches a weighted mod-11 check; the tenth
	 * digit is not checked. Callers use this to keep such numbers typed as STRING.
	 */
	private static boolean isSocialSecurityNumber(String kennitala) {
		if (kennitala == null) {
			return false;
		}
		// Must be exactly 10 digits.
		if (kennitala.length() != 10) {
			return false;
		}
		// All digits?
		if (!kennitala.matches("[0-9]{10}")) {
			return false;
		}
		 
		// The first eight digits are weighted 3,2,7,6,5,4,3,2; for "1234567850" the sum is
		// 3+4+21+24+25+24+21+16 = 138.
		int sum = (Integer.parseInt(String.valueOf(kennitala.charAt(0))) * 3);
			sum += (Integer.parseInt(String.valueOf(kennitala.charAt(1))) * 2);
			sum += (Integer.parseInt(String.valueOf(kennitala.charAt(2))) * 7);
			sum += (Integer.parseInt(String.valueOf(kennitala.charAt(3))) * 6);
			sum += (Integer.parseInt(String.valueOf(kennitala.charAt(4))) * 5);
			sum += (Integer.parseInt(String.valueOf(kennitala.charAt(5))) * 4);
			sum += (Integer.parseInt(String.valueOf(kennitala.charAt(6))) * 3);
			sum += (Integer.parseInt(String.valueOf(kennitala.charAt(7))) * 2);
		 
		// 138 % 11 = 6, so the check digit is 11 - 6 = 5, which equals the ninth digit 5, and the
		// method returns true. A remainder of 1 gives 10, which no single digit can match.
		int leftovers = (sum % 11);
		int validationNumber = (11 - leftovers);
		int vartala = Integer.parseInt(String.valueOf(kennitala.charAt(8)));
		// A remainder of 0 would give 11, so it is folded to check digit 0.
		if (validationNumber == 11) {
			validationNumber = 0;
		}
		if (validationNumber == vartala) {
			return true;
		} else {
			return false;
		}
	}
	
}
