/*
 * Callback with one method that receives an orientation as an int.
 */
package com.dalvirel.etc;

public interface OrientationChangeListener
{
    public void onOrientationChange(int orientation);
}
