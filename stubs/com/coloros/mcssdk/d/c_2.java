// Stand-in for the OPPO push SDK's registration callback type, under the name the code gives it (not served).
package com.coloros.mcssdk.d;

public interface c_2 {
    void onRegister(int code, String registerId);
}
