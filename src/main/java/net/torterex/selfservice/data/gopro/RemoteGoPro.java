/*
 * Names the kinds of remote data store and classifies them. getDataStoreTitle gives a display
 * title, and the two predicates split the five constants into BROKER_PICKUP and the four GoPro
 * stores, so each constant satisfies exactly one of them.
 */
package net.torterex.selfservice.data.gopro;

public final class RemoteGoPro {
    
    public static enum GoPro {
        GOPRO_NET, GOPRO_CASE, GOPRO_BROKER, GOPRO_PORTAL, BROKER_PICKUP
    }
    
    public static final String getDataStoreTitle(GoPro gopro) {
        
        // A null argument throws NullPointerException at the switch.
        switch (gopro) {
        case GOPRO_NET:
            return "GoPro NET";
        case GOPRO_CASE:
            return "GoPro for Domino";
        case GOPRO_BROKER:
            return "GoPro Broker";
        case GOPRO_PORTAL:
            return "GoPro Portal";
        case BROKER_PICKUP:
            return "None / Broker Pickup";
        default:
        }
        
        return "Undefined";
    }
    
    public static final boolean isNOPDataStore(GoPro gopro) {
        // Also throws on null, since equals is called on the argument.
        return gopro.equals(GoPro.BROKER_PICKUP);
    }
    
    public static final boolean isGDFDataStore(GoPro gopro) {
        switch (gopro) {
        case GOPRO_NET:
        case GOPRO_CASE:
        case GOPRO_BROKER:
        case GOPRO_PORTAL:
            return true;
        default:
        }
        
        return false;
    }
    
}
