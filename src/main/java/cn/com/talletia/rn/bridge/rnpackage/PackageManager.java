/*
 * Builds the list of React Native packages for the host, with a new list and new package objects
 * on each call.
 */
package cn.com.talletia.rn.bridge.rnpackage;

import cn.com.talletia.rn.bridge.rnpackage.sl.SLIJKPackage;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's registry of React Native packages, handed to the React Native host.
 */
public class PackageManager {
    public static List<ReactPackage> getRNPackages() {
        List<ReactPackage> packages = new ArrayList<>();
        // The host receives the packages in the order they are added here.
        packages.add(new SLIJKPackage());
        packages.add(new SmbPackage());
        return packages;
    }
}
