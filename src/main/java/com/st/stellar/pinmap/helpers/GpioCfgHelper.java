package com.st.stellar.pinmap.helpers;

import com.st.stellar.pinmap.gpio.gpioDsl.Board;
import com.st.stellar.pinmap.gpioCfg.FieldInstance;
import com.st.stellar.pinmap.gpioCfg.Module;
import com.st.stellar.pinmap.gpioCfg.PinSettings;

import java.util.Locale;

import org.eclipse.emf.common.util.EList;
import org.spiritconsorsium.xml.spiritmodel.Spirit.RegisterType;

/**
 * Model queries for the GPIO configuration generator.
 */
public class GpioCfgHelper {

	/** The version reported outside a running Eclipse platform. */
	public static final String GPIOCFG_VERSION = "1.0.0";

	public static Board getBoard(PinSettings settings) {
		return settings.getBoard();
	}

	public static EList<Module> getAllModules(PinSettings settings) {
		return settings.getModules();
	}

	/** The board's family description, or "" when it has none. */
	public String getFamilyDescription(PinSettings settings) {
		String description = getBoard(settings).getFamilyDescription();
		return description == null ? "" : description;
	}

	/** gpio_set_pin_mode cannot set a read-only register, such as an input data register. */
	public boolean isSupported(RegisterType register) {
		return !"read-only".equals(register.getAccess());
	}

	/** The mode constant of one field value: register MODER with value "output" gives GPIO_MODE_MODER_OUTPUT. */
	public String toIO(FieldInstance field) {
		RegisterType register = (RegisterType) field.getAttr().eContainer();
		return ("GPIO_MODE_" + register.getName() + "_" + field.getValue()).toUpperCase(Locale.US);
	}
}
