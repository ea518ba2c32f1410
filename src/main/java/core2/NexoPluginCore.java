/*
 * Public fields with no logic; tests reset this state by replacing the whole instance.
 */
package core2;

import java.math.BigInteger;

public class NexoPluginCore {

    public int miInternoReducido = 0;
    public BigInteger mac_requesting;
    public int mac_cnt = 0;
    public int mac_max = 0;
    public BigInteger[] mac_array = new BigInteger[256];
}
