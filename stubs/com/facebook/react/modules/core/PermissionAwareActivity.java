// Stand-in for React Native's PermissionAwareActivity: a host that asks for runtime permissions for
// modules and hands the answer to their listener.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
    int checkPermission(String permission, int pid, int uid);

    int checkSelfPermission(String permission);

    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
