/*
 * Stand-in for the USB hardlock driver (no hardlock on this machine):
 * it never finds a hardlock, so the licence check always refuses.
 */
package hardkey;

public class NexoSecurityService {

    public static class PRODUCT_KEY {
        public static final String HARDLCK_ID = null;
        public static final String NEXONPS_ID = null;
    }

    public String getHardLockProductInfo() throws Exception {
        throw new Exception("hardlock no encontrado");
    }
}
