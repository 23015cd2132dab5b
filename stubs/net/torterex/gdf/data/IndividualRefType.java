// Stand-in for the back office client library's IndividualRefType: a reference to an individual.
package net.torterex.gdf.data;

public class IndividualRefType extends ClientBaseRefType {
}
