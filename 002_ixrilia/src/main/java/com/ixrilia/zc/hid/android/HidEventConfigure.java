/*
 * Abstract description of one input device configuration whose identity is only its set of device
 * names. equals, hashCode and toString all derive from getInputDeviceNameSet and ignore buttons,
 * joysticks and device type.
 */
package com.ixrilia.zc.hid.android;

import java.util.List;
import java.util.Set;

public abstract class HidEventConfigure {
	public abstract Set<String> getInputDeviceNameSet();
	public abstract List<HidButton> getButtonList();
	public abstract List<HidJoystick> getJoystickList();

	/**
	 * The kind of device this configuration is for: 0 gamepad, 1 keyboard, 2 arcade.
	 */
	public int getDeviceType() {
		return 0;
	}
	
	@Override
	public boolean equals(Object equalsTo){
		if(!(equalsTo instanceof HidEventConfigure))
			return false;
		
		if(this.getInputDeviceNameSet() == null){
			// A null name set equals only another null set.
			return !(((HidEventConfigure)equalsTo).getInputDeviceNameSet() != null);
		}
		
		return this.getInputDeviceNameSet().equals(
				((HidEventConfigure)equalsTo).getInputDeviceNameSet());
	}
	
	@Override
	public int hashCode(){
		final Set<String> s;
		// A null set hashes to 0, which matches equals.
		return ((s = this.getInputDeviceNameSet()) != null)?s.hashCode():0;
	}
	
	@Override
	public String toString(){
		return (this.getInputDeviceNameSet() == null)?
				"Empty":
				this.getInputDeviceNameSet().toString();
	}
}
