// Stand-in for the back office client library's CategoryType: a category (form type 1013), e.g. a target group of clients.
package net.torterex.gdf.data;

public class CategoryType extends DocumentBaseType {
}
