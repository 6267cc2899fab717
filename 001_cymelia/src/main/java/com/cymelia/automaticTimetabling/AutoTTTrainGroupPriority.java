/*
 * Defines five train-group priority levels and maps each to a translation key string, so that a
 * key can be turned back into its level.
 */
package com.cymelia.automaticTimetabling;

import java.util.LinkedHashMap;

/**
 * Indicates the priority of a train group in the Automatic Timetabling tool.
 */
enum AutoTTTrainGroupPriority {
    VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW;

    /**
     * Walks values() in declaration order, so the LinkedHashMap lists keys from very high to very
     * low.
     */
    static LinkedHashMap<String, AutoTTTrainGroupPriority> getTranslationsMap() {
        LinkedHashMap<String, AutoTTTrainGroupPriority> translationsMap = new LinkedHashMap<>();
        for (AutoTTTrainGroupPriority priority : AutoTTTrainGroupPriority.values()) {
            translationsMap.put(AutoTTTrainGroupPriority.getTranslationKey(priority), priority);
        }
        return translationsMap;
    }

    /**
     * A null argument returns null here, because switching on a null enum would throw
     * NullPointerException.
     */
    static String getTranslationKey(AutoTTTrainGroupPriority priority) {
        if (priority == null) {
            return null;
        }
        switch (priority) {
            case VERY_HIGH:
                return "AutoTTTrainGroupPriority.veryHigh";
            case HIGH:
                return "AutoTTTrainGroupPriority.high";
            case MEDIUM:
                return "AutoTTTrainGroupPriority.medium";
            case LOW:
                return "AutoTTTrainGroupPriority.low";
            case VERY_LOW:
                return "AutoTTTrainGroupPriority.veryLow";
            default:
                return null;
        }
    }
}
