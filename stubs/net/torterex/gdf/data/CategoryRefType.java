// Stand-in for the back office client library's CategoryRefType: a reference to a category.
package net.torterex.gdf.data;

public class CategoryRefType extends DocumentBaseRefType {
}
