/*
 * Jackson calls this resolver when writing, to get a type id for a BaseDocument value, and when
 * reading, to map that id back to a concrete JavaType. Because ids are bare simple class names, no
 * package name is ever written.
 */
package net.torterex.selfservice.util;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;

import java.io.IOException;

import net.torterex.selfservice.data.BaseDocument;

/**
 * Jackson type ids are the value's simple class name; an id is read back as the subtype
 * registered with BaseDocument that has this simple name.
 */
public class BaseDocumentIdResolver extends TypeIdResolverBase {
	   public BaseDocumentIdResolver() { System.out.println("NEW RESOLVER INSTANCE!"); }

	    @Override
	    public JsonTypeInfo.Id getMechanism() { System.out.println("GET MEC"); return JsonTypeInfo.Id.NAME; }

	    @Override
	    public String idFromValue(Object obj) { return idFromValueAndType(obj, obj.getClass()); }

	    /**
	     * Uses the class it is given; idFromValue passes the value's runtime class, so the id
	     * names the concrete class, not the declared one.
	     */
	    @Override
	    public String idFromValueAndType(Object obj, Class<?> subType) {
	      System.out.println("ID FROM VAL: " + subType.getSimpleName());
	      return subType.getSimpleName();
	    }

	    /**
	     * Scans the subtypes that Jackson's subtype resolver collects from BaseDocument's class
	     * annotations and returns the first whose simple name matches. If two subtypes share a
	     * simple name, the first one listed wins. An id with no match yields null.
	     */
	    @Override
	    public JavaType typeFromId(DatabindContext context, String id) throws IOException {
	      System.out.println("Check id: " + id);
	      JavaType baseType = context.constructType(BaseDocument.class);
	      for (NamedType type : context.getConfig().getSubtypeResolver().collectAndResolveSubtypesByTypeId(
	    		  context.getConfig(), context.getConfig().introspectClassAnnotations(baseType).getClassInfo())) {
	    	  if (type.getType().getSimpleName().equals(id)) {
	    		  return context.constructSpecializedType(baseType, type.getType());
	    	  }
	      }
	      return null;
	    }
}
