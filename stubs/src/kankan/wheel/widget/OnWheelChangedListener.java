// Stand-in for the Android Wheel library's OnWheelChangedListener: told when a wheel's item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
