// Stand-in for the back office client library's IResponseObjectType: a document that answers under a parent document.
package net.torterex.gdf.data;

public interface IResponseObjectType {

	String getParentID();
}
