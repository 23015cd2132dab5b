// Stand-in for the back office client library's OrganizationUnitRefType: a reference to an organization unit.
package net.torterex.gdf.data;

public class OrganizationUnitRefType extends DocumentBaseRefType {
}
