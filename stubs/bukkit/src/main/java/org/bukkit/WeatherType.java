// Stand-in for the Bukkit API: WeatherType.
package org.bukkit;

public enum WeatherType {
    DOWNFALL, CLEAR
}
