// Stand-in for the OPPO push SDK's callback base class, under the name the code gives it (not served).
package com.coloros.mcssdk.d;

public class b_2 implements c_2 {
    @Override
    public void onRegister(int code, String registerId) {
    }
}
