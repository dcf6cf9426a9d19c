/*
 * Maps an OpenWeatherMap condition code to a drawable by its hundreds range: 2xx storm, 3xx and
 * 5xx rain, 6xx snow, 7xx fog, exactly 800 clear, and anything else clouds.
 */
package util;

import app.theme.racing.beast.weather.R;

/**
 * Weather icons by OpenWeatherMap condition code.
 */
public class WeatherIcons {

    public static int getIcon(String condition, int weatherId) {
        if (weatherId >= 200 && weatherId < 300) {
            return R.drawable.weather_storm;
        }
        if ((weatherId >= 300 && weatherId < 400) || (weatherId >= 500 && weatherId < 600)) {
            return R.drawable.weather_rain;
        }
        if (weatherId >= 600 && weatherId < 700) {
            return R.drawable.weather_snow;
        }
        if (weatherId >= 700 && weatherId < 800) {
            return R.drawable.weather_fog;
        }
        if (weatherId == 800) {
            return R.drawable.weather_clear;
        }
        // Codes 801–804, 4xx, negative and unknown codes all land here, so 803 and 0 both give the
        // clouds icon.
        return R.drawable.weather_clouds;
    }
}
