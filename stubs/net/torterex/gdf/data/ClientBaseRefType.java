// Stand-in for the back office client library's ClientBaseRefType: a reference to a client (individual, contact or company).
package net.torterex.gdf.data;

public class ClientBaseRefType extends DocumentBaseRefType {
}
