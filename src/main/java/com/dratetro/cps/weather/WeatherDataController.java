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
     * Shared instance. The core passed to the first schedule call is kept, and cores passed later
     * are ignored.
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
    private final TimerTask refreshTask= new TimerTask(){
        @Override
        public void run(){
            fetchWeather();
        }
    };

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
        if(instance==null){
            instance = new WeatherDataController(core);
        }
        // The previous timer is cancelled first, so only one pending fetch exists at a time.
        instance.cancelTimer();
        // A daemon timer does not keep the process alive.
        instance.timer=new Timer("weatherTimer",true);
        // Fires once after the delay. For example, 30 seconds becomes 30000 ms.
        instance.timer.schedule(instance.refreshTask,seconds*1000);
    }

    /**
     * teardown
     */
    public static void teardown(){
        // The instance is kept, so a later schedule reuses it with the original core.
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
