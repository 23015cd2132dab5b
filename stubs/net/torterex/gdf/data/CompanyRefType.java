// Stand-in for the back office client library's CompanyRefType: a reference to a company.
package net.torterex.gdf.data;

public class CompanyRefType extends ClientBaseRefType {
}
