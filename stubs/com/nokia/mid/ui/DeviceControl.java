/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves: the backlight, with nothing to light on a desktop.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	/**
	 * Both arguments are ignored; on a Nokia phone this sets the backlight.
	 */
	public static void setLights(int light, int level)
	{
	}
}
