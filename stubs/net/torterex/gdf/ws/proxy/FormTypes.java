// Stand-in helper of the back office stand-in: the form type codes of the document classes.
package net.torterex.gdf.ws.proxy;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.torterex.gdf.data.CaseTemplateType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.CategoryType;
import net.torterex.gdf.data.CompanyType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.FolderType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.ReferenceType;
import net.torterex.gdf.data.UserType;
import net.torterex.gdf.exceptions.GdfServiceException;

/**
 * 1003 (responses: emails, external documents, memos) and 1006 (clients: companies, individuals,
 * contacts) are group codes a filter may ask for; 1024 (email) has no document class here.
 */
final class FormTypes {
	static final int RESPONSES = 1003;
	static final int CLIENTS = 1006;

	private static final Map<Class<? extends DocumentBaseType>, Integer> CODES = new LinkedHashMap<Class<? extends DocumentBaseType>, Integer>();
	static {
		CODES.put(ReferenceType.class, 1004);
		CODES.put(CaseType.class, 1005);
		CODES.put(CompanyType.class, 1008);
		CODES.put(IndividualType.class, 1009);
		CODES.put(ContactType.class, 1010);
		CODES.put(CategoryType.class, 1013);
		CODES.put(ListType.class, 1016);
		CODES.put(UserType.class, 1017);
		CODES.put(ExternalDocumentType.class, 1025);
		CODES.put(MemoType.class, 1028);
		CODES.put(CaseTemplateType.class, 1033);
		CODES.put(FolderType.class, 1045);
	}
	private static final List<Integer> RESPONSE_TYPES = Arrays.asList(1024, 1025, 1028);
	private static final List<Integer> CLIENT_TYPES = Arrays.asList(1008, 1009, 1010);

	private FormTypes() {
	}

	static int of(DocumentBaseType doc) throws GdfServiceException {
		Integer code = (doc != null) ? CODES.get(doc.getClass()) : null;
		if (code == null) {
			throw new GdfServiceException("Not a document the back office stores: " + ((doc != null) ? doc.getClass().getName() : null));
		}
		return code;
	}

	/**
	 * Whether a document of the actual type answers a filter for the requested type (0 = any).
	 */
	static boolean matches(int requested, int actual) {
		return requested == 0 || requested == actual
				|| (requested == RESPONSES && RESPONSE_TYPES.contains(actual))
				|| (requested == CLIENTS && CLIENT_TYPES.contains(actual));
	}

	/**
	 * A new, empty document of the form type.
	 */
	static DocumentBaseType create(int formType) throws GdfServiceException {
		for (Map.Entry<Class<? extends DocumentBaseType>, Integer> e : CODES.entrySet()) {
			if (e.getValue() == formType) {
				try {
					return e.getKey().getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException ex) {
					throw new GdfServiceException("Cannot create form type " + formType, ex);
				}
			}
		}
		throw new GdfServiceException("Unknown form type: " + formType);
	}
}
