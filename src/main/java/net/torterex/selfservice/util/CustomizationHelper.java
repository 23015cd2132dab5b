/*
 * Turns an object's public no-argument getters into a dom4j element by reflection. Also builds the
 * remote document service client from an organization's endpoint settings.
 */
package net.torterex.selfservice.util;

import java.lang.reflect.Method;

import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.RemoteGoPro;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CustomizationHelper {
	
	/**
	 * Each public no-argument getter returning String adds a child named after the text following
	 * "get" when its result is non-null; for example, getName returning x adds Name=x. Each
	 * no-argument is/has method adds a child named with the full method name and holding its
	 * String.valueOf result. hashCode is excluded because it also starts with "has". Child order
	 * follows Class.getMethods, which has no fixed order. Any failure, including a null object, is
	 * rethrown as RuntimeException.
	 */
	public static Element toElement(String elementName, Object o) throws RuntimeException{
		try {
			Element el = DocumentHelper.createElement(elementName);
			Method[] methods = o.getClass().getMethods();
			
			for(Method method : methods){
				if(method.getName().startsWith("get") && method.getReturnType().equals(String.class)){
					if(method.getParameterTypes().length == 0){
						String res = (String) method.invoke(o);
						if(res != null){
							String elName = method.getName().substring("get".length());
							Dom4JUtil.addElement(el, elName, res);
						}
					}
				}else if((method.getName().startsWith("has") || method.getName().startsWith("is")) && !method.getName().equals("hashCode") ){
					if(method.getParameterTypes().length == 0){
						Object res = method.invoke(o);
						Dom4JUtil.addElement(el, method.getName(), String.valueOf(res) );
					}
				}
			}

			return el;
			
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * The endpoint's URL, username and password must all be non-null, or SelfServiceException is
	 * thrown. The service path is appended directly to the stored URL, so that URL must already
	 * end with a separator. The path differs for the GOPRO_NET endpoint type.
	 */
	public static final DocumentService getService(Organization org) throws SelfServiceException {
		String documentServiceUrl = org.getEndpoint().getHostname();
		String authUsername = org.getEndpoint().getUsername();
		String authPassword = org.getEndpoint().getPassword();
		
		if(documentServiceUrl == null)
			throw new SelfServiceException("GoPro Service Url is missing for the organization!");
		
		if(authUsername == null)
			throw new SelfServiceException("GoPro username is missing for the organization!");
		
		if(authPassword == null)
			throw new SelfServiceException("GoPro password is missing for the organization!");
		
		if(RemoteGoPro.GoPro.GOPRO_NET.equals(org.getEndpoint().getGoproType())){
			documentServiceUrl += "WebServices/Gdf/BaseDocumentWebService.asmx";
		}else{
			documentServiceUrl += "services/DocumentService";
		}

		return new net.torterex.gdf.ws.proxy.DocumentService(documentServiceUrl, authUsername, authPassword, false);
	}
}
