// Stand-in for the back office client library's UserRefType: a reference to a back office user.
package net.torterex.gdf.data;

public class UserRefType extends DocumentBaseRefType {
}
