// Stand-in for the back office client library's filter expression base: a predicate on documents.
package net.torterex.gdf.data;

public abstract class FilterExpressionType {
}
