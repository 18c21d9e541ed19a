/*
 * Models a house with its controllers and variables, and finds particular variables by a fixed id
 * or title. Each lookup returns the first match in the variable list, or a new empty Variable when
 * nothing matches, so callers never get null but must check the id, as hasGuard does. The
 * updateVariable overloads copy a new value into the matching stored variable in place.
 */
package org.cyberix.android.iotapi.entity.house;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.net.messages.VariableMessage;

public class House implements Serializable {

    /**
     * toString gives the camel-case text, e.g. ON_GUARD prints "onGuard".
     */
    public enum GuardMode implements Serializable {
        NOT_ON_GUARD("notOnGuard"),
        ON_GUARD("onGuard"),
        REARMING_GUARD("reArmingGuard"),
        CANCEL_GUARD("cancelGuard"),
        NOTING("noting");

        private final String name;

        GuardMode(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public enum EmergencyMode implements Serializable {
        REARMING("rearming"),
        ALARMED("alarmed"),
        IDLE("idle"),
        ARMED("armed"),
        DISARMING("disarming"),
        ARMING("arming"),
        CANCELED("canceled"),
        EXCLUDED("excluded"),
        ERROR("error");

        private final String name;

        EmergencyMode(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        /**
         * Matches ignoring case against each constant's text, so "ALARMED" and "alarmed" both give
         * ALARMED; null or unknown text gives ERROR.
         */
        public static EmergencyMode fromString(String emergencyMode) {
            for (EmergencyMode mode: EmergencyMode.values()) {
                if (mode.name.equalsIgnoreCase(emergencyMode)) {
                    return mode;
                }
            }
            return EmergencyMode.ERROR;
        }
    }

    /**
     * Ids that the mode lookups compare with Variable.id.
     */
    public static final String GUARD_ID = "guard";
    public static final String EMERGENCY_ID = "emergency";
    public static final String HOUSE_MODE_ID = "houseMode";

    private ArrayList<Controller> controllers;
    /**
     * Starts empty so the lookups can loop without a null check.
     */
    private ArrayList<Variable> variables = new ArrayList<>();

    public String id;
    public String ownerId;
    public String title;

    public String address;
    public String apartment;


    public House(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public House(String id, String title, String address, String apartment) {
        this.id = id;
        this.title = title;
        this.address = address;
        this.apartment = apartment;

    }

    public boolean isEmptyControllers() {
        return controllers == null || controllers.isEmpty();
    }

    /**
     * Removes controllers whose lowercased type contains "mqtt" or "virtual", e.g. "MQTT-Bridge".
     * The removal acts on the stored list itself, so those controllers are gone from this house
     * after the first call.
     */
    public ArrayList<Controller> getControllers() {
        ArrayList<Controller> safeControllers = safe(controllers);
        Iterator<Controller> iter = safeControllers.iterator();
        while (iter.hasNext()) {
            Controller controller = iter.next();
            if (controller.getControllerType().toLowerCase().contains("mqtt")
                    || controller.getControllerType().toLowerCase().contains("virtual")) {
                iter.remove();
            }
        }
        return safeControllers;
    }

    /**
     * Returns the same list when present; a null list gives a fresh empty list on each call.
     */
    private ArrayList<Controller> safe(ArrayList<Controller> controllers) {
        return controllers == null ? new ArrayList<>() : controllers;
    }

    public Variable getHouseModeVariable() {
        for (Variable variable : variables) {
            if (HOUSE_MODE_ID.equals(variable.id)) {
                return variable;
            }
        }
        return new Variable();
    }

    public Variable getGuardModeVariable() {
        for (Variable variable : variables) {
            if (GUARD_ID.equals(variable.id)) {
                return variable;
            }
        }
        return new Variable();
    }

    public Variable getEmergencyModeVariable() {
        for (Variable variable : variables) {
            if (EMERGENCY_ID.equals(variable.id)) {
                return variable;
            }
        }
        return new Variable();
    }

    /**
     * Matches on title, not id, unlike the three lookups above.
     */
    public Variable getOnOffStbVariable() {
        for (Variable variable : variables) {
            if ("stb".equals(variable.title)) {
                return variable;
            }
        }
        return new Variable();
    }

    public Variable getSoundStbVariable() {
        for (Variable variable : variables) {
            if ("sound".equals(variable.title)) {
                return variable;
            }
        }
        return new Variable();
    }

    /**
     * Overwrites the value of the variable whose id equals variableId and returns it; with no
     * match nothing changes and an empty Variable is returned.
     */
    public Variable updateVariable(VariableMessage variableMessage) {
        for (Variable variable : variables) {
            if (variableMessage.variableId.equals(variable.id)) {
                variable.value = variableMessage.value;
                return variable;
            }
        }
        return new Variable();
    }

    /**
     * Same as above, using v's id and value; v.id must not be null.
     */
    public Variable updateVariable(Variable v) {
        for (Variable variable : variables) {
            if (v.id.equals(variable.id)) {
                variable.value = v.value;
                return variable;
            }
        }
        return new Variable();
    }

    /**
     * True only if a variable with id "guard" exists, because the empty fallback has id "".
     */
    public boolean hasGuard() {
        return !TextUtils.isEmpty(getGuardModeVariable().id);
    }

    @Override
    public String toString() {
        return "id: " + id;
    }
}
