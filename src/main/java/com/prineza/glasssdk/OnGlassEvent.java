/*
 * Declares the callbacks a receiver implements to get touch coordinates, key and touch presses,
 * timestamped motion and rotation sensor arrays, light level and proximity state.
 */
package com.prineza.glasssdk;

public interface OnGlassEvent
{
    void OnTochEvent(int x, int y);
    void OnKeyPress(int key, boolean press);
    void OnTouchPress(int slide);
    void OnGyroscopEvnet(long ts_sec, float value[]);
    void OnAcceleroMeterEvent(long ts_sec, float value[]);
    void OnMagnetFieldEvent(long ts_sec, float value[]);
    void OnRotationVectorUpdate(long ts_sec, float value[]);
    void OnGameRotationVectorUpdate(long ts_sec, float value[]);
    void OnLsensorUpdate(int lux);
    void OnPsensorUpdate(boolean state);
}
