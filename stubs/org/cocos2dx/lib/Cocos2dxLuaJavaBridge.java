// Stand-in for the Cocos2d-x engine's Lua-Java bridge, whose real method is native and calls a
// Lua global function with a string. Here the call is written to the Android log instead.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.d("Cocos2dxLuaJavaBridge", luaFunctionName + " " + value);
        return 0;
    }
}
