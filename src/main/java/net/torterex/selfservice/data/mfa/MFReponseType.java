/*
 * Adds a verification flag, false until set, to the base state built from a user id.
 */
package net.torterex.selfservice.data.mfa;

public class MFReponseType extends MFBaseType {

    private boolean isVerified = false;
    
    public MFReponseType(String userId) {
        super(userId);
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }
}
