// Stand-in for CrystalRangeSeekbar's change listener: hears the chosen range when a thumb moves.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
