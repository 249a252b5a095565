// Stand-in for com.PinkiePie, the no-op call that stands where the ad SDK's load and show calls were.
// It loads and shows nothing.
package com;

public class PinkiePie {
    public static void DianePie() {
    }
}
