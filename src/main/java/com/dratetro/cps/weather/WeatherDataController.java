package com.dratetro.cps.weather;

import com.dratetro.cps.core.Core;
import com.dratetro.cps.interfaces.IWeather;
import com.dratetro.cps.interfaces.IWeatherProvider;
import com.dratetro.cps.interfaces.IWeatherProviderCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * this class is responsible for controlling the
 * fetching frequency of weather-data
 *
 * also see {@link IWeatherProvider}
 *
 */
public class WeatherDataController implements IWeatherProviderCallback{

    /**
     * Shared instance, made anew for each new core (a restarted CPS has a new one).
     */
    private static WeatherDataController instance;

    /**
     * reference class to core
     */
    private final Core core;

    /**
     * timer
     */
    private Timer timer;

    /**
     * task for my timer
     */
    private TimerTask refreshTask() { return new TimerTask(){
        @Override
        public void run(){
            fetchWeather();
        }
    }; }

    /**
     * no direct access
     * @param core
     */
    private WeatherDataController(Core core){
        this.core=core;
    }

    private void cancelTimer(){
        if(timer!=null) {
            timer.cancel();
            // purge drops the cancelled tasks from the old timer's queue.
            timer.purge();
        }
    }

    private void fetchWeather(){
        IWeatherProvider provider = core.getWeatherDataProvider();
        if(provider!=null) {
            // Async providers report back through onWeatherIsAvailable. Sync results are handed to
            // the core directly.
            if (provider.isWeatherProviderAsync()) {
                provider.getWeatherDataAsync(this);
            } else {
                core.setWeather(provider.getWeatherData());
            }
        }
    }

    /**
     * requires a new {@link Core}
     * and a new time until we fetch new weather-data
     * @param core
     * @param seconds
     */
    public static void schedule(Core core, int seconds){
        // The previous timer is cancelled first, so only one pending fetch exists at a time.
        teardown();
        if(instance==null || instance.core!=core){
            instance = new WeatherDataController(core);
        }
        // A daemon timer does not keep the process alive.
        instance.timer=new Timer("weatherTimer",true);
        // Fetches now, then every interval. For example, 30 seconds becomes 30000 ms.
        instance.timer.schedule(instance.refreshTask(),0,seconds*1000L);
    }

    /**
     * teardown
     */
    public static void teardown(){
        // The instance is kept, so a later schedule for the same core reuses it.
        if(instance!=null){
            instance.cancelTimer();
        }
    }

    /**
     * @see IWeatherProviderCallback
     */
    @Override
    public void onWeatherIsAvailable(IWeather weather) {
        core.setWeather(weather);
    }

}
