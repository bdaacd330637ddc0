/*
 * React Native module wrapping one Android sensor type under a name given at construction, so one
 * class can serve several sensors. JS sets an interval in milliseconds, then calls startUpdates,
 * which registers this module as the listener. onSensorChanged throttles readings by wall-clock
 * time and emits a device event named after the module. stopUpdates unregisters the module from
 * every sensor.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mars.xlog.Log;

/**
 * One device sensor for JS, named by the package (e.g. "RNSensorsAccelerometer" over
 * Sensor.TYPE_ACCELEROMETER). While started it emits an event of its own name with
 * {x, y, z, timestamp} at most once per update interval.
 */
public class RNSensor extends ReactContextBaseJavaModule implements SensorEventListener {
    private static final String TAG = "RNSensor";
    private final ReactApplicationContext reactContext;
    private final String moduleName;
    private final int sensorType;
    private final SensorManager sensorManager;
    /**
     * In milliseconds; used both as the sampling hint and as the minimum gap between emitted
     * events.
     */
    private int updateInterval = 100;
    /**
     * Starts at zero, so the first reading is always emitted.
     */
    private long lastEmitTime;

    public RNSensor(ReactApplicationContext reactContext, String moduleName, int sensorType) {
        super(reactContext);
        this.reactContext = reactContext;
        this.moduleName = moduleName;
        this.sensorType = sensorType;
        this.sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
    }

    @NonNull
    @Override
    public String getName() {
        return moduleName;
    }

    @ReactMethod
    public void setUpdateInterval(int updateInterval) {
        // Throttling uses the new value at once, but the sampling rate changes only on the next
        // startUpdates.
        this.updateInterval = updateInterval;
    }

    @ReactMethod
    public void startUpdates() {
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        if (sensor == null) {
            Log.e(TAG, moduleName + ": no sensor of type " + sensorType);
            return;
        }
        // SensorManager takes the period in microseconds, so 100 ms becomes 100000.
        sensorManager.registerListener(this, sensor, updateInterval * 1000);
    }

    @ReactMethod
    public void stopUpdates() {
        // Removes this listener from all the sensors it was registered for.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // Example with 100 ms: after an emit at 1000 ms, readings at 1040 and 1090 are skipped and
        // the one at 1120 is emitted. Readings with fewer than three values are dropped.
        if (now - lastEmitTime < updateInterval || event.values.length < 3) {
            return;
        }
        lastEmitTime = now;
        WritableMap map = Arguments.createMap();
        map.putDouble("x", event.values[0]);
        map.putDouble("y", event.values[1]);
        map.putDouble("z", event.values[2]);
        // The timestamp is wall-clock milliseconds, not the sensor event's own clock.
        map.putDouble("timestamp", now);
        // Without a JS runtime the reading is dropped, not queued.
        if (reactContext.hasActiveReactInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(moduleName, map);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
