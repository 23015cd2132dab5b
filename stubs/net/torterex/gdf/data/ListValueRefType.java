// Stand-in for the back office client library's ListValueRefType: a reference to a list value.
package net.torterex.gdf.data;

public class ListValueRefType extends DocumentBaseRefType {
}
